/*
 * Connects the activity's annotated view fields to the views in its layout and releases them
 * again. The constructor looks up each view by its id in source and casts it to the field's type.
 * unbind nulls every field and drops the target reference, so a second call to unbind throws
 * IllegalStateException instead of clearing the fields again.
 */
package dev.brasano.videouploader.tags;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dev.brasano.videouploader.R;

import org.apmem.tools.layouts.FlowLayout;

public class OneVideoTagActivity_ViewBinding implements Unbinder {
  private OneVideoTagActivity target;

  public OneVideoTagActivity_ViewBinding(OneVideoTagActivity target, View source) {
    this.target = target;

    // Each id matches its field name except tags_label, which fills tag_label. The toolbar field
    // is set here, and the activity also looks it up again itself with findViewById.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.fabCopy = Utils.findRequiredViewAsType(source, R.id.fabCopy, "field 'fabCopy'", FloatingActionButton.class);
    target.flowLayout = Utils.findRequiredViewAsType(source, R.id.flowLayout, "field 'flowLayout'", FlowLayout.class);
    target.btnSearch = Utils.findRequiredViewAsType(source, R.id.btnSearch, "field 'btnSearch'", Button.class);
    target.edInput = Utils.findRequiredViewAsType(source, R.id.edInput, "field 'edInput'", AutoCompleteTextView.class);
    target.tag_label = Utils.findRequiredViewAsType(source, R.id.tags_label, "field 'tag_label'", TextView.class);
    target.video_thumb = Utils.findRequiredViewAsType(source, R.id.video_thumb, "field 'video_thumb'", ImageView.class);
    target.video_title = Utils.findRequiredViewAsType(source, R.id.video_title, "field 'video_title'", TextView.class);
  }

  @Override
  public void unbind() {
    OneVideoTagActivity target = this.target;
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
