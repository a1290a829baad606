/*
 * Shared setup and probes for the Robolectric tests: signedIn prepares server, device account,
 * credential and task execution before each test, goOffline cuts the emulated network, and the
 * small readers return the latest toast or the texts of a view group's children.
 */
package dev.brasano.videouploader;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import dev.brasano.stubs.YoutubeStubServer;
import dev.brasano.videouploader.youtube.YoutubeHelper;

/** What the tests share: the replacement server, a signed-in account, network state, waiting. */
public final class TestSupport {
    /**
     * The one account every test signs in with, owning the channel signedIn creates.
     */
    public static final String ACCOUNT = "ann@example.com";

    /**
     * Empties the replacement server, sets up ACCOUNT's channel, selects the account on the app's
     * credential as the sign-in does, and runs AsyncTasks inline. The helper singleton is dropped
     * so it is built with this test's credential.
     */
    public static YoutubeStubServer signedIn(String longUploadsStatus) {
        YoutubeStubServer server = YoutubeStubServer.start();
        server.reset();
        server.addChannel(ACCOUNT, "Ann's channel", longUploadsStatus, "US");
        addDeviceAccount(ACCOUNT);
        Application.setAccountName(ACCOUNT);
        ReflectionHelpers.setStaticField(YoutubeHelper.class, "mInstance", null);
        // With Runnable::run the background part of each AsyncTask runs on the calling thread, so
        // results are ready right after the call that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return server;
    }

    public static void addDeviceAccount(String name) {
        // Registers the name under the com.google type on the shadow AccountManager so the app
        // finds it as a device account.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
    }

    public static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the active network and the per-type entries are cleared, so the screen finds no
        // connection whichever of them it consults.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int type = 0; type < 2; type++) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
    }

    /** Runs the main looper until the condition holds (work from other threads posts to it). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Polls for at most 10 seconds, sleeping 20 ms between rounds so other threads can post;
        // an exception from the condition ends the wait at once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child must be a TextView, or the cast fails.
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
