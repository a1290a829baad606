/*
 * Retrofit service with one GET to the relative path "search"; each map entry becomes a query
 * parameter, and the body comes back unparsed.
 */
package dev.brasano.videouploader.net;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface ApiInterface {
    @GET("search")
    Call<ResponseBody> searchSuggestion(@QueryMap Map<String, String> params);
}
