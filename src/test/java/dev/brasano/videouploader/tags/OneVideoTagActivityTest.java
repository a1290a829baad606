/*
 * Exercises OneVideoTagActivity's lookup against the stub server. Text goes into edInput,
 * btnSearch is clicked and the main looper idled; the screen then shows the thumbnail, title and
 * one tag view per tag, and fabCopy puts the tags on the clipboard. setUp signs in before the
 * activity is built, so the activity talks to the stub server from the start. The error test
 * breaks the YouTube root last because that change persists until the next TestSupport.signedIn.
 */
package dev.brasano.videouploader.tags;

import static dev.brasano.videouploader.TestSupport.ACCOUNT;
import static dev.brasano.videouploader.TestSupport.latestToast;
import static dev.brasano.videouploader.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.view.View;

import dev.brasano.stubs.YoutubeStubServer;
import dev.brasano.videouploader.R;
import dev.brasano.videouploader.TestSupport;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OneVideoTagActivityTest {
    private YoutubeStubServer server;
    private OneVideoTagActivity act;

    @Before
    public void setUp() {
        server = TestSupport.signedIn("eligible");
        act = Robolectric.buildActivity(OneVideoTagActivity.class).setup().get();
    }

    private void search(String input) {
        act.edInput.setText(input);
        act.btnSearch.performClick();
        idleMainLooper();
    }

    @Test
    public void looksUpVideoAndCopiesItsTags() {
        // addVideo returns the new video's id, which is then embedded in a watch link.
        String id = server.addVideo(ACCOUNT, "Dog video", "", Arrays.asList("a", "b"), "15", "public");
        search("https://www.youtube.com/watch?v=" + id);
        assertEquals(View.VISIBLE, act.video_thumb.getVisibility());
        assertEquals("Dog video", act.video_title.getText().toString());
        assertEquals(Arrays.asList("a", "b"), texts(act.flowLayout));
        act.fabCopy.performClick();
        // The copied text is the tags joined with a comma and a space.
        assertEquals("a, b", TagTests.clipboard(act));
        assertEquals(act.getString(R.string.tag_copied), latestToast());

        // A bare id is also accepted as input; this video has null tags, so flowLayout ends up
        // empty.
        search(server.addVideo(ACCOUNT, "Bare", "", null, "15", "public"));
        assertEquals("Bare", act.video_title.getText().toString());
        assertEquals(0, act.flowLayout.getChildCount());
        act.fabCopy.performClick();
        assertEquals("Video has no tag", latestToast());
    }

    @Test
    public void wrongLinkMissingVideoAndErrorAreReported() {
        search("%%%");
        // The expected text is spelled exactly as the app shows it, typo included.
        assertEquals("Wrong URL. Please try agains.", latestToast());
        search("https://www.youtube.com/watch?v=unknown");
        assertEquals(act.getString(R.string.no_result), latestToast());
        TagTests.breakYoutubeRoot();
        search("abc");
        // After the request fails, the latest dialog is no longer showing, and the error arrives
        // as a toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(act.getString(R.string.error), latestToast());
    }
}
