/*
 * Helpers shared by the tag screen tests. clipboard returns the text of the primary clip's first
 * item, or null when nothing has been copied. breakYoutubeRoot appends "gone/" to the configured
 * root and clears the cached YoutubeHelper instance.
 */
package dev.brasano.videouploader.tags;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import dev.brasano.videouploader.youtube.YoutubeHelper;

import org.robolectric.util.ReflectionHelpers;

/** What the tag screen tests share: the text on the clipboard, a YouTube root that answers 404. */
final class TagTests {
    static String clipboard(Context context) {
        ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        return clip == null ? null : clip.getItemAt(0).getText().toString();
    }

    /** Points the next-built helper under the replacement server's root; TestSupport.signedIn resets it. */
    static void breakYoutubeRoot() {
        System.setProperty("videouploader.youtube.root", System.getProperty("videouploader.youtube.root") + "gone/");
        // Without clearing the cached instance, the existing helper would keep using the old root,
        // and the appended path would have no effect.
        ReflectionHelpers.setStaticField(YoutubeHelper.class, "mInstance", null);
    }
}
