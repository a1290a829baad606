/*
 * Signs the user in to YouTube with a Google account, then hands the access token to MainActivity.
 * On launch it reads a saved account name from the default shared preferences. If there is one, it
 * selects that account on Application's shared credential and fetches a token in the background;
 * otherwise it reveals the sign-in button after two seconds. A tap checks Play Services,
 * connectivity and the GET_ACCOUNTS permission before opening the account picker, and
 * onActivityResult saves the choice and retries the fetch, with each outcome reported through
 * mRequestListener.
 */
package dev.brasano.videouploader;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import dev.brasano.videouploader.utils.PreferenceUtil;
import dev.brasano.videouploader.utils.Utils;
import dev.brasano.videouploader.youtube.RequestListener;
import dev.brasano.videouploader.youtube.YoutubeTokenHolder;

import java.io.IOException;

import pub.devrel.easypermissions.EasyPermissions;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The same credential object held by Application, so selecting an account here affects every
     * screen that reads it.
     */
    private GoogleAccountCredential mCredential;
    private RequestListener mRequestListener = new RequestListener<String>() {
        @Override
        public void onStart() {
            Log.d("auth_debug", "Authen start");
            // Only a fetch started by the button shows the loading dialog; the silent fetch at
            // launch shows none.
            if (isPressSignin) {
                showLoading(getString(R.string.loading), false);
            }
        }

        @Override
        public void onUpdate() {

        }

        @Override
        public void onException(Exception e) {
            hideLoading();
            if (isPressSignin) {
                isPressSignin = false;
            }
            // A failed fetch, silent or tapped, leaves the sign-in text and button to retry with.
            lnrTextContainer.setVisibility(View.VISIBLE);
            btnGoogleSignIn.setVisibility(View.VISIBLE);
            Log.d("auth_debug", "Authen Error :");
            // Only two exception types are acted on here: a Play Services problem gets the system
            // error dialog, and missing consent opens the authorization screen, whose result
            // returns as REQUEST_AUTHORIZATION. checkAuthen itself passes a plain Exception, which
            // reaches only the log branch.
            if (e instanceof GooglePlayServicesAvailabilityIOException) {
                showGooglePlayServicesAvailabilityErrorDialog(
                        ((GooglePlayServicesAvailabilityIOException) e)
                                .getConnectionStatusCode());
            } else if (e instanceof UserRecoverableAuthIOException) {
                startActivityForResult(
                        ((UserRecoverableAuthIOException) e).getIntent(),
                        REQUEST_AUTHORIZATION);
            } else {
                Log.d("auth_debug", "error : " + e.getMessage());
            }
        }

        @Override
        public void onSuccess(final String accessToken, final YoutubeTokenHolder youtubeTokenHolder) {
            // Navigation waits two seconds after the token arrives; new Handler() binds to the
            // main looper because onSuccess is called from onPostExecute.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isPressSignin) {
                        hideLoading();
                        isPressSignin = false;
                    }
                    LoginActivity.this.accessToken = accessToken;
                    PreferenceUtil.savePref("access_token", LoginActivity.this.accessToken);
                    Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                    // finish() right after the start removes this screen, so Back from
                    // MainActivity does not return here.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainIntent.putExtra("token", accessToken);
                    startActivity(mainIntent);
                    finish();
                }
            }, 2000);

        }
    };
    /**
     * Distinct request codes let onActivityResult tell which flow returned;
     * REQUEST_PERMISSION_GET_ACCOUNTS goes to the permission request instead.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;


    private Context mContext;

    private SignInButton btnGoogleSignIn;
    private ImageView ivLogo;
    private String accessToken;
    private LinearLayout lnrTextContainer;
    private RelativeLayout rootView;

    /**
     * True from a button tap until the fetch succeeds or fails; it decides whether the loading
     * dialog is shown and hidden.
     */
    private boolean isPressSignin = false;
    private String accountName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext = this;
        btnGoogleSignIn = findViewById(R.id.sign_in_button);
        btnGoogleSignIn.setSize(SignInButton.SIZE_STANDARD);
        btnGoogleSignIn.setOnClickListener(this);
        ivLogo = findViewById(R.id.ivLogo);
        lnrTextContainer = findViewById(R.id.lnrTextContainer);
        rootView = findViewById(R.id.activity_main);

        mCredential = Application.getCredential();
        // A saved name comes from an earlier pick or authorization, so the token is fetched
        // without user input.
        accountName = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("accountName", null);
        Log.d("auth_debug", "accountName : "+accountName);
        if (accountName != null) {
            mCredential.setSelectedAccountName(accountName);
            // checkAuthen returns false only when there is no network, and then the button is
            // revealed after two seconds. When it returns true, the button stays hidden until
            // onException shows it or success leaves the screen.
            if (!checkAuthen(mRequestListener)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TransitionManager.beginDelayedTransition(rootView);
                        lnrTextContainer.setVisibility(View.VISIBLE);
                        btnGoogleSignIn.setVisibility(View.VISIBLE);

                    }
                }, 2000);
            }
        }else{
            // With no saved account, the sign-in text and button appear after the same two-second
            // delay, animated by the delayed transition on the root view.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TransitionManager.beginDelayedTransition(rootView);
                    lnrTextContainer.setVisibility(View.VISIBLE);
                    btnGoogleSignIn.setVisibility(View.VISIBLE);

                }
            }, 2000);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_in_button:
                isPressSignin = true;
                signin();
                break;
        }
    }


    /**
     * The checks run in order and stop at the first failure: missing Play Services gets a
     * resolution dialog, no network gets a toast, and only then does the account picker open.
     * isPressSignin stays true after a failure here, so a later fetch still shows the loading
     * dialog.
     */
    private void signin() {
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (!isDeviceOnline()) {
            Toast.makeText(mContext, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        } else {
            chooseAccount();
        }
    }

    private void chooseAccount() {
        // With the permission granted the picker opens now; otherwise only the permission request
        // is made here and the picker is not opened.
        if (EasyPermissions.hasPermissions(
                this, Manifest.permission.GET_ACCOUNTS)) {
            // Start a dialog from which the user can choose an account
            startActivityForResult(
                    mCredential.newChooseAccountIntent(),
                    REQUEST_ACCOUNT_PICKER);
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            EasyPermissions.requestPermissions(
                    this,
                    "This app needs to access your Google account (via Contacts).",
                    REQUEST_PERMISSION_GET_ACCOUNTS,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    private boolean isGooglePlayServicesAvailable() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    private void acquireGooglePlayServices() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Errors the user cannot resolve show nothing, so the tap has no visible effect.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }

    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Returns false, with a short toast and no listener call, only when Utils reports no network.
     * Otherwise it starts the fetch and returns true at once, before any result; the outcome
     * arrives later through the listener.
     */
    private boolean checkAuthen(final RequestListener listener) {
        if (!Utils.hasNetworkConnection(this)) {
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            return false;
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.onStart();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Starts empty so the UserRecoverableAuthException path, which does not return
                // early, ends with an empty token.
                String token = "";
                try {
                    // getToken blocks on a network call, which is why it runs in doInBackground.
                    token = mCredential.getToken();
                    Log.d("auth_debug", "token received");
                } catch (IOException e) {
                    Log.d("auth_debug", "IOException");
                    return null;
                } catch (UserRecoverableAuthException e) {
                    // This catch must come before GoogleAuthException because it is a subclass of
                    // it. It launches the consent screen and falls through to return the empty
                    // token, so onPostExecute also reports a failure while that screen is up.
                    Log.d("auth_debug", "UserRecoverableAuthException");
                    startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                } catch (GoogleAuthException e) {
                    e.printStackTrace();
                    Log.d("auth_debug", "GoogleAuthException");
                    return null;
                }
                return token;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Both null and empty count as failure; the generic Exception sent here matches
                // neither special case in onException, so the listener only logs it, hides loading
                // and reveals the sign-in button.
                if (s == null || s.equals("")) {
                    listener.onException(new Exception("Authen failed"));
                } else {
                    listener.onSuccess(s, null);
                }
            }
        }.execute();
        return true;
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     *                             Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(
                LoginActivity.this,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // A cancelled or failed resolution only shows a toast; the user can tap sign-in
                // again.
                if (resultCode != RESULT_OK) {
                    Toast.makeText(mContext, getString(R.string.playservice_not_vailable), Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    // The account is saved only once consent is granted, and commit() writes it
                    // before the fetch starts, so a later launch can fetch silently.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putString("accountName", accountName);
                    editor.commit();
                    // The token is fetched again now that access is granted; its success opens
                    // MainActivity.
                    checkAuthen(mRequestListener);

                } else {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    // Storing null for the key removes it, so the next launch finds no saved
                    // account and shows the sign-in button.
                    editor.putString("accountName", null);
                    editor.commit();
                    Toast.makeText(mContext, getString(R.string.authorize_fail), Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // The name is saved before the null check; a null name clears the key and skips
                // the fetch.
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putString("accountName", accountName);
                    editor.commit();
                    if (accountName != null) {
                        // The name must be selected on the shared credential before checkAuthen,
                        // because getToken fetches for the selected account.
                        mCredential.setSelectedAccountName(accountName);
                        checkAuthen(mRequestListener);
                    }

                }else{
                    Toast.makeText(mContext, getString(R.string.cannot_select_account), Toast.LENGTH_LONG).show();

                }
                break;
        }
    }

}
