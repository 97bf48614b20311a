/*
 * Hosts a second in-app browser that loads the URL passed in the launching Intent. It hands that
 * URL back to the caller as the result once navigation reaches the site's post-login address. When
 * the Intent sets isItem, further extras supply a user agent, toolbar text, substring lists for
 * blocking and for reporting URLs, and a login token. The inner WebViewClient picks up a tracking
 * query parameter once, reports matching navigations through sendParams on a background thread,
 * and answers blocked requests with an empty body. Cookies are flushed to storage after each
 * finished page and on pause.
 */
package it.velnerel.velnerel

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import it.velnerel.velnerel.databinding.SecondWebviewBinding

import java.io.ByteArrayInputStream
import java.io.IOException

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray

class DealerWebView : AppCompatActivity() {

    private lateinit var binding: SecondWebviewBinding
    private var url: String? = null

    lateinit var xWalkWebView  : WebView
    /**
     * Used in both the post-login match string and the tracking endpoint host, so changing it
     * moves both together.
     */
    var domain         = "com"   //top-level domain of the Velnerel site
    /**
     * JSON array of substrings, filled only in item mode; any URL containing one of them is
     * refused in navigation and in resource loading.
     */
    private var blockeddomain  = JSONArray()
    /**
     * Substrings checked per element, so a URL that contains two entries is reported twice.
     */
    private var urlstocheck    = JSONArray()
    private var useragent      = ""
    private var urlbar         = ""
    private var urltitle       = ""
    /**
     * Used only outside item mode, where it is flipped on the first overridden navigation so that
     * history is cleared just once.
     */
    private var isFirst = true
    lateinit var progbar : ProgressBar

    lateinit var mContext  : Context
    lateinit var dialog    : Dialog
    private var isItem     = false
    val cookieManager      = CookieManager.getInstance()
    /**
     * Holds the first non-null ctrkfortrackpurchaseapp value seen; the empty check makes later
     * values ignored.
     */
    var ctrkVal = ""
    var cookieLogin = ""

