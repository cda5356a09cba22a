/*
 * Shows a subscription page in a WebView, with a toolbar, a progress indicator and an error view,
 * while a presenter decides what to load and when to close. createComponent builds the dependency
 * graph and injects the presenter, which onCreate then starts. The presenter reaches the screen
 * through the ApiSubscriptionView methods close, load and setupWebView. binding is assigned only
 * in createContentView, so that must run before onCreate, load or setupWebView use it.
 * setupWebView installs the page client before handing the WebView to presenter.attachWebView; a
 * load issued before setupWebView would run without that client, so the progress indicator would
 * stay up.
 */
package org.tordanor.tordanor.ui.apisub

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import injection.componentOf
import apisubscription.ApiSubscriptionComponent
import apisubscription.ApiSubscriptionModule
import apisubscription.ApiSubscriptionPresenter
import apisubscription.ApiSubscriptionView
import base.BaseActivity
import databinding.ActivityApiSubscriptionBinding
import di.AppComponent

class ApiSubscriptionActivity : BaseActivity<ApiSubscriptionComponent>(), ApiSubscriptionView {

    lateinit var presenter: ApiSubscriptionPresenter

    private lateinit var binding: ActivityApiSubscriptionBinding

    override fun createComponent() = ApiSubscriptionComponentFactory.builder()
            .appDependencies(componentOf<AppComponent>().dependencies())
            .module(ApiSubscriptionModule(this))
            .build()
            .also { it.inject(this) }

    override fun close() {
        finish()
    }

    override fun load(url: String) {
        binding.webview.loadUrl(url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back navigation from the toolbar ends the activity directly, without going through the
        // presenter.
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
        presenter.start()
    }

    override fun createContentView(): View {
        binding = ActivityApiSubscriptionBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun setupWebView() {
        // Once the activity is finishing, all configuration is skipped, including attachWebView,
        // so the presenter gets no WebView in that case.
        if (isFinishing) return
        val webSettings: WebSettings = binding.webview.getSettings()
        webSettings.setJavaScriptEnabled(true)
        webSettings.setDomStorageEnabled(true)
        binding.webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                binding.progress.visibility = View.GONE
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError
            ) {
                // This callback also reports failed subresources; only a failed main frame
                // replaces the page with the error view.
                super.onReceivedError(view, request, error)
                // A null request also counts as not the main frame, so it returns here too and the
                // page stays visible.
                if (request?.isForMainFrame != true) return
                binding.webview.visibility = View.GONE
                binding.errorView.visibility = View.VISIBLE
            }
        }
        presenter.attachWebView(binding.webview)
    }


    companion object {
        /**
         * The intent carries no extras.
         */
        fun createIntent(context: Context) = Intent(context, ApiSubscriptionActivity::class.java)
    }
}
