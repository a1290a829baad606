/*
 * A dialog that shows one upload's title, state text and progress bar; the caller pushes each
 * change through the setters, and the two buttons report the user's choice to an optional listener
 * before closing.
 */
package dev.brasano.videouploader.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import dev.brasano.videouploader.R;

/**
 * Shows one upload: the video's title, its state line and a progress given as a sweep of 0-360.
 * Its two buttons tell the listener, then close the dialog.
 */
public class UploadProgressDialog extends Dialog {

    public interface UploadProgressDialogListener {
        void onCancel();

        void onRunInBackground();
    }

    private final TextView tvVideoTitle;
    private final TextView tvUploadState;
    private final ProgressBar uploadProgress;
    /**
     * May stay null; the buttons then just close the dialog. Each click reads it at that moment,
     * so it can be set any time before a tap.
     */
    private UploadProgressDialogListener mListener;

    public UploadProgressDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_upload_progress);
        tvVideoTitle = findViewById(R.id.tvVideoTitle);
        tvUploadState = findViewById(R.id.tvUploadState);
        uploadProgress = findViewById(R.id.uploadProgress);
        findViewById(R.id.btnCancelUpload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onCancel();
                }
                // Dismiss runs after the listener on both buttons, so the listener is called while
                // the dialog is still showing.
                dismiss();
            }
        });
        findViewById(R.id.btnRunInBackground).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onRunInBackground();
                }
                dismiss();
            }
        });
    }

    public void setProgressUploadListener(UploadProgressDialogListener listener) {
        mListener = listener;
    }

    public void setVideoTitle(String title) {
        tvVideoTitle.setText(title);
    }

    public void setText(String text) {
        tvUploadState.setText(text);
    }

    /**
     * Resets the bar to zero for a new upload; the title and state text keep whatever was set
     * last.
     */
    public void start() {
        uploadProgress.setProgress(0);
    }

    /**
     * @param sweep the uploaded part as a sweep of 0-360
     */
    public void updateProgress(int sweep) {
        // The value goes straight to the bar, so a caller holding a percentage converts it first,
        // e.g. 50 % becomes 180.
        uploadProgress.setProgress(sweep);
    }
}
