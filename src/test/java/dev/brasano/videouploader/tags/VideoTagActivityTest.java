/*
 * Checks VideoTagActivity against the stub server. A successful lookup makes the thumbnail, tag
 * label and title visible and fills the tag chips, which fabCopy copies. Bad input, an unknown id,
 * an exhausted quota, a broken root and going offline each report their own message. The same link
 * forms must give the same id in this screen and in OneVideoTagActivity. The error test's steps
 * must stay in order, since the quota, root and network changes each persist into the later steps.
 */
package dev.brasano.videouploader.tags;

import static dev.brasano.videouploader.TestSupport.ACCOUNT;
import static dev.brasano.videouploader.TestSupport.latestToast;
import static dev.brasano.videouploader.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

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
public class VideoTagActivityTest {
    private YoutubeStubServer server;
    private VideoTagActivity act;

    @Before
    public void setUp() {
        server = TestSupport.signedIn("eligible");
        act = Robolectric.buildActivity(VideoTagActivity.class).setup().get();
    }

    private void search(String input) {
        act.edInput.setText(input);
        act.btnSearch.performClick();
        idleMainLooper();
    }

    @Test
    public void looksUpVideoAndCopiesItsTags() {
        String id = server.addVideo(ACCOUNT, "Cat video", "", Arrays.asList("a", "b"), "15", "public");
        search("https://www.youtube.com/watch?v=" + id);
        assertEquals(View.VISIBLE, act.video_thumb.getVisibility());
        assertEquals(View.VISIBLE, act.tag_label.getVisibility());
        assertEquals(View.VISIBLE, act.video_title.getVisibility());
        assertEquals("Cat video", act.video_title.getText().toString());
        assertEquals(Arrays.asList("a", "b"), texts(act.flowLayout));
        act.fabCopy.performClick();
        assertEquals("a, b", TagTests.clipboard(act));
        assertEquals(act.getString(R.string.tag_copied), latestToast());

        search(server.addVideo(ACCOUNT, "Bare", "", null, "15", "public"));
        assertEquals("Bare", act.video_title.getText().toString());
        assertEquals(0, act.flowLayout.getChildCount());
        act.fabCopy.performClick();
        // A video with no tags gives this fixed toast text instead of copying an empty string.
        assertEquals("Video has no tag", latestToast());
    }

    @Test
    public void badInputMissingVideoQuotaErrorAndOfflineAreReported() {
        search("%%%");
        assertEquals("Wrong URL. Please try agains.", latestToast());
        // The short youtu.be link form is parsed too; an id the server does not know gives the
        // no-result toast.
        search("https://youtu.be/unknown");
        assertEquals(act.getString(R.string.no_result), latestToast());
        server.setDailyQuota(0);
        // With the quota at 0, the lookup shows the quota dialog instead of a toast.
        search("https://www.youtube.com/embed/abc");
        Dialog quota = ShadowDialog.getLatestDialog();
        assertTrue(quota.isShowing());
        assertEquals(act.getString(R.string.quote_limit_go_next_app),
                ((TextView) quota.findViewById(R.id.tvContent)).getText().toString());
        TagTests.breakYoutubeRoot();
        search("abc");
        // The failed request leaves the latest dialog closed and reports the error through a
        // toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(act.getString(R.string.error), latestToast());
        TestSupport.goOffline();
        // The keyboard's search action starts the same search as btnSearch, which is shown here by
        // the offline toast.
        act.edInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(act.getString(R.string.no_internet), latestToast());
    }

    @Test
    public void linksAndBareIdsGiveTheVideoIdInBothScreens() {
        // The activities are created with new, without Robolectric setup; the extraction methods
        // work on these detached instances.
        VideoTagActivity video = new VideoTagActivity();
        OneVideoTagActivity one = new OneVideoTagActivity();
        // The id deliberately contains an underscore and a hyphen, and the watch link carries an
        // extra &t=5 parameter that must not end up in the result.
        for (String input : new String[]{"https://www.youtube.com/watch?v=I_D-9&t=5", "https://youtu.be/I_D-9",
                "https://www.youtube.com/embed/I_D-9", "I_D-9"}) {
            assertEquals(input, "I_D-9", video.extractVideoIdFromUrl(input));
            assertEquals(input, "I_D-9", one.extractVideoId(input));
        }
        // Input that matches no link form and is not a plain id gives an empty string, not null.
        assertEquals("", video.extractVideoIdFromUrl("%%%"));
        assertEquals("", one.extractVideoId("%%%"));
    }
}
