/*
 * Hosts OneVideoTagFragment in a plain FragmentActivity and checks that it shows a given video's
 * title and tags and copies the tags. No server is involved: the Video model is built in memory
 * and wrapped in a TagVideoResult passed to newInstance.
 */
package dev.brasano.videouploader.tags;

import static dev.brasano.videouploader.TestSupport.latestToast;
import static dev.brasano.videouploader.TestSupport.texts;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;

import dev.brasano.videouploader.R;
import dev.brasano.videouploader.model.TagVideoResult;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OneVideoTagFragmentTest {

    @Test
    public void showsGivenVideoAndCopiesItsTags() {
        Video video = new Video().setSnippet(new VideoSnippet().setTitle("Bird video")
                .setTags(Arrays.asList("a", "b"))
                .setThumbnails(new ThumbnailDetails().setHigh(new Thumbnail().setUrl("http://127.0.0.1:1/hq.jpg"))));
        FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(act);
        // The container needs an id so the fragment transaction can attach the fragment to it.
        container.setId(View.generateViewId());
        act.setContentView(container);
        OneVideoTagFragment fragment = OneVideoTagFragment.newInstance(new TagVideoResult(video));
        // commitNow runs the transaction synchronously, so the fragment's views already exist when
        // the assertions read tvTitle and flowLayout.
        act.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();

        assertEquals("Bird video", fragment.tvTitle.getText().toString());
        assertEquals(Arrays.asList("a", "b"), texts(fragment.flowLayout));
        // copyTags is called directly rather than through a button click, and it produces the same
        // ", "-joined clipboard text and toast as the activities.
        fragment.copyTags();
        assertEquals("a, b", TagTests.clipboard(act));
        assertEquals(act.getString(R.string.tag_copied), latestToast());
    }
}
