/*
 * Wraps one Dialog inflated from a fixed layout: the setters change its views in place, the button
 * methods attach click handlers, and build hands back that same dialog for the caller to show.
 */
package dev.brasano.videouploader.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dev.brasano.videouploader.R;

/**
 * A dialog with a title, an optional text field and two buttons. Each button runs its listener,
 * then closes the dialog.
 */
public class CustomDialogBuilder {
    private final Dialog mDialog;
    private final TextView tvTitle;
    private final EditText edtContent;
    private final Button btnLeft;
    private final Button btnRight;

    public CustomDialogBuilder(Context context) {
        mDialog = new Dialog(context);
        // The content view must be set before the lookups below, which search it for the title,
        // field and buttons.
        mDialog.setContentView(R.layout.dialog_custom_builder);
        tvTitle = mDialog.findViewById(R.id.tvDialogTitle);
        edtContent = mDialog.findViewById(R.id.edtDialogContent);
        btnLeft = mDialog.findViewById(R.id.btnLeft);
        btnRight = mDialog.findViewById(R.id.btnRight);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void showHideEditText(boolean show) {
        edtContent.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setEditTextContent(String content) {
        edtContent.setText(content);
    }

    /**
     * Reads the field whether it is shown or hidden, so a click listener can pick up the typed
     * text before the dialog closes.
     */
    public String getEditTextContent() {
        return edtContent.getText().toString();
    }

    public void addLeftButton(String text, View.OnClickListener listener) {
        setupButton(btnLeft, text, listener);
    }

    public void addRightButton(String text, View.OnClickListener listener) {
        setupButton(btnRight, text, listener);
    }

    /**
     * Calling a button method again replaces its earlier handler. The listener runs before
     * dismiss, so it can still read getEditTextContent while the dialog is open.
     */
    private void setupButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(view);
                mDialog.dismiss();
            }
        });
    }

    public Dialog build() {
        return mDialog;
    }
}
