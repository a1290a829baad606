/*
 * Checks the app's static helpers under Robolectric: count shortening and digit grouping,
 * dp-to-pixel conversion, the network check, the quota dialog, the interstitial ad helpers and the
 * preference store. Each test stands alone. The network test depends on TestSupport.goOffline
 * changing the emulated connection. The preference test expects no token to be stored when it
 * starts.
 */
package dev.brasano.videouploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import dev.brasano.videouploader.utils.PreferenceUtil;
import dev.brasano.videouploader.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void formatCountShortensWithOneTruncatedDecimal() {
        assertEquals("999", Utils.formatCount(999));
        // 1050 is 1.05 thousand, and the decimal is cut to 1.0; the expected "1k" shows that a
        // zero decimal is dropped.
        assertEquals("1k", Utils.formatCount(1050));
        // 1999 is 1.999 thousand; "1,9k" rather than "2k" shows that the decimal is truncated, not
        // rounded, and that it is written with a comma.
        assertEquals("1,9k", Utils.formatCount(1999));
        assertEquals("2,5m", Utils.formatCount(2500000));
        assertEquals("3,4b", Utils.formatCount(3400000000L));
        assertEquals("1,5t", Utils.formatCount(1500000000000L));
        // The suffixes step by factors of 1000: k, m, b, t, then q at 10^15, where 2.7·10^15 gives
        // "2,7q".
        assertEquals("2,7q", Utils.formatCount(2700000000000000L));
        // The cast selects the BigInteger overload, so null reaches the helper, which answers with
        // the word "none".
        assertEquals("none", Utils.formatCount((BigInteger) null));
    }

    @Test
    public void convertYoutubeNumberGroupsDigitsInThrees() {
        assertEquals("999", Utils.convertYoutubeNumber(BigInteger.valueOf(999)));
        // Digits are grouped in threes from the right and separated by dots; 999 has no separator.
        assertEquals("1.000", Utils.convertYoutubeNumber(BigInteger.valueOf(1000)));
        assertEquals("1.234.567", Utils.convertYoutubeNumber(BigInteger.valueOf(1234567)));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dpToPxRoundsAtTheScreenDensity() {
        // The hdpi qualifier fixes the density at 1.5, so 10 dp is exactly 15 px. 1 dp is 1.5 px,
        // and the expected 2 shows that the half is rounded up.
        assertEquals(15, Utils.dpToPx(RuntimeEnvironment.getApplication(), 10));
        assertEquals(2, Utils.dpToPx(RuntimeEnvironment.getApplication(), 1));
    }

    @Test
    public void hasNetworkConnectionFollowsTheNetwork() {
        assertTrue(Utils.hasNetworkConnection(RuntimeEnvironment.getApplication()));
        TestSupport.goOffline();
        assertFalse(Utils.hasNetworkConnection(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void quotaDialogShowsItsTextAndClosesOnOk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.showDialogQuotaLimit(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's layout must contain views with the ids tvContent and btnOK for these
        // lookups to work.
        assertEquals(activity.getString(R.string.quote_limit_go_next_app),
                ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString());
        dialog.findViewById(R.id.btnOK).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void interstitialAdHelpersLoadWithoutShowing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.showAlwaysFullAds(activity);
        Utils.showRandomFullAds(activity, 2);
        ShadowLooper.idleMainLooper();
        // After the main looper has run whatever the two ad helpers posted, no dialog exists, so
        // loading an interstitial never shows one here.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void preferencesSaveReadAndClear() {
        // A key that was never saved reads as an empty string, not null, and so does a key after
        // clearPref.
        assertEquals("", PreferenceUtil.getPref("access_token"));
        PreferenceUtil.savePref("access_token", "t1");
        assertEquals("t1", PreferenceUtil.getPref("access_token"));
        PreferenceUtil.clearPref();
        assertEquals("", PreferenceUtil.getPref("access_token"));
    }
}
