/*
 * Checks SimilarTagActivity's keyword suggestions against the stub server. A search fills
 * flowLayout with phrases taken from matching video titles and tags, and fabCopy copies them.
 * Empty input, no match, an unreachable suggest endpoint and going offline each give their own
 * outcome. Results arrive asynchronously, so the tests wait with idleUntil instead of idling the
 * looper once. The steps of the second test run in order because each one relies on the chips or
 * the client state that the previous step left behind.
 */
package dev.brasano.videouploader.tags;

import static dev.brasano.videouploader.TestSupport.ACCOUNT;
import static dev.brasano.videouploader.TestSupport.idleUntil;
import static dev.brasano.videouploader.TestSupport.latestToast;
import static dev.brasano.videouploader.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import dev.brasano.stubs.YoutubeStubServer;
import dev.brasano.videouploader.R;
import dev.brasano.videouploader.TestSupport;
import dev.brasano.videouploader.net.APIClient;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SimilarTagActivityTest {
    private YoutubeStubServer server;
    private SimilarTagActivity act;

    @Before
    public void setUp() {
        server = TestSupport.signedIn("eligible");
        act = Robolectric.buildActivity(SimilarTagActivity.class).setup().get();
    }

    private void search(String keyword) {
        act.edInput.setText(keyword);
        // Unlike the other screens' search helpers, this one does not idle the looper; callers
        // wait for the result themselves.
        act.btnSearch.performClick();
    }

    private boolean toastIs(int res) {
        return act.getString(res).equals(latestToast());
    }

    @Test
    public void suggestsKeywordsAndCopiesThem() throws Exception {
        server.addVideo(ACCOUNT, "guitar lesson", "", Arrays.asList("guitar chords", "drums"), "10", "public");
        server.addVideo(ACCOUNT, "Guitar solo", "", null, "10", "public");
        assertEquals(act.getString(R.string.keyword_idea), act.toolbar.getTitle().toString());
        search("guitar");
        idleUntil(() -> act.flowLayout.getChildCount() > 0);
        // The first video's title comes first, then its matching tag, then the second title.
        // "drums" is left out because it does not contain the keyword, and "Guitar solo" shows
        // that matching ignores case.
        assertEquals(Arrays.asList("guitar lesson", "guitar chords", "Guitar solo"), texts(act.flowLayout));
        act.fabCopy.performClick();
        assertEquals("guitar lesson, guitar chords, Guitar solo", TagTests.clipboard(act));
        assertEquals(act.getString(R.string.tag_copied), latestToast());
    }

    @Test
    public void emptyOfflineEscapedNoResultAndErrorCases() throws Exception {
        server.addVideo(ACCOUNT, "café crème", "", null, "10", "public");
        search("");
        idleMainLooper();
        // An empty keyword does nothing at all: no toast, no progress dialog and no chips.
        assertNull(latestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, act.flowLayout.getChildCount());

        search("caf");
        idleUntil(() -> act.flowLayout.getChildCount() > 0);
        // The accented characters survive the round trip intact.
        assertEquals(Collections.singletonList("caf\u00e9 cr\u00e8me"), texts(act.flowLayout));
        assertEquals("[\"5 $\"]", act.decodeUnicodeEscape("[\"5 \\u0024\"]"));

        search("zzz");
        idleUntil(() -> toastIs(R.string.no_result));
        // A search with no result shows a toast and keeps the chips from the previous search.
        assertEquals(Collections.singletonList("caf\u00e9 cr\u00e8me"), texts(act.flowLayout));

        try {
            // Clearing the cached static client makes APIClient build it again, now with the
            // suggest URL taken from the system property. That URL is port 1 on loopback, which
            // refuses the connection, so the search ends in the error toast.
            ReflectionHelpers.setStaticField(APIClient.class, "retrofit", null);
            System.setProperty("videouploader.suggest.url", "http://127.0.0.1:1/");
            search("caf");
            idleUntil(() -> toastIs(R.string.error));
        } finally {
            // The client is cleared again so the next use builds afresh instead of keeping the one
            // that points at port 1; the stub server is then started again.
            ReflectionHelpers.setStaticField(APIClient.class, "retrofit", null);
            YoutubeStubServer.start();
        }

        TestSupport.goOffline();
        search("caf");
        // The no-internet toast is checked without idling the looper, so it is shown synchronously
        // on the click.
        assertEquals(act.getString(R.string.no_internet), latestToast());
    }
}
