/*
 * Starts MainActivity under Robolectric the way a launcher or link would, and can first install a
 * fake Play Store that answers with a given referrer. It then reads back what the WebView last
 * loaded and what subs the app saved. The tests call start, then url and subs on the activity it
 * returns.
 */
package com.renveto.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.android.vending.PlayStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: `mvn -q test -Dtest=Launch [-Dlink=...] [-Dreferrer=...]`. It asserts nothing. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = start(System.getProperty("link"), System.getProperty("referrer"))
        println("url: ${url(activity)}")
        println("subs: ${subs(activity)}")
    }

    companion object {
        /** Starts MainActivity in the App that the host made from the manifest, as a device does. */
        fun start(link: String? = null, referrer: String? = null): MainActivity {
            // The fake Play Store is installed before the activity is built, so its referrer
            // service already exists when the app looks for it.
            if (referrer != null) PlayStore.install(RuntimeEnvironment.getApplication(), referrer)
            val intent = if (link != null) Intent(Intent.ACTION_VIEW, Uri.parse(link)) else Intent(Intent.ACTION_MAIN)
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            // Runs the work queued on the main thread during setup, so url and subs see its
            // results.
            shadowOf(Looper.getMainLooper()).idle()
            return activity
        }

        /**
         * Gives null when nothing has been saved under this key.
         */
        fun subs(activity: MainActivity) = activity.getSharedPreferences("appPrefs", Context.MODE_PRIVATE).getString(App.KEY_SUBS, null)

        fun url(activity: MainActivity): String? = shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl
    }
}
