/*
 * Shows the account page in a web view. Once the view exists, it removes all cookies. The clearing
 * callback then reads the stored account's authorization key and secret and sets them as cookies
 * when both exist. After that it loads the page. Loading from inside that callback orders the
 * request after the clear and after any new cookies.
 */
package org.tordanor.tordanor.ui.subscription

import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import di.AppComponentProvider
import injection.ComponentLookup
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import logging.Logger
import org.tordanor.tordanor.commonui.webview.WebViewFragment
import org.tordanor.tordanor.models.AccountDatabase
import toolbar.VisibleButton

class ApiSubscriptionFragment : WebViewFragment() {

    @Inject
    lateinit var cookieManager: CookieManager

    companion object {
        fun createArguments(): Bundle {
            return WebViewFragment.buildArguments("https://account.app.example/account?inapp=mobile", VisibleButton.BACK)
        }
    }

    private fun onCookiesCleared(removed: Boolean?) {
        // use closes the database before cookies are written; a missing account or authorization
        // yields null for both values.
        val (key, secret) = AccountDatabase.open().use { accountData ->
            val account = accountData.findAccount()
            account?.authorization?.key to account?.authorization?.secret
        }

        if (key != null && secret != null) {
            val url = "https://account.app.example/account?inapp=mobile"
            cookieManager.setCookie(url, "key=$key;")
            cookieManager.setCookie(url, "secret=$secret;")
            cookieManager.setCookie(url, "Secure;")
            cookieManager.setCookie(url, "SameSite=Strict;")
            // Thirty days converts to 2,592,000 seconds.
            cookieManager.setCookie(url, "Max-Age=${TimeUnit.DAYS.toSeconds(30)};")
            cookieManager.acceptThirdPartyCookies(requireBinding().webView)
        }

        Logger.debug("Load url: https://account.app.example/account?inapp=mobile")
        // The page loads whether or not credentials were found.
        loadUrl("https://account.app.example/account?inapp=mobile")
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        cookieManager.removeAllCookies {  onCookiesCleared(it) }
    }

    override fun injectDependencies() {
        DaggerSubscriptionComponent.builder()
            .appComponent((ComponentLookup.fromFragment(this) as AppComponentProvider).provideAppComponent())
            .build().inject(this)
    }

}
