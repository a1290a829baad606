/*
 * Drives YoutubeApiController.uploadVideo against the in-process YoutubeStubServer and checks the
 * order of listener callbacks and the notification text for a good upload, a missing file and an
 * upload refused for quota. It also checks that TagVideoResult and ChannelResult tolerate API
 * models with parts unset. Each upload call writes the file, calls uploadVideo with the server's
 * token for TestSupport.ACCOUNT, then idles the main looper so the posted callbacks land in the
 * Recorder before it is read. notificationText cancels every notification after reading the first,
 * so the next upload's notification is the only one left.
 */
package dev.brasano.videouploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelStatus;
import com.google.api.services.youtube.model.ChannelSnippet;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dev.brasano.stubs.YoutubeStubServer;
import dev.brasano.videouploader.model.ChannelResult;
import dev.brasano.videouploader.model.TagVideoResult;
import dev.brasano.videouploader.model.VideoUploadInfo;
import dev.brasano.videouploader.youtube.UploadVideoListener;
import dev.brasano.videouploader.youtube.YoutubeApiController;

@RunWith(RobolectricTestRunner.class)
public class YoutubeApiControllerTest {

    /** Records the upload callbacks in order. */
    private static class Recorder implements UploadVideoListener {
        /**
         * Labels are appended in arrival order, so one list comparison checks both which callbacks
         * ran and their sequence; progress calls would appear as "N %".
         */
        final List<String> calls = new ArrayList<>();
        Exception exception;

        public void onUploadStart() { calls.add("start"); }
        public void onFinish() { calls.add("finish"); }
        public void onError() { calls.add("error"); }
        public void initiation_started() { calls.add("initiation_started"); }
        public void initiation_complete() { calls.add("initiation_complete"); }
        public void media_in_progress(int progress) { calls.add(progress + " %"); }
        public void media_complete() { calls.add("media_complete"); }
        public void not_started() { calls.add("not_started"); }
        /**
         * The exception is kept so the caller can inspect its details, for example the 403 status
         * code.
         */
        public void onException(Exception e) { calls.add("exception"); exception = e; }
    }

    private Recorder upload(YoutubeStubServer server) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the file's existence and size matter to the upload; its 1000 bytes are never
            // read back by the test.
            out.write(new byte[1000]);
        }
        return upload(server, file.getPath());
    }

    private Recorder upload(YoutubeStubServer server, String path) {
        Recorder recorder = new Recorder();
        YoutubeApiController.uploadVideo(RuntimeEnvironment.getApplication(), server.tokenFor(TestSupport.ACCOUNT),
                new VideoUploadInfo("t", "d", new ArrayList<String>(), "private", "22", path), recorder);
        // The listener's callbacks are posted to the main thread, so they arrive only once the
        // looper runs.
        ShadowLooper.idleMainLooper();
        return recorder;
    }

    /** The text of the one notification left after cancelling the others before an upload. */
    private static String notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.text" is the extras key under which a Notification stores its content text;
        // get(0) requires that at least one notification exists.
        String text = shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence("android.text").toString();
        manager.cancelAll();
        return text;
    }

    @Test
    public void uploadStatesReachTheListenerInOrder() throws Exception {
        YoutubeStubServer server = TestSupport.signedIn("eligible");
        // No progress entries are expected between initiation_complete and media_complete for the
        // 1000-byte file.
        assertEquals(Arrays.asList("start", "initiation_started", "initiation_complete", "media_complete", "finish"),
                upload(server).calls);
        assertEquals("Upload Success", notificationText());

        // With a path that does not exist, the upload fails before the initiation step, so neither
        // initiation callback fires.
        Recorder missing = upload(server, "/no/such/video.mp4");
        assertEquals(Arrays.asList("start", "error", "exception"), missing.calls);
        assertEquals("Error", notificationText());

        // A daily quota of 0 lets the upload session start but gets the media request refused, so
        // the failure comes after initiation_complete.
        server.setDailyQuota(0);
        Recorder refused = upload(server);
        assertEquals(Arrays.asList("start", "initiation_started", "initiation_complete", "error", "exception"), refused.calls);
        // The refusal reaches onException as a GoogleJsonResponseException that carries the
        // server's 403 status.
        assertEquals(403, ((GoogleJsonResponseException) refused.exception).getDetails().getCode());
        assertEquals("Error", notificationText());
    }

    @Test
    public void videoWithoutHighThumbnailKeepsTitleAndTags() {
        TagVideoResult result = new TagVideoResult(new Video().setSnippet(new VideoSnippet().setTitle("t")
                .setTags(Arrays.asList("a")).setThumbnails(new ThumbnailDetails())));
        assertEquals("t", result.getTitle());
        // A ThumbnailDetails with no high entry gives a null URL rather than an exception.
        assertNull(result.getThumbURL());
        assertEquals(Arrays.asList("a"), result.getTags());
    }

    @Test
    public void onlyAllowedLongUploadStatusAllowsLongVideos() {
        String[] statuses = {"allowed", "disallowed", "eligible", null};
        for (String status : statuses) {
            Channel channel = new Channel().setSnippet(new ChannelSnippet().setTitle("c"))
                    .setStatus(new ChannelStatus().setLongUploadsStatus(status));
            // Only the exact status "allowed" gives true; "disallowed", "eligible" and a null
            // status all give false.
            assertEquals("allowed".equals(status), new ChannelResult(channel).getLongUploadStatus());
        }
        // A Channel with neither snippet nor status also gives false instead of throwing.
        assertFalse(new ChannelResult(new Channel()).getLongUploadStatus());
    }
}
