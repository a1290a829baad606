/*
 * Checks TagRankingActivity: choosing a country in its CustomSpinner lists the public videos of
 * that country's channels in a RecyclerView, showing each title and its tags; choosing offline
 * gives the no-internet toast. setUp finds the position of "US" in country_code_arrays. The same
 * position is used to read the display name from country_arrays, so the two resource arrays must
 * stay in the same order.
 */
package dev.brasano.videouploader.tags;

import static dev.brasano.videouploader.TestSupport.ACCOUNT;
import static dev.brasano.videouploader.TestSupport.latestToast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dev.brasano.stubs.YoutubeStubServer;
import dev.brasano.videouploader.R;
import dev.brasano.videouploader.TestSupport;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagRankingActivityTest {
    private YoutubeStubServer server;
    private TagRankingActivity act;
    private CustomSpinner spinner;
    private int us;

    @Before
    public void setUp() {
        server = TestSupport.signedIn("eligible");
        act = Robolectric.buildActivity(TagRankingActivity.class).setup().get();
        spinner = act.findViewById(R.id.spinner);
        us = Arrays.asList(act.getResources().getStringArray(R.array.country_code_arrays)).indexOf("US");
    }

    @Test
    public void listsPublicVideosOfThePickedCountry() {
        server.addVideo(ACCOUNT, "New York walk", "", Arrays.asList("a", "b"), "19", "public");
        server.addChannel("bob@example.com", "Bob", "eligible", "GB");
        // Bob's channel is registered under GB, so with US picked his video must not be listed;
        // only one row is expected.
        server.addVideo("bob@example.com", "London walk", "", Arrays.asList("c"), "19", "public");
        spinner.setSelection(us); // setup() laid out the spinner, so its swallowed first callback is past
        idleMainLooper();
        assertEquals(act.getResources().getStringArray(R.array.country_arrays)[us],
                ((TextView) act.findViewById(R.id.tv_selection)).getText().toString());
        RecyclerView recycler = act.findViewById(R.id.recycler_view);
        assertEquals(1, recycler.getAdapter().getItemCount());
        // The RecyclerView creates its row views only when it is measured and laid out, so both
        // steps are done by hand before reading the rows.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 2000);
        View row = recycler.getChildAt(0);
        assertEquals("New York walk", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        // The row shows the tags joined with ", ", the same format the copy buttons use.
        assertEquals("a, b", ((TextView) row.findViewById(R.id.tvTags)).getText().toString());
    }

    @Test
    public void offlinePickIsReported() {
        TestSupport.goOffline();
        spinner.setSelection(us);
        // The toast is checked without idling the looper, so the offline check runs synchronously
        // when the selection changes.
        assertEquals(act.getString(R.string.no_internet), latestToast());
    }
}
