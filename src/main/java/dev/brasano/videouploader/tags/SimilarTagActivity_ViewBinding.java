/*
 * ButterKnife binding for SimilarTagActivity. The constructor looks up each required view by id
 * inside the source view and assigns it to the activity's package-private fields. unbind() clears
 * those fields and drops the target, and it can succeed only once per binding.
 */
package dev.brasano.videouploader.tags;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dev.brasano.videouploader.R;

import org.apmem.tools.layouts.FlowLayout;

public class SimilarTagActivity_ViewBinding implements Unbinder {
    private SimilarTagActivity target;

    @UiThread
    public SimilarTagActivity_ViewBinding(SimilarTagActivity target) {
        // Uses the window's decor view as the source, so the content view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SimilarTagActivity_ViewBinding(SimilarTagActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing or the view has another type; the
        // quoted field name goes into that message.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.fabCopy = Utils.findRequiredViewAsType(source, R.id.fabCopy, "field 'fabCopy'", FloatingActionButton.class);
        target.flowLayout = Utils.findRequiredViewAsType(source, R.id.flowLayout, "field 'flowLayout'", FlowLayout.class);
        target.btnSearch = Utils.findRequiredViewAsType(source, R.id.btnSearch, "field 'btnSearch'", Button.class);
        target.edInput = Utils.findRequiredViewAsType(source, R.id.edInput, "field 'edInput'", AutoCompleteTextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SimilarTagActivity target = this.target;
        // A second unbind throws instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.fabCopy = null;
        target.flowLayout = null;
        target.btnSearch = null;
        target.edInput = null;
    }
}
