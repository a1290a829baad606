/*
 * Fragment counterpart of the base activity. It gives subclasses a lazily built progress dialog
 * and toast tied to the host activity, plus lifecycle logging under the subclass's simple name.
 * The dialog is built once and reused, so its message and cancelable flag come from the first
 * showLoading call.
 */
package dev.brasano.videouploader;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import dev.brasano.videouploader.utils.MyLog;

public class BaseFragment extends Fragment {
    protected String TAG;
    private ProgressDialog mDialog;
    protected Toast mToast;

    public BaseFragment() {
        // Set in the constructor from the runtime class, so each subclass tags its logs with its
        // own name.
        TAG = this.getClass().getSimpleName();
    }

    public void showLoading(String message, boolean cancelable) {
        if (mDialog == null) {
            // Built with getContext(), so the fragment must be attached when this is first called.
            mDialog = new ProgressDialog(getContext(), R.style.AppTheme_CustomDialog);
            mDialog.setMessage(message);
            mDialog.setCancelable(cancelable);
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    /**
     * Returns early while the host is missing, destroyed or finishing; in those cases the dialog
     * is left as it is.
     */
    public void hideLoading() {
        // skip dismissing when the host activity is gone
        if(getActivity() == null){
            return;
        }
        if(getActivity().isDestroyed()){
            return;
        }
        if(getActivity().isFinishing()){
            return;
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

    }

    protected Toast createToast() {
        // Uses the host activity, so the first showToast must run while the fragment is attached.
        return Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
    }


    protected void showToast(int message) {
        showToast(getString(message));
    }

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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MyLog.d(TAG, "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        MyLog.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

    }
    @Override
    public void onDestroyView() {
        MyLog.d(TAG, "onDestroyView");
        super.onDestroyView();
    }
}
