package com.obsatec.reactgrab

import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import java.io.File

/** In-app login for Instagram / TikTok / Reddit / Facebook / X.
 *  A site counts as signed in once its session cookie is present. */
object Logins {

    data class Site(
        val name: String,
        val loginUrl: String,       // exactly where sign in starts
        val domain: String,
        val marker: String,         // the cookie present once signed in
    ) {
        /** Expires every cookie this site has in the cookie jar, with and without the domain. */
        fun signOut() {
            val cm = CookieManager.getInstance()
            for ((name, _) in cookiesFor(this)) {
                cm.setCookie("https://www.$domain/", "$name=; Max-Age=0; Domain=.$domain; Path=/")
                cm.setCookie("https://www.$domain/", "$name=; Max-Age=0; Path=/")
            }
            cm.flush()
        }
    }

    val sites = listOf(
        Site("Instagram", "https://www.instagram.com/accounts/login/", "instagram.com", "sessionid"),
        Site("TikTok", "https://www.tiktok.com/login", "tiktok.com", "sessionid"),
        Site("Reddit", "https://www.reddit.com/login/", "reddit.com", "reddit_session"),
        Site("Facebook", "https://www.facebook.com/login/", "facebook.com", "c_user"),
        Site("X", "https://x.com/i/flow/login", "x.com", "auth_token"),
    )

    /** Opens the site's sign-in page in LoginActivity. */
    fun signIn(context: Context, site: Site) {
        context.startActivity(
            Intent(context, LoginActivity::class.java)
                .putExtra("site", site.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun cookieFile(ctx: Context) = File(ctx.filesDir, "cookies.txt")

    /** name=value for this domain, from the system cookie jar. */
    fun cookiesFor(site: Site): List<Pair<String, String>> {
        /**
         * Cookies are read for the www host. When there are none, getCookie returns null and the
         * result is an empty list.
         */
        val line = CookieManager.getInstance().getCookie("https://www.${site.domain}/") ?: ""
        return line.split(";").mapNotNull {
            val i = it.indexOf('=')
            // Each pair splits at the first '=', so values containing '=' stay whole. Entries with
            // no name are skipped, so "a=b; c" gives only ("a", "b").
            if (i <= 0) null else it.substring(0, i).trim() to it.substring(i + 1).trim()
        }
    }

    /**
     * A marker cookie with an empty value does not count as signed in.
     */
    fun signedIn(site: Site): Boolean =
        cookiesFor(site).any { it.first == site.marker && it.second.isNotEmpty() }

}
