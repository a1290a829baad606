/*
 * Finds eight views in a VideoTagActivity's layout and stores them in the activity's fields, then
 * clears them again on unbind. The one-argument constructor searches the window's decor view,
 * while the two-argument one searches any given root. Each lookup fails through Butter Knife's
 * Utils when an id is missing or the view has another type. unbind may run once per binding and
 * sets every bound field back to null.
 */
package dev.brasano.videouploader.tags;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dev.brasano.videouploader.R;

import org.apmem.tools.layouts.FlowLayout;

public class VideoTagActivity_ViewBinding implements Unbinder {
    private VideoTagActivity target;

    @UiThread
    public VideoTagActivity_ViewBinding(VideoTagActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public VideoTagActivity_ViewBinding(VideoTagActivity target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.fabCopy = Utils.findRequiredViewAsType(source, R.id.fabCopy, "field 'fabCopy'", FloatingActionButton.class);
        target.flowLayout = Utils.findRequiredViewAsType(source, R.id.flowLayout, "field 'flowLayout'", FlowLayout.class);
        target.btnSearch = Utils.findRequiredViewAsType(source, R.id.btnSearch, "field 'btnSearch'", Button.class);
        target.edInput = Utils.findRequiredViewAsType(source, R.id.edInput, "field 'edInput'", AutoCompleteTextView.class);
        // The field tag_label is filled from the id tags_label; the two names differ.
        target.tag_label = Utils.findRequiredViewAsType(source, R.id.tags_label, "field 'tag_label'", TextView.class);
        target.video_thumb = Utils.findRequiredViewAsType(source, R.id.video_thumb, "field 'video_thumb'", ImageView.class);
        target.video_title = Utils.findRequiredViewAsType(source, R.id.video_title, "field 'video_title'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        VideoTagActivity target = this.target;
        // target is cleared before the fields are, so a second unbind throws here instead of
        // repeating the work.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.fabCopy = null;
        target.flowLayout = null;
        target.btnSearch = null;
        target.edInput = null;
        target.tag_label = null;
        target.video_thumb = null;
        target.video_title = null;
    }
}
