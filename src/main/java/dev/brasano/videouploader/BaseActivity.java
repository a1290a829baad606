/*
 * Base for the app's activities. It gives each one a single reusable progress dialog and toast,
 * lifecycle logging under the subclass's simple name, and static helpers to hide or show the soft
 * keyboard. The dialog and toast are created lazily on first use and then reused, so later calls
 * only change what the toast says, not the dialog's settings.
 */
package dev.brasano.videouploader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dev.brasano.videouploader.utils.MyLog;

public class BaseActivity extends AppCompatActivity {

    /**
     * Computed per instance from the runtime class, so subclasses log under their own name without
     * overriding it.
     */
    protected final String TAG = this.getClass().getSimpleName();
    protected ProgressDialog mDialog;
    protected Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The message and cancelable flag take effect only when the dialog is first built; later calls
     * with other values show the existing dialog unchanged. Calling it while the dialog is already
     * visible does nothing.
     */
    public void showLoading(String messages, boolean cancelable) {
        if (mDialog == null) {
            mDialog = new ProgressDialog(this, R.style.AppTheme_CustomDialog);
            mDialog.setMessage(messages);
            mDialog.setCancelable(cancelable);
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void hideLoading() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    protected Toast createToast(){
        return Toast.makeText(this, "", Toast.LENGTH_LONG);
    }


    protected void showToast(int message) {
        showToast(getString(message));
    }

    /**
     * One toast is kept and only its text is replaced, so repeated calls reuse the same Toast
     * object.
     */
    protected void showToast(String message) {
        if (mToast == null) {
            mToast = createToast();
        }
        mToast.setText(message);

        mToast.show();
    }


    protected void hideToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }


    @Override
    protected void onDestroy() {
        MyLog.d(TAG, "onDestroy");
        // Dismisses the soft keyboard before the window goes away.
        hideKeyboard(this);
        super.onDestroy();
    }


    @Override
    protected void onStop() {
        MyLog.d(TAG, "onStop");

        super.onStop();
    }

    @Override
    protected void onResume() {
        MyLog.d(TAG, "onResume");
        super.onResume();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_FORCED is passed to a toggle, so calling this while the keyboard is already up
        // hides it instead.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
