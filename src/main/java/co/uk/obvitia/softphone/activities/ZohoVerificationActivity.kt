/*
 * Runs a web sign-in inside a WebView and captures its result from a redirect. onCreate clears the
 * cache, history, form data and cookies so each visit starts without an earlier session,
 * configures the WebView, and then loads Url.getZohoCode(). The client intercepts every
 * navigation. A URL with the voip-softphone scheme ends the screen, and if it carries a code, its
 * code and location query values are stored through Storage first. Any other URL is loaded into
 * the same WebView.
 */
package co.uk.obvitia.softphone.activities

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.utilities.Storage
import co.uk.obvitia.softphone.utilities.Url

@Suppress("DEPRECATION")
class ZohoVerificationActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zoho_verification)

        val webView = findViewById<WebView>(R.id.webView)

        webView.clearCache(true)
        webView.clearHistory()
        webView.clearFormData()
        clearCookies(this)

        webView.settings.builtInZoomControls = false
        webView.settings.setSupportZoom(false)
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.allowFileAccess = true
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true
        // Both overrides return true, so the WebView never navigates by itself; handleUrl decides
        // what happens and loads non-callback pages explicitly.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                if (request != null) {
                    handleUrl(request.url)
                }
                return true
            }

            // Below API 24 only this overload is called: the URL is handled as above.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    handleUrl(Uri.parse(url))
                }
                return true
            }

            private fun handleUrl(url: Uri) {
                if (url.scheme == "voip-softphone") {
                    // ZohoDataCenter is written only alongside a code; a callback without a code
                    // finishes the screen without touching Storage.
                    if (url.getQueryParameter("code") != null) {
                        Storage.setString("ZohoDeviceToken", url.getQueryParameter("code"))
                        Storage.setString("ZohoDataCenter", url.getQueryParameter("location"))
                    }
                    finish()
                } else {
                    webView.loadUrl(url.toString())
                }
            }
        }

        webView.loadUrl(Url.getZohoCode())
    }

    /**
     * Remove all cookies from CookieManager
     *
     * @param context - Context for the legacy CookieSyncManager
     */
    fun clearCookies(context: Context?) {
        // From API 22 the CookieManager calls are enough. Older versions need a CookieSyncManager,
        // which needs a context, so a null context on those versions clears nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else if (context != null) {
            val cookieSyncMngr = CookieSyncManager.createInstance(context)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }
    }
}
