package dev.brasano.videouploader.tags;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** What the tag screen tests share: the text on the clipboard. */
final class TagTests {
    static String clipboard(Context context) {
        ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        return clip == null ? null : clip.getItemAt(0).getText().toString();
    }
}
