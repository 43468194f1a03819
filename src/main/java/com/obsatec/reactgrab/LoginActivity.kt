/*
 * Shows one site's sign-in page from Logins.sites in a full-screen WebView, under a bar holding a
 * prompt and a Done button. The site comes from the intent's "site" extra, and the whole layout is
 * built in code. Back steps through the page history before closing, and pausing flushes the
 * cookie jar so the login's cookies reach disk.
 */
package com.obsatec.reactgrab

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** An in-app browser on the page a site's sign-in starts on. The login's
 *  cookies stay in the app's own cookie jar; Done just closes it. */
class LoginActivity : ComponentActivity() {

    lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")   // login pages need JavaScript
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // The extra must name a site in Logins.sites, or first throws NoSuchElementException.
        val site = Logins.sites.first { it.name == intent.getStringExtra("site") }

        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.parseColor("#16202E"))
            setPadding(32, 16, 16, 16)
            addView(TextView(this@LoginActivity).apply {
                text = "Sign in to ${site.name}, then tap Done."
                setTextColor(Color.parseColor("#E6EDF5"))
                textSize = 15f
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { gravity = Gravity.CENTER_VERTICAL })
            addView(Button(this@LoginActivity).apply {
                text = "Done"
                isAllCaps = false
                setTextColor(Color.WHITE)
                backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1E9BFF"))
                setOnClickListener { finish() }
            })
        }

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()   // keep every link in-app, the cookies live here
            loadUrl(site.loginUrl)
        }
        val cm = CookieManager.getInstance()
        // Accepts third-party cookies in this view, for sign-in flows that set cookies from other
        // domains.
        cm.setAcceptThirdPartyCookies(web, true)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0E1520"))
            addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // Zero height with weight 1 gives the WebView all the height below the bar.
            addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, inset ->
            view.setPadding(0, inset.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0)
            inset
        }
        setContentView(root)

        onBackPressedDispatcher.addCallback(this) {
            // Closes only when the page has no history left to go back to.
            if (web.canGoBack()) web.goBack() else finish()
        }
    }

    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()   // so the cookies are really on disk before they're read
    }
}
