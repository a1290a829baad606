/*
 * Robolectric tests of the upload screen, run against the replacement server with a signed-in
 * account whose channel disallows long uploads. Helpers build small video files with a chosen
 * reported duration, answer the video picker with them and call the drawer handler directly; tests
 * then read views, dialogs, toasts, notifications and the stored upload to check the picking
 * rules, the tag and privacy controls, the upload with its progress display, the drawer actions
 * and the exit flow on back.
 */
package dev.brasano.videouploader;

import static dev.brasano.videouploader.TestSupport.ACCOUNT;
import static dev.brasano.videouploader.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import dev.brasano.stubs.YoutubeStubServer;
import dev.brasano.videouploader.tags.SimilarTagActivity;
import dev.brasano.videouploader.tags.VideoTagActivity;
import dev.brasano.videouploader.view.UploadProgressDialog;
import dev.brasano.videouploader.youtube.UploadVideoListener;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private YoutubeStubServer server;

    @Before
    public void setUp() {
        // A disallowed status is what makes the 15-minute limit apply;
        // fifteenMinuteRuleFollowsTheChannel switches it.
        server = TestSupport.signedIn("disallowed");
        // Granted so Pick opens the picker straight away; one test denies it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private MainActivity start() {
        // The token comes from the server for the account, as the login screen would pass it.
        Intent intent = new Intent(app, MainActivity.class).putExtra("token", server.tokenFor(ACCOUNT));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the work posted during setup so results such as the channel title are on screen
        // before the test reads them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A file of the given size whose duration the host reports as given (null: unreadable). */
    private File video(String name, int bytes, String durationMs) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is all zero bytes; only its length matters, and the stored upload's size
            // is checked against it.
            out.write(new byte[bytes]);
        }
        // With no duration registered, reading the duration yields nothing, which is how the
        // unreadable case is made.
        if (durationMs != null) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(file)),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        }
        return file;
    }

    /** Taps Pick and answers the picker with the file; true when the video was accepted. */
    private boolean pick(MainActivity activity, File file) {
        activity.findViewById(R.id.pickVideo).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // An accepted pick puts the file's name in the label, so a rejected one leaves the
        // previous text and the check fails.
        return ((TextView) activity.findViewById(R.id.fileName)).getText().toString().equals(file.getName());
    }

    private Intent navigate(MainActivity activity, int item) {
        com.google.android.material.navigation.NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the drawer's handler with the real menu item instead of opening the drawer and
        // tapping it.
        activity.onNavigationItemSelected(nav.getMenu().findItem(item));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensWithNoticeAndChannelHeader() {
        MainActivity activity = start();
        // The header shows the channel title the server holds for the account.
        assertEquals("Ann's channel", ((TextView) activity.findViewById(R.id.account_name)).getText().toString());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.app_notice), ((TextView) notice.findViewById(R.id.tvContent)).getText().toString());
        // The notice's similar-tags button closes it and opens the similar-tags screen.
        notice.findViewById(R.id.btnSimilarTags).performClick();
        assertFalse(notice.isShowing());
        assertEquals(SimilarTagActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickShowsTheVideoAndUploadButton() throws Exception {
        MainActivity activity = start();
        assertTrue(pick(activity, video("clip.mp4", 10, "60000")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnUpload).getVisibility());
        // A drawable on the thumbnail shows a preview was made from the picked file.
        assertTrue(((android.widget.ImageView) activity.findViewById(R.id.thumbnail)).getDrawable() != null);
    }

    @Test
    public void fifteenMinuteRuleFollowsTheChannel() throws Exception {
        MainActivity activity = start();
        // 899999 ms is one millisecond under 15 minutes and passes; 900000 ms is exactly 15
        // minutes and is refused with a toast, so the limit is reached at the 15-minute mark
        // itself.
        assertTrue(pick(activity, video("short.mp4", 10, "899999")));
        assertFalse(pick(activity, video("long.mp4", 10, "900000")));
        assertEquals(app.getString(R.string.video_more_than_15min), TestSupport.latestToast());
        // On this channel a video whose length can't be read is refused too.
        assertFalse(pick(activity, video("unreadable.mp4", 10, null)));

        // After the channel is re-added with long uploads allowed, a newly started screen accepts
        // both the 15-minute video and the unreadable one.
        server.addChannel(ACCOUNT, "Ann's channel", "allowed", "US");
        activity = start();
        assertTrue(pick(activity, video("long2.mp4", 10, "900000")));
        assertTrue(pick(activity, video("unreadable2.mp4", 10, null)));
    }

    @Test
    public void pickWithoutStoragePermissionAsksForIt() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = start();
        activity.findViewById(R.id.pickVideo).performClick();
        // Without the storage permission, Pick requests it instead of starting the picker.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void tagEntryAndPrivacy() {
        MainActivity activity = start();
        EditText addTag = activity.findViewById(R.id.edtAddTag);
        View addButton = activity.findViewById(R.id.btnAddTag);
        View guide = activity.findViewById(R.id.tv_tag_guide);
        FlowLayout chips = activity.findViewById(R.id.taglist_layout);

        // Typing shows the add button; adding splits on commas and trims, so "a, b" gives the
        // chips a and b, and the button hides again.
        addTag.setText("a, b");
        assertEquals(View.VISIBLE, addButton.getVisibility());
        addButton.performClick();
        assertEquals(Arrays.asList("a", "b"), texts(chips));
        assertEquals(View.GONE, addButton.getVisibility());
        assertEquals(View.VISIBLE, guide.getVisibility());
        // Tapping a chip removes it; the guide stays while one chip remains and hides when none is
        // left.
        chips.getChildAt(0).performClick();
        assertEquals(Arrays.asList("b"), texts(chips));
        assertEquals(View.VISIBLE, guide.getVisibility());
        chips.getChildAt(0).performClick();
        assertEquals(View.GONE, guide.getVisibility());
        addTag.setText("c");
        addButton.performClick();
        // Clear removes every chip at once.
        activity.findViewById(R.id.clearTags).performClick();
        assertEquals(0, chips.getChildCount());

        View[] options = {activity.findViewById(R.id.tvPublic), activity.findViewById(R.id.tvPrivate), activity.findViewById(R.id.tvUnlisted)};
        int[] explanations = {R.string.public_explain, R.string.private_explain, R.string.unlisted_explain};
        // Private is selected on start; each tap selects exactly one option and shows that
        // option's explanation.
        assertTrue(options[1].isSelected());
        for (int i = 0; i < 3; i++) {
            options[i].performClick();
            for (int j = 0; j < 3; j++) {
                assertEquals(i == j, options[j].isSelected());
            }
            assertEquals(app.getString(explanations[i]), ((TextView) activity.findViewById(R.id.privacy_content)).getText().toString());
        }
    }

    @Test
    public void descriptionZoomDialogEditsTheDescription() {
        MainActivity activity = start();
        EditText description = activity.findViewById(R.id.edtDes);
        description.setText("old");
        // The zoom dialog starts with the current description; the left button closes it without
        // copying the edit back, the right one copies it into the field.
        activity.findViewById(R.id.des_zoom).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.edtDialogContent);
        assertEquals("old", field.getText().toString());
        field.setText("new");
        dialog.findViewById(R.id.btnLeft).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("old", description.getText().toString());

        activity.findViewById(R.id.des_zoom).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtDialogContent)).setText("new");
        dialog.findViewById(R.id.btnRight).performClick();
        assertEquals("new", description.getText().toString());
    }

    @Test
    public void uploadSendsFileAndMetadataWithProgress() throws Exception {
        MainActivity activity = start();
        // 300000 zero bytes, later matched against the stored size to show the whole file was
        // sent.
        pick(activity, video("trip.mp4", 300000, "60000"));
        ((EditText) activity.findViewById(R.id.edtTitle)).setText("Trip");
        ((EditText) activity.findViewById(R.id.edtDes)).setText("By the sea");
        ((EditText) activity.findViewById(R.id.edtAddTag)).setText("sea, boat");
        activity.findViewById(R.id.btnAddTag).performClick();
        activity.findViewById(R.id.tvPublic).performClick();
        ((Spinner) activity.findViewById(R.id.categorySpinner)).setSelection(2);
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.btnUpload).performClick();
        // AsyncTasks run inline here, so one idle carries the upload through to its end.
        ShadowLooper.idleMainLooper();

        YoutubeStubServer.StoredVideo stored = server.videos().get(0);
        assertEquals("Trip", stored.title);
        assertEquals("By the sea", stored.description);
        assertEquals(Arrays.asList("sea", "boat"), stored.tags);
        assertEquals(app.getResources().getStringArray(R.array.category_id)[2], stored.categoryId);
        assertEquals("public", stored.privacy);
        assertEquals(300000, stored.size);

        UploadProgressDialog progress = (UploadProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Trip", ((TextView) progress.findViewById(R.id.tvVideoTitle)).getText().toString());
        assertEquals("Successed.", ((TextView) progress.findViewById(R.id.tvUploadState)).getText().toString());
        // After success the state reads the literal "Successed." and the bar is at its full sweep
        // of 360.
        assertEquals(360, ((ProgressBar) progress.findViewById(R.id.uploadProgress)).getProgress());
        // a percentage becomes a sweep of 0-360
        UploadVideoListener listener = ReflectionHelpers.getField(activity, "mUploadVideoListener");
        listener.media_in_progress(33);
        assertEquals("33 %", ((TextView) progress.findViewById(R.id.tvUploadState)).getText().toString());
        // 33 % of 360 is 118.8; the bar gets 118, so the scaling drops the fraction.
        assertEquals(118, ((ProgressBar) progress.findViewById(R.id.uploadProgress)).getProgress());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The upload also posts a notification whose text reads "Upload Success".
        assertEquals("Upload Success", shadowOf(notifications).getAllNotifications().get(0)
                .extras.getCharSequence("android.text").toString());
    }

    @Test
    public void uploadStopsOfflineWithoutVideoAndOnQuota() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.btnUpload).performClick();
        // With no video picked, Upload stops at a toast.
        assertEquals(app.getString(R.string.notice_pick_video), TestSupport.latestToast());

        pick(activity, video("clip.mp4", 1000, "60000"));
        // A daily quota of zero makes the server refuse the upload; the screen then shows the
        // quota notice and nothing is stored.
        server.setDailyQuota(0);
        activity.findViewById(R.id.btnUpload).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.quote_limit_go_next_app),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString());
        assertTrue(server.videos().isEmpty());

        TestSupport.goOffline();
        activity.findViewById(R.id.btnUpload).performClick();
        // Offline, Upload stops at the no-internet toast.
        assertEquals(app.getString(R.string.no_internet), TestSupport.latestToast());
    }

    @Test
    public void drawerItems() {
        MainActivity activity = start();
        Intent mail = navigate(activity, R.id.nav_mail);
        // Mail goes through a chooser wrapping an intent of type message/rfc822; share ends its
        // text with the store id of this package.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("message/rfc822", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent share = navigate(activity, R.id.nav_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));
        // Rate first tries a market: link, the policy opens an https page, and the two tag entries
        // start their screens.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), navigate(activity, R.id.nav_rate).getData());
        assertEquals("https", navigate(activity, R.id.nav_policy).getData().getScheme());
        assertEquals(VideoTagActivity.class.getName(), navigate(activity, R.id.nav_video_tags).getComponent().getClassName());
        assertEquals(SimilarTagActivity.class.getName(), navigate(activity, R.id.nav_simlar_tags).getComponent().getClassName());

        // without a store app, rate opens the store page in a browser
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        // Only the web store page gets a resolver; with activity checking on, starting the
        // unresolvable market link fails and rate falls back to that page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browser, info);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(browser.getData(), navigate(activity, R.id.nav_rate).getData());
        // Checking is turned off again so the navigations below start without resolvers.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("accountName", ACCOUNT).commit();
        // Logout wipes the default preferences, including the saved account, returns to login and
        // finishes this screen.
        assertEquals(LoginActivity.class.getName(), navigate(activity, R.id.nav_logout).getComponent().getClassName());
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backShowsVoteDialogWhoseDismissClosesTheApp() {
        MainActivity activity = start();
        // The first back press shows the vote dialog instead of leaving; its dismiss button closes
        // the app.
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dismiss).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterVotingBackMustBePressedTwiceWithinTwoSeconds() {
        MainActivity activity = start();
        activity.onBackPressed();
        Dialog vote = ShadowDialog.getLatestDialog();
        // Ticking the checkbox and agreeing saves the flag under str_show_vote_dialog as true and
        // opens the market page.
        vote.findViewById(R.id.checkbox).performClick();
        vote.findViewById(R.id.agree).performClick();
        assertTrue(app.getSharedPreferences(app.getString(R.string.pref_show_vote), Context.MODE_PRIVATE)
                .getBoolean(app.getString(R.string.str_show_vote_dialog), false));
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // With the flag saved, back no longer shows the dialog but asks for a second press.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.press_again_to_exit), TestSupport.latestToast());
        // Idling two seconds lets that first press expire, so the next press only re-arms the
        // toast and the one after it exits.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
