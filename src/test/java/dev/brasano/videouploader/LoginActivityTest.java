/*
 * Robolectric tests of the sign-in screen against the replacement server: they drive the account
 * picker, permission prompt and consent request through started-for-result intents and delivered
 * results, then check the saved account name, the toasts, and the hand-off to the main screen with
 * the account's token.
 */
package dev.brasano.videouploader;

import static dev.brasano.videouploader.TestSupport.ACCOUNT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import dev.brasano.stubs.YoutubeStubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private YoutubeStubServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Builds fresh server state, a device account and a selected credential for each test.
        server = TestSupport.signedIn("allowed");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Granted by default so tapping sign-in goes to the picker; one test withdraws it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    private LoginActivity start() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Idling two seconds lets any launch work the activity posted or delayed run before the
        // test inspects it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return activity;
    }

    /**
     * The sign-in widget is a container; its first child is the view that takes the click.
     */
    private void tapSignIn(LoginActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
    }

    private void assertOpensMain(LoginActivity activity) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The token extra must match what the server issues for the account, showing it was
        // fetched for the picked account.
        assertEquals(server.tokenFor(ACCOUNT), main.getStringExtra("token"));
        // The login screen closes itself once main is started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapPicksAccountFetchesTokenAndOpensMain() {
        LoginActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lnrTextContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());

        tapSignIn(activity);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.REQUEST_ACCOUNT_PICKER, picker.requestCode);
        // Answers the picker as the system would, with the chosen name under the account-name key.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));

        // The pick is saved under accountName, the key a later launch reads to sign in without the
        // picker.
        assertEquals(ACCOUNT, prefs.getString("accountName", null));
        assertOpensMain(activity);
    }

    @Test
    public void savedAccountSignsInSilently() {
        // commit writes synchronously, so onCreate already finds the saved name.
        prefs.edit().putString("accountName", ACCOUNT).commit();
        LoginActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertOpensMain(activity);
    }

    @Test
    public void signInPathsThatStop() {
        LoginActivity activity = start();
        // Denied after launch, so the next tap must stop and ask rather than open the picker.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        tapSignIn(activity);
        // the permission prompt, not the picker
        assertEquals(LoginActivity.REQUEST_PERMISSION_GET_ACCOUNTS, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        tapSignIn(activity);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick leaves no account and shows a toast.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.cannot_select_account), TestSupport.latestToast());

        // Offline, the tap toasts and starts nothing, checked by the empty queue of
        // started-for-result intents.
        TestSupport.goOffline();
        tapSignIn(activity);
        assertEquals(activity.getString(R.string.no_internet), TestSupport.latestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void consentAtLaunchShowsSignInAndAuthorizationKeepsOrClearsTheSavedAccount() {
        prefs.edit().putString("accountName", ACCOUNT).commit();
        // the first token request needs the user's consent
        Application.mCredential = new GoogleAccountCredential(RuntimeEnvironment.getApplication(), "oauth2:" + Application.SCOPES[0]) {
            boolean asked;

            @Override
            public String getToken() throws IOException, GoogleAuthException {
                if (!asked) {
                    asked = true;
                    throw new UserRecoverableAuthException("consent needed", new Intent("consent"));
                }
                return super.getToken();
            }
        };
        LoginActivity activity = start();
        // While consent is pending the button stays visible instead of hiding as in the silent
        // path.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.REQUEST_AUTHORIZATION, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(ACCOUNT, prefs.getString("accountName", null));
        assertOpensMain(activity);

        // A refused consent clears the saved name and shows a toast.
        shadowOf(activity).callOnActivityResult(LoginActivity.REQUEST_AUTHORIZATION, Activity.RESULT_CANCELED, null);
        assertNull(prefs.getString("accountName", null));
        assertEquals(activity.getString(R.string.authorize_fail), TestSupport.latestToast());
    }
}
