// Stands in for Google Play services' token service (GoogleAuthUtil), which Robolectric lacks:
// access tokens come from the in-process YoutubeStubServer instead of a Google account.
// Registered in robolectric.properties.
package dev.brasano.stubs;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * getToken ignores the context and scope and never throws, whereas GoogleAuthUtil fetches a token
 * for that scope and can fail.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    /** What GoogleAccountCredential.getToken() calls: the stub server's token of that account. */
    @Implementation
    public static String getToken(Context context, String accountName, String scope) {
        return YoutubeStubServer.start().tokenFor(accountName);
    }

    /**
     * What GoogleAccountCredential calls on a 401 before it retries. The stub server keeps one
     * token per account, so there is nothing to clear.
     */
    @Implementation
    public static void clearToken(Context context, String token) {
    }
}