    /**
     * Gives the WebView zero bytes of text/plain in place of the real fetch, which is how blocked
     * subresources are suppressed.
     */
    fun createEmptyResource(): WebResourceResponse {
        return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream("".toByteArray()))
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        binding = SecondWebviewBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        progbar = binding.toolbarprogress
        progbar.isIndeterminate = true
        progbar.indeterminateDrawable.setColorFilter(resources.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
        mContext = this
        val i = intent
        url = i.getStringExtra("url")
        isItem = i.getBooleanExtra("isItem", false)

        // Outside item mode these extras are not read, so the user agent stays empty and both JSON
        // lists stay empty, which turns off blocking and reporting.
        if (isItem) {
            if (i.hasExtra("useragent")) useragent = i.getStringExtra("useragent")!!
            if (i.hasExtra("blockeddomain")) blockeddomain = JSONArray(i.getStringExtra("blockeddomain"))
            if (i.hasExtra("urlbar")) urlbar = i.getStringExtra("urlbar")!!
            if (i.hasExtra("urltitle")) urltitle = i.getStringExtra("urltitle")!!
            if (i.hasExtra("urltocheck")) urlstocheck = JSONArray(i.getStringExtra("urltocheck"))
            if (i.hasExtra("cookieLogin")) cookieLogin = i.getStringExtra("cookieLogin")!!
        }
        xWalkWebView = binding.xwalkWebView

        // With no connection or no url extra, no clients are attached and nothing is loaded; only
        // the dialog is shown.
        if (isNetworkAvailable() && url != null) {

            xWalkWebView.webViewClient = VelnerelWebViewClient2()
            xWalkWebView.webChromeClient = VelnerelWebChromeClient2()

            val webSettings = xWalkWebView.settings
            webSettings.domStorageEnabled = true
            webSettings.javaScriptEnabled = true

            // An empty string here makes WebView use its default user agent.
            webSettings.userAgentString = useragent
            webSettings.javaScriptCanOpenWindowsAutomatically = true;
            webSettings.setSupportMultipleWindows(true);
            webSettings.textZoom = 100

            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(xWalkWebView, true);

            try {
                val httpCall = url!!.toHttpUrlOrNull()
                val ctrkcheck = httpCall!!.queryParameter("ctrkfortrackpurchaseapp")
                if (ctrkcheck != null && ctrkVal == "") ctrkVal =  ctrkcheck
            } catch (e: Exception) {
                e.printStackTrace()
                Velnerel.instance.sentry.captureException(e)
            }

            Velnerel.instance.openedUrl = url!!
            xWalkWebView.loadUrl(url!!)
            // The urlbar extra takes priority over the raw URL for the subtitle, while the title
            // changes only when urltitle is non-empty.
            if (urlbar != "") supportActionBar?.subtitle = urlbar else supportActionBar?.subtitle = this.url
            if (urltitle != "") supportActionBar?.title = urltitle
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.noconn))
                    .setPositiveButton("OK"
                    ) { _: DialogInterface?, _: Int -> }
            builder.create()
            builder.show()
        }
    }

    public override fun onResume() {
        super.onResume()

    }

    public override fun onPause() {
        super.onPause()
        // Writes cookies held in memory to storage so that they survive if the process is killed
        // while paused.
        cookieManager.flush()
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, so that case counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    override fun onBackPressed() {
        // Steps back through web history first and leaves the activity only when there is none.
        if (xWalkWebView.canGoBack()) xWalkWebView.goBack() else super.onBackPressed()
    }

    /**
     * The back and next menu items always consume the event, even when there is nowhere to go.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var idToReturn = true
        when (item.itemId) {
            R.id.action_back -> {
                if (xWalkWebView.canGoBack()) xWalkWebView.goBack()
            }
            R.id.action_next -> {
                if (xWalkWebView.canGoForward()) xWalkWebView.goForward()
            }
            else -> idToReturn = super.onOptionsItemSelected(item)
        }
        return idToReturn
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.wv_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    private inner class VelnerelWebChromeClient2: WebChromeClient() {

        /**
         * Any exception from dismissing is reported with the "second webview" tag instead of
         * propagating.
         */
        override fun onCloseWindow(window: WebView?) {
            try {
                dialog.dismiss()
            } catch (e: Exception) {
                Velnerel.instance.sentry.captureException(e, "second webview", "error")
            }
        }
    }

    private inner class VelnerelWebViewClient2 : WebViewClient() {

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, uri: String?): Boolean {

            // Captures the tracking parameter from each navigated URL the same way onCreate does;
            // the empty check in the guard keeps the first value found.
            try {
                val httpCall = uri!!.toHttpUrlOrNull()
                val ctrkcheck = httpCall!!.queryParameter("ctrkfortrackpurchaseapp")
                if (ctrkcheck != null && ctrkVal == "") ctrkVal =  ctrkcheck
            } catch (e: Exception) {
                Velnerel.instance.sentry.captureException(e, "second webview", "error")
                e.printStackTrace()
            }

            if (uri.toString().contains("https://www.velnerel.${domain}/postcustomerlogin?") ) {

                val b = Bundle()
                b.putString("url", uri)
                val i = Intent()
                i.putExtras(b)

                setResult(Activity.RESULT_OK, i)
                finish()
                return true
            } else {
                // Reporting runs before blocking, so a URL that matches both lists is still sent
                // to the tracking endpoint.
                if (isItem) {

                    // report matching urls to the tracking endpoint
                    for (a in 0 until urlstocheck.length()) {
                        if (uri!!.contains(urlstocheck.get(a).toString())) {
                            sendParams(uri, ctrkVal, cookieLogin)
                        }
                    }

                    for (a in 0 until blockeddomain.length()) {
                        if (uri!!.contains(blockeddomain.get(a).toString())) {
                            // block those domains
                            return true
                        }
                    }
                    // Lets the WebView load the URL itself, since it matched no blocked entry.
                    return false
                } else {
                    // Outside item mode, history is cleared at the first link navigation and never
                    // again.
                    if (isFirst) {
                        isFirst = !isFirst
                        xWalkWebView.clearHistory()
                    }
                }
            }
            return false

        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            progbar.visibility = View.VISIBLE  //show

            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Runs on every finished page, including frames, so the progress bar hides and cookies
            // are saved each time.
            progbar.visibility = View.GONE //hide

            cookieManager.flush()
            super.onPageFinished(view, url)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Only errors that come with an error object are reported; the message carries the
            // code and the URL, and the description goes in the tag.
            if (error != null) {
                val errorCode: Int = error.errorCode
                val description: CharSequence = error.description
                val url = request?.url

                Velnerel.instance.sentry.captureMessage("\"second webview error - code: $errorCode - $url", "second webview", "error - $description")
            }
            super.onReceivedError(view, request, error)
        }

        /**
         * Called off the main thread for every resource request. Matching is by substring, so an
         * entry "ads." blocks any URL containing it.
         */
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {

            var toReturn: WebResourceResponse? = null
            val uri = request!!.url.toString()

            if (isItem) {
                //block mode enabled
                for (a in 0 until blockeddomain.length()) {
                    if (uri.contains(blockeddomain.get(a).toString())) {
                        toReturn = createEmptyResource()
                        break
                    }
                }
            }

            // A null result lets the WebView fetch the resource normally.
            return toReturn ?: super.shouldInterceptRequest(view, request)
        }

    }

    /**
     * Each call starts a new thread and a new OkHttpClient, then posts the URL, the tracking value
     * and the login token as a multipart form to the language-specific tracking path.
     */
    private fun sendParams(mURL: String, ctrk: String, cookies: String) {
        object : Thread() {
            override fun run() {

                try {
                    val client = OkHttpClient()

                    val formBody = MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("url", mURL)
                            .addFormDataPart("ctrk", ctrk)
                            .addFormDataPart("token", cookies)
                            .build()

                    val request: Request = Request.Builder()
                            .url("https://www.velnerel.$domain/${Velnerel.instance.lang}/trackappurlinwebview")
                            .post(formBody)
                            .build()

                    try {
                        // The response is closed unread to release the connection, and its status
                        // is not checked.
                        client.newCall(request).execute().close()

                    } catch (e: IOException) {
                        e.printStackTrace()
                        Velnerel.instance.sentry.captureException(e,"second webview", "error")
                    }

                } catch (e: Exception) {
                    Velnerel.instance.sentry.captureException(e, "second webview", "error")
                }
            }
        }.start()
    }
}
