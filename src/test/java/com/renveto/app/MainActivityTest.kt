/*
 * Checks MainActivity through Launch. Each test starts an activity with or without a link or Play
 * Store referrer, then asserts on the WebView's last loaded URL, the saved subs, the play button
 * or the back-press flow. The expected tracker URL ends with four subs joined by dots, taken from
 * the hsg1 to hsg4 fields, with the text null where a field is absent. Without a first sub, the
 * game page loads instead.
 */
package com.renveto.app

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val game = "https://m.shtoss.com/game/happy-glass"
    /**
     * This is read at each use. The stub keeps one instance for the run, so the app and the test
     * see the same token.
     */
    private val token get() = FirebaseInstanceId.getInstance().instanceId.result?.token
    private val tracker get() = "http://tracker.example/wap_fast.php?e=YOUR_CAMPAIGN_KEY&pub_id=$token&site="

    @Test
    fun startShowsFullScreenWebViewAndPlayButton() {
        val activity = Launch.start()
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertTrue(activity.window.hasFeature(Window.FEATURE_NO_TITLE))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertNotNull(shadowOf(webView).webChromeClient)
        assertTrue(shadowOf(webView).webViewClient is MainActivity.MyWebViewClient)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iv_play).visibility)
        // The referrer client is set even when no Play Store or referrer is present.
        assertNotNull((activity.application as App).referrerClient)
    }

    @Test
    fun linkLoadsTrackerAndSavesSubs() {
        val activity = Launch.start("renveto://open/hsg1_aa_hsg2_bb_hsg3_cc_hsg4_dd_")
        assertEquals(tracker + "aa.bb.cc.dd", Launch.url(activity))
        assertEquals("aa.bb.cc.dd", Launch.subs(activity))
        // The missing hsg3 and hsg4 fields become the text null in the saved subs.
        assertEquals("aa.bb.null.null", Launch.subs(Launch.start("renveto://open/hsg1_aa_hsg2_bb")))
    }

    @Test
    fun laterStartLoadsSavedSubs() {
        // Subs saved by this start are read by the next start, which has no link, so the tracker
        // loads again.
        assertEquals("aa.null.null.null", Launch.subs(Launch.start("renveto://open/hsg1_aa_")))
        assertEquals(tracker + "aa.null.null.null", Launch.url(Launch.start()))
    }

    @Test
    fun referrerLoadsTracker() {
        assertEquals(tracker + "r1.r2.r3.r4", Launch.url(Launch.start(referrer = "hsg1_r1_hsg2_r2_hsg3_r3_hsg4_r4_")))
    }

    @Test
    fun noPlayStoreOrReferrerWithoutSub1LoadsGame() {
        assertEquals(game, Launch.url(Launch.start()))
        // This referrer has hsg2 but no hsg1, so the game loads, just as with no Play Store at
        // all.
        assertEquals(game, Launch.url(Launch.start(referrer = "utm_source=hsg2_r2_")))
    }

    @Test
    fun referrerNameWithoutEndKeepsSubsReadBefore() {
        // hsg3_r3 has no trailing underscore, so r3 is dropped and the last two subs stay null.
        assertEquals(tracker + "r1.r2.null.null", Launch.url(Launch.start(referrer = "hsg1_r1_hsg2_r2_hsg3_r3")))
    }

    @Test
    fun playButtonHidesOnlineAndOfflineOffersQuit() {
        val online = Launch.start().findViewById<View>(R.id.iv_play)
        online.performClick()
        assertEquals(View.GONE, online.visibility)

        val activity = Launch.start()
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // Empty capabilities make the active network look offline to the app's check.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        activity.findViewById<View>(R.id.iv_play).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iv_play).visibility)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Internet connection is not available",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        val quit = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Quit", quit.text.toString())
        quit.performClick()
        // AlertDialog hands the button's handling to the main looper, so the looper must run
        // before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backGoesThroughHistoryThenAsksThenCloses() {
        val activity = Launch.start()
        val webView = activity.findViewById<WebView>(R.id.webview)
        shadowOf(webView).pushEntryToHistory(game)
        shadowOf(webView).pushEntryToHistory("https://m.shtoss.com/next")
        // With two history entries, the first press goes back in the WebView and shows no toast.
        // That leaves one entry, so the second press asks.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        activity.onBackPressed()
        assertEquals("Click again for the exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // A third press soon after the toast closes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backAfterTimeoutAsksAgain() {
        val activity = Launch.start()
        activity.onBackPressed()
        // 3600 ms passes, which is longer than the time in which a second press would close, so
        // the next press only asks again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600))
        // Clears the first toast so the assertion sees only the one from the second press.
        ShadowToast.reset()
        activity.onBackPressed()
        assertEquals("Click again for the exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }
}
