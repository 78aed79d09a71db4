/*
 * Robolectric tests check that the kiosk activity loads its start page behind a splash view and
 * then shows either the web view or an error view, depending on the WebView client callbacks. They
 * also check that the error view retries by click or by the Enter key. JUnit creates a new test
 * instance per test, so each test gets its own freshly set-up activity and views.
 */
package com.lormerix.kiosk

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val kioskUrl = "https://app.kiosk-service.example/kiosk/start"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView: WebView = activity.findViewById(R.id.kioskWebView)
    private val retryButton: View = activity.findViewById(R.id.retryButton)

    /**
     * Drives the activity's own WebViewClient with an error followed by onPageFinished, so the
     * error view must stay shown even after the page reports finished.
     */
    private fun failToLoad() = shadowOf(webView).webViewClient.run { onReceivedError(webView, -2, null, kioskUrl); onPageFinished(webView, kioskUrl) }

    private fun assertOnlyShows(id: Int) {
        for (view in listOf(R.id.kioskWebView, R.id.splashView, R.id.errorView)) {
            // Each listed view must be VISIBLE exactly when it is the expected id; for splashView,
            // the web and error views pass if they are either GONE or INVISIBLE.
            assertEquals(view == id, activity.findViewById<View>(view).visibility == View.VISIBLE)
        }
    }

    @Test
    fun opensTheKioskBehindTheSplash() {
        assertEquals(kioskUrl, shadowOf(webView).lastLoadedUrl)
        assertOnlyShows(R.id.splashView)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun showsThePageOnceLoaded() {
        shadowOf(webView).webViewClient.onPageFinished(webView, kioskUrl)
        assertOnlyShows(R.id.kioskWebView)
    }

    @Test
    fun showsTheErrorScreenOnALoadError() {
        failToLoad()
        assertOnlyShows(R.id.errorView)
    }

    @Test
    fun retryShowsTheSplashAndLoadsTheKioskAgain() {
        failToLoad()
        // Loading a blank page first changes lastLoadedUrl, so the later check proves the retry
        // loaded the kiosk URL again.
        webView.loadUrl("about:blank")
        retryButton.performClick()
        assertOnlyShows(R.id.splashView)
        assertEquals(kioskUrl, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun enterOnTheErrorScreenRetries() {
        // Outside touch mode the retry button can take focus, and idling the main looper runs any
        // posted focus request before the check.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        failToLoad()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(retryButton.isFocused)
        // Both key events go through the activity, so the Enter key reaches the focused retry
        // button by normal dispatch.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertOnlyShows(R.id.splashView)
    }

    @Test
    fun backLeavesTheKioskOpen() {
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }
}
