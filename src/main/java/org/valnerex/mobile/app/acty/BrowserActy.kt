/*
 * Shows a web page in a WebView, taking its address from the launching intent's BROWSER_URL_KEY
 * extra, under a title bar with a back button and a share action that sends that same address as
 * plain text. onCreate sets up the WebView clients and the pull-to-refresh layout, then loads the
 * address. The WebViewClient callbacks keep pageLoaded and the refresh spinner in step with each
 * load, and the WebChromeClient copies page titles into the title text. Back presses go through
 * the WebView history first, and the lifecycle methods pass pause, resume and teardown on to the
 * WebView.
 */
package org.valnerex.mobile.app.acty

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.valnerex.mobile.app.ui.ClickListener
import org.valnerex.mobile.app.ui.TitleBar
import org.valnerex.mobile.app.base.ActivityLauncher2
import org.valnerex.mobile.app.base.BaseActy
import kotlinx.android.synthetic.main.m_a_news_detail.*
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R

open class BrowserActy : BaseActy() {
    companion object : ActivityLauncher2 {
        /**
         * Intent extra key for the address to open, built by App.scopedName.
         */
        val BROWSER_URL_KEY = App.scopedName("key.browser_url")

        /**
         * Passes every argument unchanged to ActivityLauncher2's own openScreen.
         */
        override fun openScreen(fromFragment: Fragment?, intent: Intent?, forResult: Boolean, requestCode: Int, options: Bundle?) {
            super.openScreen(fromFragment, intent, forResult, requestCode, options)
        }
    }

    /**
     * Read once, on first use. Because of the !!, a launch without the BROWSER_URL_KEY extra
     * throws as soon as the address is needed, which is the initial load at the end of onCreate.
     */
    private val targetUrlLazy by lazy {
        this@BrowserActy.intent.getStringExtra(BROWSER_URL_KEY)!!
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.m_a_news_detail)
        applyInsets(layout)
        val titleBar = TitleBar(l_title_bar, this)
        titleBar.setup()
        titleBar.setupBack()
        titleBar.setTitle(R.string.news_article)
        titleBar.iconShare.visibility = View.VISIBLE
        titleBar.iconShare.setOnClickListener(ClickListener {
            Intent(Intent.ACTION_SEND).apply {
                setTypeAndNormalize("text/plain")
                putExtra(Intent.EXTRA_TEXT, getTargetUrl())
                startActivity(Intent.createChooser(this, getString(R.string.share_with)))
            }
        })
        web_view.settings.apply {
            javaScriptEnabled = true
        }
        web_view.webViewClient = object : WebViewClient() {
            // Ending a load stops the refresh spinner, both the one switched on for the first load
            // and any started by a pull.
            override fun onPageFinished(view: WebView, url: String?) {
                hideLoading()
                pageLoaded = true
                swipe_refresh.isRefreshing = false
                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                hideLoading()
                pageLoaded = false
                super.onPageStarted(view, url, favicon)
            }

            // Returns the superclass result, so the WebView still follows the link itself.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                hideLoading()
                pageLoaded = false
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        web_view.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                // A null title is skipped, so the previous title stays.
                if (title != null) text_title.text = title
                super.onReceivedTitle(view, title)
            }
        }
        swipe_refresh.setColorSchemeResources(
            R.color.blue_0f,
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light
        )
        swipe_refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A pull reloads the page now shown, not the original address. onPageFinished then
                // stops the spinner.
                web_view.reload()
            }
        })
        // No pull gesture starts the first load, so the spinner is turned on here. It stays on
        // until onPageFinished clears it.
        swipe_refresh.isRefreshing = true
        val url = getTargetUrl()
        hideLoading()
        web_view.loadUrl(url)
    }

    private var pageLoaded = false

    /**
     * Open so a subclass can supply the address another way. Both the initial load and the share
     * action go through this method.
     */
    open fun getTargetUrl() = targetUrlLazy

    override fun onBackPressed() {
        // Back steps through the page history before it leaves the screen.
        if (web_view.canGoBack()) web_view.goBack()
        else super.onBackPressed()
    }

    override fun onDestroy() {
        // Blanks the page, drops the history and detaches the WebView from swipe_refresh before
        // destroying it. The activity's own onDestroy runs last.
        web_view.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        web_view.clearHistory();
        swipe_refresh.removeView(web_view);
        web_view.destroy();
        super.onDestroy()
    }

    override fun onPause() {
        // The WebView is paused before the activity, and in onResume it is resumed after it.
        web_view.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        web_view.onResume()
    }
}
