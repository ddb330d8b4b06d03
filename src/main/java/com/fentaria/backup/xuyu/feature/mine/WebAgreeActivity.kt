/*
 * Shows an agreement or other web page in a WebView, with a title in the header bar. initData
 * reads url, title and type from the intent extras and sets up the WebView with its cache, form
 * data, history and cookies cleared. It then picks a source by type: a server fetch, a stored
 * address, or the url as given. fetchAgreements calls getProtocolList inside lifecycleScope, saves
 * the returned addresses with setMmkv, and then calls loadAgreementPage. That method reads the key
 * named by url and loads the address found there, or a fixed fallback address. The url field is
 * used as a key name for types 0 and 1 and as an address for any other type.
 */
package com.fentaria.backup.xuyu.feature.mine

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import unnamed.getMmkvString
import unnamed.getProtocolList
import unnamed.setMmkv

/**
 * Desc: WebView 协议页
 * Explain: type = 0 时从接口获取协议地址后加载；
 *  type = 1 时优先加载本地存储的协议地址，本地没有则从接口获取；
 *  其他 type 直接加载传入的 url。
 */
class WebAgreeActivity : BaseActivity() {

    /**
     * Holds either a key name such as "user_agreement" (types 0 and 1) or an address to load
     * directly (any other type). It stays null only when the intent has no extras at all.
     */
    private var url: String? = null
    private var title: String? = null
    /**
     * Stays 0 when there are no extras, so an intent with no extras takes the fetch path.
     */
    private var type = 0

    @SuppressLint("SetJavaScriptEnabled")
    override fun initData() {
        val bundle = intent.extras
        if (bundle != null) {
            // The "" defaults turn a missing extra into an empty string rather than null.
            url = bundle.getString("url", "")
            title = bundle.getString("title", "")
            type = bundle.getInt("type", 0)
        }
        setStatusBar(findViewById<RelativeLayout>(R.id.rl_top), false)

        // 设置 WebView 设置
        findViewById<WebView>(R.id.webView).settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE  // 不使用缓存
            // Cache, form data, history and all cookies are wiped before any page loads. Together
            // with LOAD_NO_CACHE, every opening of this screen fetches the page fresh.
            findViewById<WebView>(R.id.webView).clearCache(true)
            findViewById<WebView>(R.id.webView).clearFormData()
            findViewById<WebView>(R.id.webView).clearHistory()
            CookieManager.getInstance().removeAllCookies(null) // 清除所有 Cookie
            CookieManager.getInstance().flush() // 立即生效
            setSupportZoom(true)
            useWideViewPort = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            displayZoomControls = true
            defaultFontSize = 12
        }

