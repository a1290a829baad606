/*
 * Lazily builds one Retrofit instance for the keyword-suggestion service and hands that same
 * instance to every later caller, with responses delivered through the main thread.
 */
package dev.brasano.videouploader.net;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;

/**
 * The Retrofit client of the keyword-suggestion service. Its base URL is a setting (a system
 * property) so a run can point it at another server; it is read once, when the client is built.
 */
public class APIClient {
    private static final String BASE_URL = "https://suggestqueries.google.com/complete/";
    private static Retrofit retrofit;

    /**
     * Synchronized so two threads arriving together cannot both see null and build separate
     * clients.
     */
    public static synchronized Retrofit getClient() {
        if (retrofit == null) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("videouploader.suggest.url", BASE_URL))
                    // Callbacks touch views, so they run on the main thread.
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            // Posting each callback to the main looper's handler keeps Retrofit's
                            // async responses off its worker threads.
                            mainHandler.post(command);
                        }
                    })
                    .build();
        }
        return retrofit;
    }
}
