/*
 * Binds the fragment's flowLayout, ivThumb and tvTitle to the views with the matching ids in
 * source, and unbind sets all three back to null. The target reference is cleared on the first
 * unbind, so a second call throws IllegalStateException.
 */
package dev.brasano.videouploader.tags;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dev.brasano.videouploader.R;

import org.apmem.tools.layouts.FlowLayout;

public class OneVideoTagFragment_ViewBinding implements Unbinder {
  private OneVideoTagFragment target;

  public OneVideoTagFragment_ViewBinding(OneVideoTagFragment target, View source) {
    this.target = target;

    // source is the fragment's inflated root view, as passed to ButterKnife.bind in onCreateView.
    target.flowLayout = Utils.findRequiredViewAsType(source, R.id.flowLayout, "field 'flowLayout'", FlowLayout.class);
    target.ivThumb = Utils.findRequiredViewAsType(source, R.id.ivThumb, "field 'ivThumb'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    OneVideoTagFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.flowLayout = null;
    target.ivThumb = null;
    target.tvTitle = null;
  }
}
