/*
 * Holds process-wide state for the app: the application context and one GoogleAccountCredential
 * scoped to YouTube, both created in onCreate and read through static getters. Activities select
 * the signed-in account on this shared credential, so each screen uses the same account and token
 * source.
 */
package dev.brasano.videouploader;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.Arrays;

public class Application extends MultiDexApplication {
    static Context applicationContext;
    /**
     * Shared by all callers; it is null only before onCreate has run, which setAccountName guards
     * against by building it on demand.
     */
    static GoogleAccountCredential mCredential;
    public static final String[] SCOPES = {"https://www.googleapis.com/auth/youtube"};


    public static Context getGlobalContext() {
        return applicationContext;
    }

    public static GoogleAccountCredential getCredential() {
        return mCredential;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        // Exponential back-off makes token requests retry with growing delays.
        mCredential =
                GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(SCOPES))
                        .setBackOff(new ExponentialBackOff());
    }


    public static void setAccountName(String accountName) {
        if (mCredential == null) {
            mCredential =
                    GoogleAccountCredential.usingOAuth2(
                            applicationContext, Arrays.asList(Application.SCOPES))
                            .setBackOff(new ExponentialBackOff());
        }
        mCredential.setSelectedAccountName(accountName);
    }
}
