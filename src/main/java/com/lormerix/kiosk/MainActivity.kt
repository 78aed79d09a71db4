/*
 * A full-screen activity shows one fixed web page in a WebView and switches among three views: a
 * splash while loading, the page once loaded, and an error panel when a load fails. Each load
 * starts in showSplashAndReload, called from onCreate and from the retry button, and the
 * WebViewClient callbacks then pick the visible view. The error panel's visibility acts as shared
 * state: onPageFinished checks it, so a load that reported an error and then finishes leaves the
 * error screen up. Keys go to the WebView when it is shown but unfocused, and Back does nothing.
 */
package com.lormerix.kiosk

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    /**
     * Every first load and every retry requests this same address.
     */
    private val kioskUrl = "https://app.kiosk-service.example/kiosk/start"

    private lateinit var webView: WebView
    private lateinit var splashView: FrameLayout
    private lateinit var errorView: LinearLayout
    private lateinit var retryButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep the screen awake while the kiosk is open
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.kioskWebView)
        splashView = findViewById(R.id.splashView)
        errorView = findViewById(R.id.errorView)
        retryButton = findViewById(R.id.retryButton)

        splashView.visibility = View.VISIBLE
        errorView.visibility = View.GONE
        webView.visibility = View.GONE

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
        }

        // Without these, the requestFocus call in onPageFinished could not give the page key
        // focus.
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true

        webView.webViewClient = object : WebViewClient() {
            // Reveals the page, unless the load failed, and gives it focus so key input reaches it.
            override fun onPageFinished(view: WebView, url: String) {
                if (errorView.visibility == View.VISIBLE) return
                splashView.visibility = View.GONE
                errorView.visibility = View.GONE
                webView.visibility = View.VISIBLE
                webView.requestFocus()
            }

            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // Any reported error replaces whatever is on screen, whichever URL failed.
                showErrorScreen()
            }
        }

        webView.webChromeClient = WebChromeClient()

        retryButton.setOnClickListener {
            showSplashAndReload()
        }

        showSplashAndReload()
    }

    private fun showSplashAndReload() {
        // Hiding the error panel first resets the flag onPageFinished checks, so a successful
        // retry can reveal the page.
        errorView.visibility = View.GONE
        webView.visibility = View.GONE
        splashView.visibility = View.VISIBLE
        webView.loadUrl(kioskUrl)
    }

    private fun showErrorScreen() {
        splashView.visibility = View.GONE
        webView.visibility = View.GONE
        errorView.visibility = View.VISIBLE
        // Moves focus off the hidden WebView so key input reaches the error panel and its retry
        // button.
        errorView.requestFocus()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The isInitialized check avoids reading webView before onCreate assigns it, which would
        // throw.
        if (::webView.isInitialized && webView.visibility == View.VISIBLE && !webView.hasFocus()) {
            // True is returned only when the WebView used the key; otherwise normal activity
            // dispatch handles it.
            if (webView.dispatchKeyEvent(event)) {
                return true
            }
        }

        return super.dispatchKeyEvent(event)
    }

    @Deprecated("Back button disabled intentionally for kiosk mode")
    override fun onBackPressed() {
        // Kiosk mode: do not allow the user to leave the kiosk screen.
    }
}
