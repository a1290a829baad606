// Stands in for the Android device that hosts the app: starts the app under Robolectric as a launcher
// would (the real Application, then the manifest's launcher activity), with the replacement server
// and the sign-in stand-in in place, and saves what the screen shows as PNG files under target/.
// Run: mvn -q test -Dtest=StartApp [-Dstart.account=you@example.com]
// With start.account (the account picker's answer, given by the run) it taps Sign in, picks that
// account and goes on to the main screen.
package dev.brasano.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Builds the launcher activity and saves its drawing. If start.account is set, it adds that
 * account, grants GET_ACCOUNTS, clicks the sign-in button's first child, answers the picker and
 * builds the activity that login starts next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        YoutubeStubServer.start();
        // AsyncTasks run at once on the calling thread, whereas on a device they run on a
        // background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        save(login, "login");

        String account = System.getProperty("start.account");
        if (account == null || account.isEmpty()) {
            return;
        }
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        int signInId = app.getResources().getIdentifier("sign_in_button", "id", app.getPackageName());
        ((ViewGroup) login.findViewById(signInId)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        Intent next = shadowOf(login).getNextStartedActivity();
        while (next.getComponent() == null) { // the picker's intent comes first
            next = shadowOf(login).getNextStartedActivity();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> mainClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(mainClass, next).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int nameId = app.getResources().getIdentifier("account_name", "id", app.getPackageName());
        System.out.println("[start] signed in as " + account + ", channel: " + ((TextView) main.findViewById(nameId)).getText());
        save(main, "main");
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start/" + name + ".png").getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[start] " + activity.getClass().getSimpleName() + " screen saved to " + out);
    }
}