        // 开启 WebView 调试
        WebView.setWebContentsDebuggingEnabled(true)

        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }
        }

        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            /**
             * desc 获取 H5 的标题，没有传入标题时进行显示。
             */
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // A title passed in the intent always takes priority. The page's own title is
                // shown only when that extra was missing or empty. For example, title "" with a
                // page title of "Terms" shows "Terms".
                if (this@WebAgreeActivity.title.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.tv_title).text = title
                } else {
                    findViewById<TextView>(R.id.tv_title).text = this@WebAgreeActivity.title
                }
            }
        }

        // 根据 type 决定从接口获取协议、加载本地协议或直接加载链接
        when (type) {
            // Type 0 ignores any stored value and always asks the server first.
            0 -> {
                // [协议列表] 接口获取
                fetchAgreements()

            }
            1 -> {
                // 对应的，加载
                url?.let { url ->
                    when (url) {
                        "user_agreement" -> {
                            // Each of the four known keys follows the same rule. A null or empty
                            // stored value triggers fetchAgreements; otherwise the stored address
                            // loads at once with no network call. Under type 1, an unrecognised
                            // url loads nothing.
                            if (getMmkvString("user_agreement").isNullOrEmpty()) {
                                // 本地没有，从接口拿协议
                                fetchAgreements()
                            } else {
                                // 加载本地存储的协议地址
                                findViewById<WebView>(R.id.webView)?.loadUrl(getMmkvString("user_agreement"))
                            }
                        }
                        "detailed_list_agreement" -> {
                            if (getMmkvString("detailed_list_agreement").isNullOrEmpty()) {
                                // 本地没有，从接口拿协议
                                fetchAgreements()
                            } else {
                                // 加载本地存储的协议地址
                                findViewById<WebView>(R.id.webView)?.loadUrl(getMmkvString("detailed_list_agreement"))
                            }
                        }
                        "privacy_agreement" -> {
                            if (getMmkvString("privacy_agreement").isNullOrEmpty()) {
                                // 本地没有，从接口拿协议
                                fetchAgreements()
                            } else {
                                // 加载本地存储的协议地址
                                findViewById<WebView>(R.id.webView)?.loadUrl(getMmkvString("privacy_agreement"))
                            }
                        }
                        "sdk_list_agreement" -> {
                            if (getMmkvString("sdk_list_agreement").isNullOrEmpty()) {
                                // 本地没有，从接口拿协议
                                fetchAgreements()
                            } else {
                                // 加载本地存储的协议地址
                                findViewById<WebView>(R.id.webView)?.loadUrl(getMmkvString("sdk_list_agreement"))
                            }
                        }
                        else -> {}
                    }
                }
            }
            else -> {url?.let {findViewById<WebView>(R.id.webView)?.loadUrl(it)}}
        }

        // The header's back icon closes the screen at once, while the system back key steps
        // through WebView history first.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    /**
     * The call and the storing are wrapped in try blocks. Any exception there skips
     * loadAgreementPage, so nothing is loaded in that case.
     */
    private fun fetchAgreements(){
        // The coroutine runs on the main thread, so the results can be written and the WebView
        // loaded directly. Closing the page cancels it.
        lifecycleScope.launch {
            try {
                // 协议地址列表
                val result = getProtocolList()

                try {
                    // Storage changes only for a non-null result with code 200 and non-null data.
                    // Otherwise the stored values stay as they were, and loadAgreementPage still
                    // runs against them.
                    if (result != null && result.code == 200 && result.data != null) {
                        // protocolType 1 is written to "privacy_agreement" and protocolType 2 to
                        // "user_agreement". Null entries and other types are skipped, so
                        // "detailed_list_agreement" and "sdk_list_agreement" are not written by
                        // this loop.
                        result.data.forEach { agreement ->
                            agreement?.protocolType?.let { protocolType ->
                                if (protocolType == 1) {
                                    // A null protocolUrl is stored as "", and loadAgreementPage
                                    // treats that the same as a missing address.
                                    val url = agreement.protocolUrl ?: ""
                                    setMmkv("privacy_agreement", url)
                                }

                                if (protocolType == 2) {
                                    val url = agreement.protocolUrl ?: ""
                                    setMmkv("user_agreement", url)
                                }
                            }

                        }
                    }

                    // 加载
                    loadAgreementPage()
                } catch (e: Exception) {

                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Loads the value getMmkvString returns for the key named by url. An empty or null value, an
     * unknown key, or a null url each load the fixed fallback address instead. For example, if a
     * fetch returned protocolType 1 with address A and url is "privacy_agreement", address A is
     * loaded.
     */
    private fun loadAgreementPage(){
        url?.let {
            when (it) {
                "user_agreement" -> {

                    // 从mmkv中拿协议地址
                    val uArg = getMmkvString("user_agreement")
                    if (!uArg.isNullOrEmpty()) {
                        findViewById<WebView>(R.id.webView)?.loadUrl(getMmkvString("user_agreement"))
                    } else {
                        // 无协议地址，加载错误页
                        findViewById<WebView>(R.id.webView)?.loadUrl("https://error/")
                    }

                }
                "detailed_list_agreement" -> {
                    // 从mmkv中拿协议地址
                    val dArg = getMmkvString("detailed_list_agreement")
                    if (!dArg.isNullOrEmpty()) {
                        findViewById<WebView>(R.id.webView)?.loadUrl(getMmkvString("detailed_list_agreement"))
                    } else {
                        // 无协议地址，加载错误页
                        findViewById<WebView>(R.id.webView)?.loadUrl("https://error/")
                    }
                }
                "privacy_agreement" -> {
                    val pArg = getMmkvString("privacy_agreement")
                    if (!pArg.isNullOrEmpty()) {
                        findViewById<WebView>(R.id.webView)?.loadUrl(getMmkvString("privacy_agreement"))
                    } else {
                        // 无协议地址，加载错误页
                        findViewById<WebView>(R.id.webView)?.loadUrl("https://error/")
                    }
                }
                "sdk_list_agreement" -> {
                    val sArg = getMmkvString("sdk_list_agreement")
                    if (!sArg.isNullOrEmpty()) {
                        findViewById<WebView>(R.id.webView)?.loadUrl(getMmkvString("sdk_list_agreement"))
                    } else {
                        // 无协议地址，加载错误页
                        findViewById<WebView>(R.id.webView)?.loadUrl("https://error/")
                    }
                }
                else -> {
                    // 未知协议，加载错误页
                    findViewById<WebView>(R.id.webView)?.loadUrl("https://error/")
                }
            }
        }?:let {
            // Covers a null url, which happens when the intent carried no extras.
            findViewById<WebView>(R.id.webView)?.loadUrl("https://error/")
        }
    }

    override fun setContentLayout() = R.layout.activity_webview

    override fun onBackPressed() {
        // Back moves through the WebView's own history first and closes the screen only when there
        // is no earlier page. History starts at the first page loaded after initData cleared it.
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Releases the WebView when the screen ends; nothing may call the WebView after this
        // point.
        findViewById<WebView>(R.id.webView).destroy()
        super.onDestroy()
    }
}
