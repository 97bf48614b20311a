package it.velnerel.velnerel

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsService
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.facebook.internal.FacebookInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** The device's part: what Android and the installed apps do around the app under test. */
object Host {
    val app: Velnerel get() = RuntimeEnvironment.getApplication() as Velnerel

    private val connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private var booted: Velnerel? = null

    /**
     * The permissions granted at install, the providers a device installs before any activity, and
     * no Chrome to bind custom tabs to.
     */
    fun boot() {
        if (booted === app) return
        booted = app
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // each test is a new process: androidx.startup's initializers run again for this application
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "it.velnerel.velnerel.androidx-startup")
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "it.velnerel.velnerel.FacebookInitProvider")
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
    }

    fun network(transport: Int?) {
        if (transport == null) {
            shadowOf(connectivity).setActiveNetworkInfo(null)
            return
        }
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    /** Launches MainWebView as the launcher would (or with [intent]), on Wi-Fi unless told otherwise. */
    fun launch(intent: Intent? = null, transport: Int? = NetworkCapabilities.TRANSPORT_WIFI): ActivityController<MainWebView> =
        create(intent, transport).start().resume().visible()

    /** Only creates the activity, so that a test can act as the host does before it shows. */
    fun create(intent: Intent? = null, transport: Int? = NetworkCapabilities.TRANSPORT_WIFI): ActivityController<MainWebView> {
        boot()
        network(transport)
        lastLaunch = System.currentTimeMillis()
        val start = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return track(Robolectric.buildActivity(MainWebView::class.java, start.setClass(app, MainWebView::class.java)).create())
    }

    /** What the device sync stored before this start (MainWebView's own preferences). */
    fun stored(vararg settings: Pair<String, Any>) {
        val editor = app.getSharedPreferences("MainWebView", Context.MODE_PRIVATE).edit()
        for ((key, value) in settings) if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value.toString())
        editor.commit()
    }

    private val launched = mutableListOf<ActivityController<*>>()

    private var lastLaunch = 0L

    /**
     * Ends what the test launched, as leaving the app would, once its start-page timer has run, so
     * that no activity outlives its test.
     */
    fun close() {
        if (launched.isNotEmpty()) pass(lastLaunch + 1500 - System.currentTimeMillis())
        for (controller in launched) if (!controller.get().isDestroyed) controller.pause().stop().destroy()
        launched.clear()
    }

    fun <T : ActivityController<*>> track(controller: T): T = controller.also { launched.add(it) }

    /** A failed main-frame load, as the WebView reports it. */
    fun failedLoad(url: String) = Pair(object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }, object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    })

    /** The page navigates to [url]: the WebView asks the activity's client. */
    @Suppress("DEPRECATION")
    fun navigate(activity: MainWebView, url: String) = client(activity).shouldOverrideUrlLoading(activity.requireViewById(R.id.xwalkWebView), url)

    fun client(activity: MainWebView) = shadowOf(activity.requireViewById<WebView>(R.id.xwalkWebView)).webViewClient

    /** Lets [ms] of real time pass (the app's timers run on their own threads), running the main looper. */
    fun pass(ms: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !until()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun loaded(activity: MainWebView): String? = shadowOf(activity.requireViewById<WebView>(R.id.xwalkWebView)).lastLoadedUrl
}
