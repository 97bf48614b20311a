/*
 * Hosts the shop site in a single WebView and picks the start URL in onCreate from several
 * sources. It starts from a default shop address, which an intent link, a view intent, a
 * notification extra or push payload can replace in turn. A shop-host check sends /item/ and
 * non-shop links to a Custom Tab and loads the default instead. After the view is built, Firebase
 * dynamic links and Facebook deferred app links may later load a different URL, and timers handle
 * the load fallback and hiding the splash. VelnerelWebViewClient turns share, login, WhatsApp,
 * tag-update and external URLs into native actions and lets shop pages load in place.
 * sendParamsToUpdateusertagforappmobile posts a signed device record on a worker thread and saves
 * the server's ad and filter settings into the preferences that the next onCreate reads.
 * urlToOpen, Velnerel.instance and globalShared are shared by all these callbacks, so whichever
 * writes urlToOpen last decides what loads.
 */
package it.velnerel.velnerel

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.applinks.AppLinkData
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.ktx.messaging
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import it.velnerel.velnerel.EventsCatchers.MessageEvent
import it.velnerel.velnerel.Extensions.VelnerelUtils
import it.velnerel.velnerel.Interfaces.AnalyticsWebInterface
import it.velnerel.velnerel.Interfaces.VelnerelBridgeInterface
import it.velnerel.velnerel.databinding.WebViewBinding
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.schedule
import kotlin.system.exitProcess

class MainWebView : AppCompatActivity(), LifecycleObserver{
    /**
     * Inflated only after the start URL has been chosen in onCreate, so reading it earlier throws
     * because it is lateinit.
     */
    private lateinit var binding: WebViewBinding
    /**
     * Hidden by onPageFinished unless the splash banner setting is stored.
     */
    var splashScreen: RelativeLayout?= null
    /**
     * Assigned only on the network-available path of onCreate; with no connection at launch it
     * stays null and onBackPressed simply finishes.
     */
    var xWalkWebView: WebView? = null

    private var domain: String = "example"
    private var prefix: String ="www"
    /**
     * Recomputed in onCreate and then overwritten by intent extras, push data and asynchronous
     * deep-link callbacks, so its final value depends on which writer ran last.
     */
    var urlToOpen: String = "https://www.webshop.${domain}?app=true"
    /**
     * Decides whether deep-link callbacks append first-open and utm parameters and whether the
     * install referrer is queried.
     */
    var isFirstLoading = true
    /**
     * Allows exactly one automatic retry of Google sign-in after an ApiException;
     * handleSignInResult clears it after that retry.
     */
    var firstGSignInTry: Boolean = false
    /**
     * Filled with the raw install referrer string when the referrer service answers OK on a first
     * load.
     */
    var storeReference:String = ""

    private var baseCtx: Context? = null

    private lateinit var referrerClient: InstallReferrerClient

    private var mClient: CustomTabsClient? = null
    /**
     * Set just before each Custom Tab launch so that a NAVIGATION_FAILED report from the session
     * callback names the URL involved.
     */
    private var mCustomTabUrlToLog: String = ""
    /**
     * Created when the Custom Tabs service connects; until then it is null and the tab builder
     * runs without a session.
     */
    private var mCustomTabsSession: CustomTabsSession? = null
    private var mCustomTabsServiceConnection: CustomTabsServiceConnection? = null

    private var consentInformation: ConsentInformation? = null
    private var consentForm: ConsentForm? = null

    private var footerAd: AdView? = null
    private var splashAd: AdView?= null
    private var mInterstitialAd: InterstitialAd? = null

    /**
     * Written by the process-wide lifecycle observers. onReceivedError reads it to choose between
     * showing the offline page now and deferring a reload.
     */
    private var inBackground: Boolean = false
    /**
     * Set when an offline error happens while the app is in the background; onAppForegrounded
     * consumes it with a single reload and clears it.
     */
    private var webviewErrorReloadForeground: Boolean = false

    /**
     * Request codes sorted out in onActivityResult. UPDATE_REQUEST_CODE is checked first, and any
     * code not listed here goes to the Facebook callbackManager.
     */
    val START_SECOND_ACTIVITY = 1
    val FILE_CHOOSER = 2
    val RC_SIGN_IN = 3
    val UPDATE_REQUEST_CODE = 2020

    /**
     * Receives Facebook login results from the final branch of onActivityResult; fbNativeLogin
     * registers its callback on it.
     */
    var callbackManager: CallbackManager = CallbackManager.Factory.create()

    /**
     * Process-wide cookie store shared with the WebView; it is flushed in onStop and after each
     * page finishes so login cookies are written to storage.
     */
    val cookieManager: CookieManager = CookieManager.getInstance()


    /**
     * Pending WebView file-chooser callback. onActivityResult answers it once, with null on
     * cancel, and then clears it.
     */
    var afterLollipop: ValueCallback<Array<Uri>>? = null

    var mUploadMessage: ValueCallback<Uri>? = null


    /**
     * True only between onResume and onPause. The web client shows its no-connection dialog only
     * while it is true.
     */
    private var isActive: Boolean = false

    private var mGoogleSignInClient :GoogleSignInClient? = null
    /**
     * Registration suffix appended to the post-login URL built in handleSignInResult;
     * googleNativeLogin sets it before each sign-in.
     */
    private var googleRegParams = ""

    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Built in onCreate, registered with appUpdateManager there, and unregistered in onStop or
     * once an install completes.
     */
    private var installStateUpdatedListener: InstallStateUpdatedListener? = null

    /**
     * Binds to Chrome's Custom Tabs service. On connection it warms the browser and opens a
     * session, and shouldOverrideUrlLoading passes that session to its tab builder. If binding
     * fails, the client and session stay null and tabs open without a session.
     */
    fun initCT() {

        val mCustomTabCallback = object : CustomTabsCallback() {
            override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                // Only failed navigations are reported. The message carries the URL stored in
                // mCustomTabUrlToLog by the launch that caused it.
                if(navigationEvent==CustomTabsCallback.NAVIGATION_FAILED)
                    Velnerel.instance.sentry.captureMessage("chromecustomtab error - navigation failed code: $navigationEvent - $mCustomTabUrlToLog","chromecustomtab","error - navigation failed");
            }
        }

        mCustomTabsServiceConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(componentName: ComponentName, customTabsClient: CustomTabsClient) {
                this@MainWebView.mClient = customTabsClient

                // Flag value 0 asks for a plain warmup, so the first tab opens faster.
                mClient?.warmup(0L)
                mCustomTabsSession = mClient?.newSession(mCustomTabCallback)

            }

            override fun onServiceDisconnected(name: ComponentName) {
                // Only the client is cleared here. The session created earlier stays in
                // mCustomTabsSession.
                mClient = null
            }

        }

        CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", mCustomTabsServiceConnection!!)
    }

    override fun onResume(){

        // When VelnerelUtils reports a change in notification status, the device record is sent
        // again so the server receives the new pushenabled value.
        if(VelnerelUtils.notificationsStatusChanged(this)) {
            sendParamsToUpdateusertagforappmobile()
        }

        val appUpdateInfoTask = appUpdateManager?.appUpdateInfo

        // If an immediate update was already in progress when the user left, the update flow is
        // started again so the blocking update screen comes back on resume.
        appUpdateInfoTask?.addOnSuccessListener() { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                appUpdateManager?.startUpdateFlowForResult(appUpdateInfo,AppUpdateType.IMMEDIATE,this,UPDATE_REQUEST_CODE)
            }
        }

        isActive = true
        super.onResume()
    }

    override fun onPause() {

        isActive = false
        super.onPause()
    }

    override fun onDestroy() {

        // Pairs with the registration at the end of onCreate, so the receiver does not outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateReceiver)
        super.onDestroy()
    }

    override fun onStart() {

        super.onStart()
        // Event delivery to onMessageEvent happens only between onStart and onStop, because onStop
        // unregisters.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {

        if(appUpdateManager!=null && installStateUpdatedListener!=null) {
            appUpdateManager?.unregisterListener(installStateUpdatedListener!!)
        }

        EventBus.getDefault().unregister(this)
        // Writes cookies to storage before the activity stops, so a session set by the site is
        // still there if the process is then killed.
        cookieManager.flush()
        super.onStop()
    }

    /**
     * Bound through ProcessLifecycleOwner, so this fires when the whole app returns to the
     * foreground and not on each activity start. The interstitial and the deferred reload run only
     * when onAppBackgrounded ran before. The 250 ms delay gives the reload a short pause after the
     * app comes back.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {

       if(inBackground){
           // An interstitial is shown only when the server enabled it and an ad unit ID was
           // stored; an empty ID skips it.
           if( (Velnerel.instance.globalShared.contains("interstitialonresume")) && (Velnerel.instance.INTERSTITIAL_AD_UNIT_ID!="") )
            launchInterstitial()

           val handler = Handler(Looper.getMainLooper())
           handler. postDelayed({
                if(webviewErrorReloadForeground && xWalkWebView!=null){
                    xWalkWebView?.reload()
                    webviewErrorReloadForeground=false
                }
           },250)

       }
        // Reset after the checks above, so only the first foreground event after a background one
        // triggers them.
        inBackground = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        inBackground = true
    }


   override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // On API 33 and later this may open the permission prompt. Its result handler sends the
        // device record two seconds later, whether or not permission was granted.
        askNotificationPermission()

        FirebaseApp.initializeApp(this)

        Firebase.messaging.isAutoInitEnabled = true


       /*Forza barra superiore/notifica sempre bianca senza store icon appearance*/
       val decorView = window.decorView
       val wic = WindowInsetsControllerCompat(window, decorView)
       // A light status bar appearance draws dark icons, which keeps them visible on the white bar
       // set next.
       wic.isAppearanceLightStatusBars = true

       window.statusBarColor = Color.WHITE


       // The condition reduces to status INSTALLED. At that point the listener unregisters itself,
       // and the null checks guard a listener reference read from inside its own lambda.
       installStateUpdatedListener = InstallStateUpdatedListener { state ->
           if (state.installStatus() != InstallStatus.DOWNLOADED && state.installStatus() == InstallStatus.INSTALLED) {

               if (appUpdateManager != null && installStateUpdatedListener != null)
                   appUpdateManager?.unregisterListener(installStateUpdatedListener!!)
           }
       }

       // One manager is kept for the activity's lifetime; onResume and onStop use the same
       // instance.
       if (appUpdateManager == null)
           appUpdateManager = AppUpdateManagerFactory.create(this)

       // The listener was assigned just above, so this block always runs.
       if(installStateUpdatedListener != null){

           // Starts a blocking immediate update only when one is available and that update type is
           // allowed. A failure to start the flow is reported to Crashlytics and the app carries
           // on.
           appUpdateManager?.appUpdateInfo?.addOnSuccessListener(OnSuccessListener<AppUpdateInfo> { info ->

               if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                   info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                   try {
                       appUpdateManager?.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this, UPDATE_REQUEST_CODE)
                   } catch (e: Exception) {
                       Firebase.crashlytics.recordException(e)
                   }
               }

           })

           appUpdateManager?.registerListener(installStateUpdatedListener!!)
       }

       // Registers this activity as a process lifecycle observer, which drives onAppForegrounded
       // and onAppBackgrounded.
       ProcessLifecycleOwner.get().lifecycle.addObserver(this);

       // When the application object is not initialised, restartApp schedules a relaunch and ends
       // the process, so none of the lines below run.
       if(!Velnerel.isInstInit)
           restartApp()

        // Activity-private preferences exposed through Velnerel.instance. The keys read below were
        // written by earlier server responses in sendParamsToUpdateusertagforappmobile.
        Velnerel.instance.globalShared = getPreferences(Context.MODE_PRIVATE)

        // The consent flow starts at most once. For example, with only "android_splash" stored,
        // oneAdPresent becomes true, the interstitial test fails and the else branch calls
        // startUMPManager. Banners load only after consent is obtained.
        var oneAdPresent= false;
        if(Velnerel.instance.globalShared.contains("android_sticky")){
            Velnerel.instance.BANNER_AD_FOOTER_UNIT_ID = Velnerel.instance.globalShared.getString("android_sticky","")!!
            oneAdPresent = true
        }
        if(Velnerel.instance.globalShared.contains("android_splash")){
            Velnerel.instance.SPLASH_AD_UNIT_ID = Velnerel.instance.globalShared.getString("android_splash","")!!
            oneAdPresent = true
        }
        if(Velnerel.instance.globalShared.contains("android_interstitial")){
            Velnerel.instance.INTERSTITIAL_AD_UNIT_ID = Velnerel.instance.globalShared.getString("android_interstitial","")!!
            startUMPManager()
        }else if(oneAdPresent)
            startUMPManager()

        Velnerel.instance.velnerelAnalytics.traceView("main webview")

       initCT()

       if(resources.getBoolean(R.bool.portrait_only)){
           requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
       }

       // isFirstLoading becomes false when the "firstLoading" key is already stored, which the
       // deep-link callbacks below do, or when VelnerelUtils reports an install from an update.
       // The write here keeps the stored value false.
       if( Velnerel.instance.globalShared.contains("firstLoading") ||
          VelnerelUtils.isInstalledFromUpdate()){
          isFirstLoading = false
          val editor = Velnerel.instance.globalShared.edit()
          editor.putBoolean("firstLoading",false)
          editor.commit()
       }else{
           isFirstLoading = true
       }

       // Default start page. Each block below may replace it, and later blocks win over earlier
       // ones.
       urlToOpen  ="https://www.webshop.$domain?app=true"
       if(intent.extras!=null) {
           if(intent.extras?.getString("link")!=null) {
               urlToOpen = intent.extras?.getString("link")!!
           }
       }

       baseCtx = this
       val appLinkIntent: Intent = intent
       // For a view intent the data URI becomes the URL. With no data, toString gives "null",
       // which has no scheme, fails isWebshopUrl and is replaced by the default.
       if (appLinkIntent.action.equals(Intent.ACTION_VIEW)) {
           val appLinkData: Uri? = appLinkIntent.data
           urlToOpen = appLinkData.toString()
       }

       //retrieve notification url
       val bundle = intent.extras
       if(bundle!=null){
           try{
               val chromeUrl = bundle.getString("chromeurl")
               if(chromeUrl!=null) {
                   urlToOpen = chromeUrl
               }
               if(bundle.getString("PUSH_RECEIVE_EVENT")!=null) {
                   val pushData: JSONObject = JSONObject( bundle.getString("PUSH_RECEIVE_EVENT")!!)

                   if(pushData.has("userdata")) {
                       val userData = pushData.getJSONObject("userdata")
                       if (userData.has("url")) {
                           val pushUrl = userData.getString("url")

                           urlToOpen = if (pushUrl.contains("?")) {
                                            "$pushUrl&app=true"
                                       } else {
                                           "$pushUrl?app=true"
                                       }
                       }
                   }
               }
           }catch (e:Exception){
               // A malformed payload is only logged. urlToOpen keeps whatever value it had before
               // the failing step.
               Velnerel.instance.sentry.captureException(e,"notification payload","parse error")
           }
       }

       // The notification ID from the query string travels as the notificationid claim in the next
       // device record.
       if (urlToOpen.contains("bantoanotificationid")) {
           val notificationId = Uri.parse(urlToOpen).getQueryParameter("bantoanotificationid")
           sendParamsToUpdateusertagforappmobile(notificationId)
       }

       if (urlToOpen.contains("/item/")) {
           val builder = CustomTabsIntent.Builder()
           builder.setToolbarColor(Color.parseColor("#000000"))
           builder.setCloseButtonIcon(BitmapFactory.decodeResource(this.resources, R.drawable.ic_arrow_back))
           builder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left)
           builder.setExitAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
           val customTabsIntent = builder.build()
           customTabsIntent.launchUrl(this, Uri.parse(urlToOpen.replace("https://www", "https://www2")))

           urlToOpen = "https://$prefix.webshop.$domain?app=true"
       }

       // Any URL whose host is not exactly the shop host is moved out of the WebView. http and
       // https links open in a Custom Tab, other schemes are dropped, and the WebView always falls
       // back to the default page.
       if (!isWebshopUrl(urlToOpen)) {
           val externalScheme = Uri.parse(urlToOpen).scheme?.lowercase(Locale.ROOT)
           if (externalScheme == "https" || externalScheme == "http") {
               CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(urlToOpen))
           }
           urlToOpen = "https://$prefix.webshop.$domain?app=true"
       }

       // Density is truncated to a whole number, so on a 2.625 density screen scale is 2 and the
       // logo below measures 340 by 102 pixels.
       val scale: Int=resources.displayMetrics.density.toInt()

       binding  = WebViewBinding.inflate(layoutInflater)
       setContentView(binding.root)

       splashScreen = binding.splashScreen
       val lay1 = binding.lay1
       val lay2 = binding.lay2
       val lay3 = binding.lay3
       val footerBox = binding.footerBox
       val border = binding.border

       val progress = ProgressBar(this)
       progress.isIndeterminate = true

       // BlendModeColorFilter needs API 29, so older devices tint the spinner with the PorterDuff
       // overload instead.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
           progress.indeterminateDrawable.colorFilter = BlendModeColorFilter(Color.rgb(255, 102, 102), BlendMode.SRC_IN)
       }else {
           progress.indeterminateDrawable.setColorFilter(Color.rgb(255, 102, 102), PorterDuff.Mode.SRC_IN)
       }

       val progressLayout = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

       progress.layoutParams=progressLayout

       val imgLogo = ImageView(this)
       imgLogo.setImageResource(R.drawable.biglogo)
       val imglayout = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
       imglayout.width= 170 * scale
       imglayout.height = 51 * scale

       imglayout.gravity= Gravity.CENTER
       imgLogo.layoutParams = imglayout

       // With the splash banner enabled and an ad unit ID present, the logo, spinner and ad fill
       // the three slots from the top. Otherwise the logo and spinner move down one slot. The ad
       // is created here but only requested after consent in loadConsentPopup.
       if(Velnerel.instance.globalShared.contains("splashscreenbannerenabled") &&
          (Velnerel.instance.SPLASH_AD_UNIT_ID!="")){

           lay1.addView(imgLogo)
           lay2.addView(progress)

           splashAd = AdView(this)
           splashAd?.setAdSize( AdSize.MEDIUM_RECTANGLE)
           splashAd?.adUnitId = Velnerel.instance.SPLASH_AD_UNIT_ID

           lay3.addView(splashAd)
           splashAd?.adListener = SentryAdListener()



       }else{

           lay2.addView(imgLogo)
           lay3.addView(progress)

       }

       // Adds the footer banner at the bottom centre when enabled with a non-empty unit ID.
       // Otherwise the footer box and its border are removed from the layout.
       if(Velnerel.instance.globalShared.contains("stickybannerenabled") &&
          (Velnerel.instance.BANNER_AD_FOOTER_UNIT_ID!="")){
           footerAd = AdView(this)
           footerAd?.setAdSize( AdSize.BANNER)
           footerAd?.adUnitId = Velnerel.instance.BANNER_AD_FOOTER_UNIT_ID

           val footerLayout = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

           footerLayout.addRule(RelativeLayout.CENTER_HORIZONTAL)
           footerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

           footerAd?.layoutParams = footerLayout

           footerAd?.adListener = FooterAdListener(footerBox, border)

           footerBox.addView(footerAd)
       }

       else{
           footerBox.visibility= View.GONE
           border.visibility= View.GONE

       }

       // The WebView is configured and loaded only when a network is available at launch.
       // Otherwise only the no-connection dialog appears.
       if (VelnerelUtils.isNetworkAvailable()) {

            /*login cookie*/
            val cookieLogin =  Velnerel.instance.globalShared.getString("cookieLogin","")
            if (cookieLogin!!.compareTo("") != 0) {
                urlToOpen = if (urlToOpen.contains("?"))
                                urlToOpen + "&cookieLogin=" + cookieLogin
                            else {
                                urlToOpen + "?cookieLogin=" + cookieLogin
                            }
            }

           xWalkWebView = binding.xwalkWebView
           xWalkWebView?.addJavascriptInterface(AnalyticsWebInterface(this), AnalyticsWebInterface.TAG)
           xWalkWebView?.webViewClient = VelnerelWebViewClient()

           xWalkWebView?.webChromeClient = object: WebChromeClient(){
               override fun onReceivedTitle(view: WebView, title: String) {
                   super.onReceivedTitle(view, title)

              }

               // Offers only openable images through ACTION_GET_CONTENT. Returning true tells the
               // WebView to wait for afterLollipop, which onActivityResult answers under
               // FILE_CHOOSER.
               override fun onShowFileChooser( webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                   afterLollipop = filePathCallback
                   val i = Intent(Intent.ACTION_GET_CONTENT)
                   i.type = "image/*"
                   i.action = Intent.ACTION_GET_CONTENT
                   i.addCategory(Intent.CATEGORY_OPENABLE)
                   startActivityForResult(i, FILE_CHOOSER)
                   return true
               }
           }

           // Page scripts reach the native side under the name "velnerelBridgeManager", so renaming
           // it breaks the web code.
           xWalkWebView!!.addJavascriptInterface(VelnerelBridgeInterface(this), "velnerelBridgeManager")

           xWalkWebView!!.settings.domStorageEnabled = true
           xWalkWebView!!.settings.loadsImagesAutomatically = true
           xWalkWebView!!.settings.javaScriptEnabled = true
           xWalkWebView!!.settings.textZoom = 100
           // This is a static switch, so it enables remote debugging for every WebView in the
           // process.
           WebView.setWebContentsDebuggingEnabled(true)
           // Third-party cookies must be allowed per WebView. The global accept flag on the next
           // line covers first-party cookies.
           cookieManager.setAcceptThirdPartyCookies(xWalkWebView, true)
           cookieManager.setAcceptCookie(true)

           // Set by whichever deep-link callback loads a URL, and handed to LoadTimeoutTask below.
           val dynamicLinkLoaded = AtomicBoolean()

           FirebaseDynamicLinks.getInstance()
                   .getDynamicLink(intent)
                   .addOnSuccessListener(this) { pendingDynamicLinkData ->
                       // Get deep link from result (may be null if no link is found)
                       var deepLink: Uri? = null
                       if (pendingDynamicLinkData != null) {
                           deepLink = pendingDynamicLinkData.link

                           if(!deepLink.toString().contains("/item/") && isWebshopUrl(deepLink.toString())) {
                               urlToOpen = deepLink.toString()
                           }

                           if(isFirstLoading){
                               urlToOpen += if(urlToOpen.contains("?"))
                                   "&bantoaisfirstopenapp=t"
                               else
                                   "?bantoaisfirstopenapp=t"

                               if(!urlToOpen.contains("utm_source",true)){
                                   urlToOpen += "&utm_source=firebase"
                               }

                               if(!urlToOpen.contains("utm_campaign",true)){
                                   urlToOpen += "&utm_campaign=firebase"
                               }

                               if(!urlToOpen.contains("utm_medium",true)){
                                   urlToOpen += "&utm_medium=firebase"
                               }

                               var editor = Velnerel.instance.globalShared.edit()
                               editor.putBoolean("firstLoading",false)
                               editor.commit()
                           }

                           // Plain-http shop links are rewritten to https before loading.
                           if(urlToOpen.contains("http://www.webshop")){
                               urlToOpen = urlToOpen.replace("http://www.webshop","https://www.webshop")
                           }

                           dynamicLinkLoaded.set(true);

                           // Velnerel.instance.openedUrl is kept in step with what the WebView
                           // loads, because reloads after a notification-status change use it.
                           runOnUiThread {
                               Velnerel.instance.openedUrl = urlToOpen
                               xWalkWebView!!.loadUrl(urlToOpen)
                           }
                       }
                   }
                   .addOnFailureListener(this) { e -> Velnerel.instance.sentry.captureMessage("firebase error ${e.stackTrace}","firebase","error") }


           FacebookSdk.setAutoInitEnabled(true);
           FacebookSdk.fullyInitialize();
           FacebookSdk.setAutoLogAppEventsEnabled(true);
           FacebookSdk.setAdvertiserIDCollectionEnabled(true);
           FacebookSdk.setDataProcessingOptions(arrayOf())

           AppLinkData.fetchDeferredAppLinkData( this,
                   AppLinkData.CompletionHandler { appLinkData ->
                       if (appLinkData != null &&
                           isWebshopUrl(appLinkData.targetUri.toString().replace("velnerel://?url=",""))) {
                           urlToOpen = appLinkData.targetUri.toString().replace("velnerel://?url=","")

                           if(isFirstLoading){
                               urlToOpen += if(urlToOpen.contains("?"))
                                                "&bantoaisfirstopenapp=t"
                                             else
                                                "?bantoaisfirstopenapp=t"

                               if(!urlToOpen.contains("utm_source",true)){
                                   urlToOpen += "&utm_source=facebook"
                               }

                               if(!urlToOpen.contains("utm_campaign",true)){
                                   urlToOpen += "&utm_campaign=fbwithoutcamp"
                               }

                               if(!urlToOpen.contains("utm_medium",true)){
                                   urlToOpen += "&utm_medium=cpc"
                               }

                               var editor = Velnerel.instance.globalShared.edit()
                               editor.putBoolean("firstLoading",false)
                               editor.commit()
                           }

                           if(urlToOpen.contains("http://www.webshop")){
                               urlToOpen = urlToOpen.replace("http://www.webshop","https://www.webshop")
                           }

                           dynamicLinkLoaded.set(true)

                           // The load is posted to the UI thread because WebView calls must run
                           // there.
                           runOnUiThread {
                               Velnerel.instance.openedUrl = urlToOpen
                               xWalkWebView!!.loadUrl(urlToOpen)
                           }
                       }
                   }
           )

           // The install referrer is read only on first loads. The connection is closed after one
           // answer whatever the response code, and only OK stores a value.
           if(isFirstLoading) {
               referrerClient = InstallReferrerClient.newBuilder(this).build()

               referrerClient.startConnection(object : InstallReferrerStateListener {
                   override fun onInstallReferrerSetupFinished(responseCode: Int) {

                       when (responseCode) {
                           InstallReferrerClient.InstallReferrerResponse.OK -> {
                               try {
                                   val response: ReferrerDetails = referrerClient.installReferrer
                                   storeReference = response.installReferrer

                               } catch (e: Exception) {
                                   e.printStackTrace()
                               }
                           }
                           InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                           }
                           InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                           }
                       }
                       referrerClient.endConnection()
                   }

                   override fun onInstallReferrerServiceDisconnected() {}
               })
           }

           // Load the start page unless a deep link already did
           val loadTimer = Timer("SettingUp", false)
           // Runs once on its own non-daemon timer thread, 1200 ms after setup.
           loadTimer.schedule(LoadTimeoutTask(dynamicLinkLoaded, this), 1200)

           // Hides the splash after seven seconds whatever the page state, posting the runnable to
           // the UI thread from the timer thread.
           Timer("LoadingView", false).schedule(object : TimerTask(){
               override fun run(){
                   runOnUiThread(HideSplashRunnable(this@MainWebView))
               }},7000)

       } else {
           val builder = AlertDialog.Builder(this)
           builder.setMessage(getString(R.string.noconn))
               .setPositiveButton("OK") { dialog, id ->
                       // User clicked OK button
               }

           // Create the AlertDialog object
           builder.create()
           builder.show()

       }

       // This receives local "it.velnerel.velnerel.update" broadcasts that carry a referrer URL to
       // open.
       LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateReceiver, IntentFilter("it.velnerel.velnerel.update"))

       // Asks for an ID token for the server client ID plus email and profile scopes.
       // handleSignInResult forwards that token to the shop in the login URL.
       val gso = GoogleSignInOptions.DEFAULT_SIGN_IN
       val gsoBuilder = GoogleSignInOptions.Builder(gso)
               .requestIdToken(getString(R.string.server_client_id))
               .requestEmail()
               .requestScopes(Scope("profile"))
               .requestScopes(Scope("email"))
               .requestScopes(Scope("https://www.googleapis.com/auth/plus.me"))


       mGoogleSignInClient = GoogleSignIn.getClient(this, gsoBuilder.build())
   }

    private fun isWebshopUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        return (scheme == "https" || scheme == "http") &&
                uri.host?.lowercase(Locale.ROOT) == "$prefix.webshop.$domain"
    }

    /**
     * Schedules a relaunch of this activity 100 ms ahead through AlarmManager and ends the
     * process. FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request ID,
     * and FLAG_IMMUTABLE is required for pending intents on API 31 and later.
     */
    private fun restartApp(){
        val mStartActivity = Intent(applicationContext, MainWebView::class.java)

        val mPendingIntentId = 12345

        val mPendingIntent =    PendingIntent.getActivity(applicationContext, mPendingIntentId, mStartActivity,
                                                            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                                                            )

        val mgr = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
        exitProcess(0)
    }

    /**
     * Checks run in a fixed order and the first match decides. Returning false lets the WebView
     * load the URL itself, and returning true means the app handled it or blocked it.
     */
    inner class VelnerelWebViewClient : WebViewClient() {

        override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

          if (url != null) {
              // Every requested URL is recorded, including ones handed to native code, so
              // openedUrl can point at a page the WebView never showed.
              Velnerel.instance.openedUrl = url
          }

          if(VelnerelUtils.isNetworkAvailable()) {

            if ( ( "$url".contains("https://$prefix.webshop.$domain") &&
                   "$url".contains("/?app=true") ) )
            {
                val chunks = "$url".split("/").toTypedArray()
                if(chunks.size>3){
                    if(chunks[3].length==2){
                        Velnerel.instance.lang = chunks[3]
                        sendParamsToUpdateusertagforappmobile()
                    }
                }
                return false
            }

            // With an image URL the chooser opens only after Glide delivers the bitmap, which is
            // shared with the text. Without one only the text is shared.
            if( "$url".contains("nativeshare=t") &&
                "$url".contains("text=") ){
                // The share values come from query parameters: image is the picture URL, text is
                // the shared message and label is the chooser title.
                Velnerel.instance.velnerelAnalytics.customEvent("share")
                val uri: Uri = Uri.parse(url)
                val imageUrl = uri.getQueryParameter("image")
                val message = uri.getQueryParameter("text")
                val msg = uri.getQueryParameter("label")
                if(imageUrl!=null) {
                    Glide.with(this@MainWebView)
                            .asBitmap()
                            .load(imageUrl)
                            .into(ShareImageTarget(this@MainWebView, message.orEmpty(), msg.orEmpty()))
                }else{
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, message)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    val shareIntent = Intent.createChooser(sendIntent, msg)
                    startActivity(shareIntent)
                }
                return true
            }

            // Facebook links hold the share and login cases; either case returns true, so the
            // WebView never opens facebook.com. For sharing, href wins over u when both are
            // present, and the link goes to the native share dialog.
            if( "$url".contains("facebook.com") &&
                    ( "$url".contains("share") || "$url".contains("login") ) ){
                val mUri: Uri = Uri.parse(url)
                if ("$url".contains("share") ) {
                    val url = mUri.getQueryParameter("u")
                    val href = mUri.getQueryParameter("href")
                    if ((url != null) || (href != null)) {
                        var directUrl = url
                        if(href!=null) directUrl = href;

                        val shareDialog = ShareDialog(this@MainWebView)
                        val linkContent = ShareLinkContent.Builder()
                                    .setContentUrl(Uri.parse(directUrl))
                                    .build()
                        shareDialog.show(linkContent)
                    }
                } else if ( "$url".contains("login") ) {
                    var sex: String? = null
                    var dim: String? = null
                    var privacyProfiling: String? = null
                    var privacyThirdparty: String? = null

                    // The four registration values come from the inner redirect_uri. Only when all
                    // four are present are they passed on as a query suffix to the native login.
                    val redirectUri: Uri? = Uri.parse(mUri.getQueryParameter("redirect_uri"))
                    if (redirectUri != null) {
                        sex = redirectUri.getQueryParameter("sex")
                        dim = redirectUri.getQueryParameter("dim")
                        privacyProfiling = redirectUri.getQueryParameter("privacyprofiling")
                        privacyThirdparty = redirectUri.getQueryParameter("privacythirdparty")
                    }
                    if (sex != null && dim != null && privacyProfiling != null && privacyThirdparty != null ) {
                        fbNativeLogin("&sex=$sex&dim=$dim&privacyprofiling=$privacyProfiling&privacythirdparty=$privacyThirdparty")
                    } else {
                        fbNativeLogin("")
                    }
                }
                return true
            }
            // Google OAuth links start native sign-in instead. Unlike the Facebook case, the four
            // registration values are read from the Google URL itself, not from its redirect_uri.
            if("$url".contains("https://accounts.google.com/o/oauth2/auth?redirect_uri=")){
                var sex: String? = null
                var dim: String? = null
                var privacyProfiling: String? = null
                var privacyThirdparty: String? = null

                val mUri: Uri = Uri.parse(url)
                val redirectUri: Uri? = Uri.parse(mUri.getQueryParameter("redirect_uri"))
                if (redirectUri != null) {
                    sex = mUri.getQueryParameter("sex")
                    dim = mUri.getQueryParameter("dim")
                    privacyProfiling = mUri.getQueryParameter("privacyprofiling")
                    privacyThirdparty = mUri.getQueryParameter("privacythirdparty")
                }

                if (sex != null && dim != null && privacyProfiling != null && privacyThirdparty != null ) {
                    googleNativeLogin("&sex=$sex&dim=$dim&privacyprofiling=$privacyProfiling&privacythirdparty=$privacyThirdparty")
                } else {
                    googleNativeLogin("")
                }

                return true;
            }

           // WhatsApp links go to the installed app. If no app can take the intent, the failure is
           // logged and false lets the WebView try the URL.
           if("$url".contains("whatsapp://")){
             try {
                val whatsappIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(whatsappIntent)

                return true
             }catch (e:Exception){
                 Velnerel.instance.sentry.captureException(e)
                 e.printStackTrace()
             }
               return false
           }

           // A tag-update URL sets the language from its path and stores the
           // updateusertagforappmobile parameter as the login cookie; the value "logout" instead
           // clears it and logs out of Facebook. The device record is then sent five seconds
           // later, and the page still loads in the WebView.
           if("$url".contains("updateusertagforappmobile")){

              val chunks = "$url".split("/").toTypedArray()
              if(chunks.size>3){
                  if(chunks[3].length==2){
                      Velnerel.instance.lang = chunks[3]
                  }
              }

             try {
                 val extras = Uri.parse(url).getQueryParameter("updateusertagforappmobile")!!
                 extras.replace("#_=_","")
                 if(extras.compareTo("logout")==0) {
                     val editor = Velnerel.instance.globalShared.edit()
                     editor.remove("cookieLogin")
                     LoginManager.getInstance().logOut()
                     editor.commit()
                 }
                 else {
                     val editor = Velnerel.instance.globalShared.edit()
                     editor.putString("cookieLogin",extras)
                     editor.commit()
                 }

                 val handler = Handler()
                 handler.postDelayed({ sendParamsToUpdateusertagforappmobile()},5000)
             }catch (e:Exception){
                 Velnerel.instance.sentry.captureException(e)
                 e.printStackTrace()
             }
             return false
           }

           // Three cases leave the WebView: URLs flagged chrometab=t, URLs flagged
           // webview=t&bantoaextapp=t, and any URL not starting with the shop host under http or
           // https. They open in Chrome as a Custom Tab.
           if((  "$url".contains("chrometab=t") ) ||
              ( "$url".contains("webview=t&bantoaextapp=t") ) ||
           ( !(
               "$url".startsWith("https://$prefix.webshop") ||
                       "$url".startsWith("http://$prefix.webshop")
             ) ))
           {

              var chromeUrl = url!!

              // Product pages open on the www2 host in the tab, as in onCreate.
              if(url.contains("/item/"))
                  chromeUrl = url.replace("https://www", "https://www2")

              val displayMetrics = this@MainWebView.resources.displayMetrics

              try {

                  // The initial height is the screen height plus 20 pixels with
                  // ACTIVITY_HEIGHT_FIXED, so the tab opens at full height and cannot be resized.
                  val customTabsIntent = CustomTabsIntent.Builder(mCustomTabsSession)
                          .setStartAnimations(this@MainWebView,R.anim.slide_in_right,R.anim.slide_out_left)
                          .setExitAnimations(this@MainWebView,android.R.anim.slide_in_left,android.R.anim.slide_out_right)
                          .setUrlBarHidingEnabled(false)
                          .setBookmarksButtonEnabled(false)
                          .setDownloadButtonEnabled(false)
                          .setShowTitle(true)
                          .setInitialActivityHeightPx(displayMetrics.heightPixels+20,CustomTabsIntent.ACTIVITY_HEIGHT_FIXED)
                          .build()

                  mCustomTabUrlToLog = chromeUrl

                  customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("https://www.webshop.${domain}"))
                  // Pinning the Chrome package makes the launch throw when Chrome cannot handle
                  // it. The catch then opens the URL in DealerWebView, whose OK result sends a URL
                  // back through onActivityResult.
                  customTabsIntent.intent.setPackage("com.android.chrome");

                  customTabsIntent.launchUrl(this@MainWebView, Uri.parse(chromeUrl))


              } catch (e: Exception){
                  val intent = Intent(this@MainWebView, DealerWebView::class.java)
                  intent.putExtra("url", chromeUrl)
                  startActivityForResult(intent, START_SECOND_ACTIVITY)
              }

              return true

           } else{
              return false
           }
         }else{
            // Offline, every navigation is blocked. The dialog and its report appear only while
            // the activity is resumed, so background navigations fail silently.
            if(isActive) {
                val builder = AlertDialog.Builder(this@MainWebView)
                builder.setMessage(getString(R.string.noconn))
                    .setPositiveButton("OK") { dialog, id ->
                            // User clicked OK button
                    }
                // Create the AlertDialog object
                builder.create()
                builder.show()

                Velnerel.instance.sentry.captureMessage("no internet connection error")
            }
           return true
         }
      }

        /**
         * Cookies are flushed after each page. When the splash banner is enabled, the splash is
         * not hidden here and stays until the timer started in onCreate hides it.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            cookieManager.flush()
            if(!Velnerel.instance.globalShared.contains("splashscreenbannerenabled")){
                splashScreen!!.visibility = View.GONE
            }
        }

        /**
         * This callback also fires for failing subresources. Each error is logged, and after three
         * seconds, if the device is still offline, the bundled errorapp.html is shown. In the
         * background the reload is deferred to onAppForegrounded.
         */
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            try {
                if(error!=null) {
                    val code = error.errorCode
                    val desc = error.description
                    val url  = request?.url
                    Velnerel.instance.sentry.captureMessage("main webview error  - code: $code - $url","main webview","error - $desc")
                }

                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    if (!VelnerelUtils.isNetworkAvailable()) {
                        if (!inBackground)
                            view?.loadUrl("file:///android_asset/errorapp.html")
                        else
                            webviewErrorReloadForeground = true
                    }

                }, 3000)

            }catch (e:Exception){
                Velnerel.instance.sentry.captureException(e,"main webview","error")
            }



            super.onReceivedError(view, request, error)


        }
    }

    /**
     * Arms the single retry and stores the registration suffix before the sign-in screen opens.
     */
    private fun googleNativeLogin(regParams: String){
        firstGSignInTry=true;
        googleRegParams = regParams;
        performGSignIn()
    }

    /**
     * Does nothing when the client was never built. Its result comes back to onActivityResult
     * under RC_SIGN_IN.
     */
    private fun performGSignIn() {
        try {
            if (mGoogleSignInClient != null) {
                val signInIntent = mGoogleSignInClient!!.signInIntent
                startActivityForResult(signInIntent, RC_SIGN_IN)
            }
        } catch (e: Exception) {
            Velnerel.instance.sentry.captureException(e,"google sign-in","error")
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {

        Thread {
            try {
                val account = completedTask.getResult(ApiException::class.java)
                if (account != null) {
                    val idToken = account.idToken
                    val profileId =  account.id
                    val firstName = account.givenName
                    val lastName = account.familyName
                    val profileImageUrl = account.photoUrl
                    val email = account.email

                    val url =  "https://$prefix.webshop.$domain/" +
                            Velnerel.instance.lang +
                            "/postcustomerlogin?googlelogin=true&codeApp=" + idToken +
                            "&profile_id="+profileId+
                            "&name="+Uri.encode(firstName)+
                            "&last_name="+Uri.encode(lastName)+
                            "&image_url="+profileImageUrl+
                            "&email="+Uri.encode(email)+googleRegParams

                    // WebView must be driven from the UI thread, so the load is posted there.
                    runOnUiThread {
                        Velnerel.instance.openedUrl = url
                        xWalkWebView!!.loadUrl(url) }
                }
            } catch (e: ApiException) {
                // The ApiException status code indicates the detailed failure reason.
                if(firstGSignInTry) {
                    // Start again Sign-in Activity
                    performGSignIn()
                    firstGSignInTry = false
                }
                else
                    Velnerel.instance.sentry.captureException(e,"google sign-in","error - retrying")

            } catch (e: Exception) {
                Velnerel.instance.sentry.captureException(e,"google sign-in","error")

            }
        }.start()
    }

    /**
     * Registers a callback on the shared LoginManager and then starts login with the permission
     * list last received from the server. The result reaches callbackManager through the fallback
     * branch of onActivityResult. On success a Graph request for the user is sent, and its
     * completion loads the login URL with the access token and the suffix. The Graph response
     * fields are not read. Cancel and error do nothing.
     */
    fun fbNativeLogin(additionalParams: String) {
        LoginManager.getInstance().registerCallback(callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {

                        val token = AccessToken.getCurrentAccessToken()

                        val request =
                                GraphRequest.newMeRequest(token) { obj, response ->
                                    try {
                                        val url =  "https://$prefix.webshop.$domain/" +
                                                Velnerel.instance.lang +
                                                "/postcustomerlogin?facebooklogin=true&codeApp=" + token!!.token + additionalParams
                                        Velnerel.instance.openedUrl = url
                                        xWalkWebView!!.loadUrl(url)

                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                        val parameters = Bundle()
                        parameters.putString("fields", "id,name,email,gender,birthday,picture.type(large)")
                        request.parameters = parameters
                        request.executeAsync()


                    }

                    override fun onCancel() {
                    }

                    override fun onError(error: FacebookException) {
                    }
                })

        LoginManager.getInstance().logInWithReadPermissions(this, Velnerel.instance.fbPermission)
    }

   /**
    * Suspends until Firebase returns the messaging token. Any failure is logged and gives null.
    */
   suspend fun retrieveFCMToken():String? {

        return try {
            FirebaseMessaging.getInstance().token.await()
        }
        catch (e: Exception){
            Velnerel.instance.sentry.captureException(e,"updateusertag","response body error")
            e.printStackTrace()
            null
        }
    }

    /**
     * Does all its work on a new thread. It builds a short-lived signed token describing the
     * device, posts it with the login cookie, then applies the language, filter, permission,
     * logging and ad settings from the JSON reply. Ad settings are written to preferences and take
     * effect on the next onCreate.
     */
    private fun sendParamsToUpdateusertagforappmobile(notificationId: String? = null) {
        Thread {
            try {
                // The token is fetched at most once per process and cached on Velnerel.instance;
                // if the fetch gives null, the next call tries again.
                if(Velnerel.instance.FCMToken==null) {
                    Velnerel.instance.FCMToken = runBlocking { fetchFcmToken(this@MainWebView) }
                }

                val cookieLogin: String =  Velnerel.instance.globalShared.getString("cookieLogin","")!!

                try {

                    // The checksum is a hash of the millisecond key times 666 followed by a fixed
                    // suffix. A key of 1000 hashes "666000" plus the suffix. Key and checksum are
                    // also sent as plain form fields.
                    val key = System.currentTimeMillis()
                    val checksumInput = "${key * 666}YOUR_CHECKSUM_SALT"
                    val checksum :String = VelnerelUtils.hashString("MD5", checksumInput)
                    // A new client per call, with 30 second limits and no automatic retry on
                    // connection failure.
                    val okClient = OkHttpClient.Builder()
                            .callTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(false)
                            .build()

                    val formBody: RequestBody

                    val cal: Calendar = Calendar.getInstance();
                    // The signed token expires 60 seconds after it is built.
                    val expDate: Date = Date(cal.getTimeInMillis() + 60000)

                    val notificationEnabled = when (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                                                    true -> 1
                                                    else -> 0
                                                }

                    var jws: String

                    val hwid = VelnerelUtils.getHWID(this)

                    val jwtBuilder = Jwts.builder()
                            .setExpiration(expDate)
                            .setHeaderParam("typ", "JWT")
                            .claim("hwid",hwid)
                            .claim("devicemodel", Build.MODEL)
                            .claim("deviceos", "Android")
                            .claim("deviceosversion", Build.VERSION.RELEASE)
                            .claim("pushenabled", notificationEnabled.toString())

                    // pushtoken is always present, as an empty string when no token could be
                    // fetched. language and notificationid are added only when known.
                    if(Velnerel.instance.FCMToken!=null){
                        jwtBuilder.claim("pushtoken",  Velnerel.instance.FCMToken)
                    }else{
                        jwtBuilder.claim("pushtoken","")
                    }

                    if(Velnerel.instance.lang!=""){
                        jwtBuilder.claim("language",  Velnerel.instance.lang)
                    }

                    if(notificationId!=null) {
                        jwtBuilder.claim("notificationid", notificationId)
                    }

                    // The HS256 key is the UTF-8 bytes of the lowercased checksum, so the
                    // signature changes with every key value.
                    jws = jwtBuilder.signWith(
                            SecretKeySpec(
                                    checksum.lowercase(Locale.ROOT).toByteArray(StandardCharsets.UTF_8),
                                    SignatureAlgorithm.HS256.jcaName)
                            ).compact()

                    formBody = MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("key", key.toString())
                            .addFormDataPart("checksum", checksum)
                            .addFormDataPart("version", "4.1.1")
                            .addFormDataPart("cookieLogin",cookieLogin)
                            .addFormDataPart("deviceData",jws)
                            .build()

                    val request = Request.Builder()
                            .url("https://$prefix.webshop.$domain/updateusertagforappmobile")
                            .post(formBody)
                            .build()

                    // These cookies are set on the shared cookie store for the shop host, so later
                    // WebView requests to that host carry them.
                    cookieManager.setCookie("www.webshop.example", "device_hwid=$hwid")
                    cookieManager.setCookie("www.webshop.example", "device_pushenabled=$notificationEnabled")
                    cookieManager.setCookie("www.webshop.example", "isnativeapp=true")

                    var response: Response?

                    try {

                        // The call is synchronous on this worker thread. An IOException leaves
                        // response null, which ends in the "response not valid" report below.
                        response= okClient.newCall(request).execute();

                    } catch (e: IOException) {
                        Velnerel.instance.sentry.captureException(e,"updateusertag","response parse error")

                        e.printStackTrace()
                        response = null
                    }

                    if (response != null) {
                        val rawResponse = response.body!!.string()
                        var jObject: JSONObject?

                        try {
                          // A body that is not a JSON object leaves jObject null, which skips
                          // every settings step below.
                          jObject = JSONObject(rawResponse)
                        }catch (e: JSONException){
                            Velnerel.instance.sentry.captureException(e,"updateusertag","respnse body error")
                            e.printStackTrace()
                            jObject = null;
                        }

                        // The language counts as supported when it appears in availablelanguages.
                        // When that key is missing, it must be one of it, en, es, fr, de or pl.
                        // For example, "pt" with no list gives false.
                        var langFounded: Boolean = false

                        if(Velnerel.instance.lang!=""){

                            if(jObject!=null) {
                                if (jObject.has("availablelanguages")) {

                                    val array = jObject.getJSONArray("availablelanguages")

                                    val size = array.length()
                                    for (i in 0 until size) {
                                        val value = array.optString(i, "")
                                        if (value == Velnerel.instance.lang) {
                                            langFounded = true
                                            break
                                        }
                                    }
                                } else {

                                    if ( ( Velnerel.instance.lang == "it" ) ||
                                         ( Velnerel.instance.lang == "en" ) ||
                                         ( Velnerel.instance.lang == "es" ) ||
                                         ( Velnerel.instance.lang == "fr" ) ||
                                         ( Velnerel.instance.lang == "de" ) ||
                                         ( Velnerel.instance.lang == "pl" ) ) {
                                        langFounded = true
                                    }
                                }
                            }
                        }

                        if (  (Velnerel.instance.lang != "") && (langFounded) ) {

                            val velnerelDataObj = JSONObject()

                            if(jObject!=null) {
                                velnerelDataObj.put("VelnerelLang", Velnerel.instance.lang)
                                if (jObject.has("pwtags")) {
                                    val pwTags = jObject.getJSONArray("pwtags")
                                    for (i in 0..pwTags.length() - 1) {

                                        // Tag values are converted by their declared type. A list
                                        // value "a$$b$" splits on dollar signs into a, empty, b,
                                        // empty and keeps only a and b; an empty result is not
                                        // added.
                                        when (pwTags.getJSONObject(i).getString("type")) {
                                            "integer" -> velnerelDataObj.put(pwTags.getJSONObject(i).getString("tagname"), pwTags.getJSONObject(i).getInt("value"))
                                            "bool" -> velnerelDataObj.put(pwTags.getJSONObject(i).getString("tagname"), pwTags.getJSONObject(i).getBoolean("value"))
                                            "list" -> {
                                                val listValue = pwTags.getJSONObject(i).getString("value")
                                                val listItems = listValue.split("$").toTypedArray()
                                                val strings = listItems.filterNot {
                                                    it == ""
                                                }

                                                if (strings.size > 0)
                                                    velnerelDataObj.put(pwTags.getJSONObject(i).getString("tagname"), strings)
                                            }
                                            else -> velnerelDataObj.put(pwTags.getJSONObject(i).getString("tagname"), pwTags.getJSONObject(i).getString("value"))
                                        }
                                    }
                                }


                            }

                        }

                        if(jObject!=null) {

                            if (jObject.has("customwebviewfilter")) {
                                // The server's custom WebView filter list replaces the previous
                                // one whenever the key is present.
                                Velnerel.instance.daBloccare = jObject.getJSONArray("customwebviewfilter")
                            }


                            if (jObject.has("fbpermission")) {
                                // The Facebook permission list is rebuilt from scratch, so the
                                // next fbNativeLogin asks for exactly the server's list.
                                Velnerel.instance.fbPermission = ArrayList()

                                var array = jObject.getJSONArray("fbpermission")

                                val size: Int = array.length()
                                for (i in 0 until size) {
                                    val value = array[i].toString()
                                    Velnerel.instance.fbPermission.add(value)
                                }
                            }

                            if(jObject.has("sampleRate")){
                                // has() was checked first, so the 0.1 default applies only to a
                                // non-numeric value. A rate of exactly 0 clears the sample rate
                                // before it is reapplied.
                                val tmp =  jObject.optDouble("sampleRate",0.1)

                                if(tmp==0.0)
                                    Velnerel.instance.sampleRate = null
                                else
                                    Velnerel.instance.sampleRate = tmp

                                Velnerel.instance.sentry.applySampleRate()
                            }

                            if(jObject.has("isInfoLogEnabled")){
                                Velnerel.instance.isInfoLogEnabled=jObject.optBoolean("isInfoLogEnabled", false)
                            }

                            val editor = Velnerel.instance.globalShared.edit()

                            // A true flag stores the setting and, when sent, its ad unit ID; a
                            // false flag removes only the flag, so the stored unit ID stays.
                            // onCreate needs both the flag and a non-empty ID to show the banner.
                            if(jObject.has("splashscreenbannerenabled")){
                                if(jObject.getBoolean("splashscreenbannerenabled")) {
                                    editor.putBoolean("splashscreenbannerenabled", true)
                                    if(jObject.has("android_splash"))
                                        editor.putString("android_splash", jObject.getString("android_splash"))
                                }else
                                    editor.remove("splashscreenbannerenabled")

                            }

                            if(jObject.has("stickybannerenabled")){
                                if(jObject.getBoolean("stickybannerenabled")) {
                                    editor.putBoolean("stickybannerenabled", true)
                                    if(jObject.has("android_sticky"))
                                        editor.putString("android_sticky", jObject.getString("android_sticky"))
                                }else
                                    editor.remove("stickybannerenabled")

                            }

                            if(jObject.has("interstitialonresume")){
                                if(jObject.getBoolean("interstitialonresume"))
                                    editor.putBoolean("interstitialonresume", true)
                                else
                                    editor.remove("interstitialonresume")

                            }

                            // Storing an interstitial ID alone is enough for the next onCreate to
                            // start the consent flow.
                            if(jObject.has("android_interstitial")){
                                editor.putString("android_interstitial", jObject.getString("android_interstitial"))
                            }

                            // commit writes synchronously, which is acceptable on this worker
                            // thread, and makes the new settings visible to the next launch.
                            editor.commit()

                        }

                        // After a notification-status change, the current status is stored under
                        // "notEnabled" and the last recorded URL is reloaded, so the page picks up
                        // the new device_pushenabled cookie.
                        if( VelnerelUtils.notificationsStatusChanged(this) ){
                            val editor = Velnerel.instance.globalShared.edit()
                            editor.putInt("notEnabled",notificationEnabled)
                            editor.commit()

                            runOnUiThread(Runnable {
                                xWalkWebView?.loadUrl(Velnerel.instance.openedUrl)
                            })
                        }
                    }
                    else{
                        Velnerel.instance.sentry.captureMessage("response not valid","updateusertag","call error")
                    }
                } catch (e: Exception) {
                    Velnerel.instance.sentry.captureException(e,"updateusertag","generic error")
                    e.printStackTrace()
                }
            } catch (e: Throwable) {
                throw e
            }
        }.start()
    }

    /**
     * The shop prefix is checked on the raw extra before URL-decoding, so only extras that already
     * contain it literally are decoded and loaded. The decoded URL must still pass the exact host
     * check before the UI thread loads it.
     */
    private val mUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        try {
                val referrerString = intent.getStringExtra("referrer")
                if (referrerString != null && referrerString.contains("https://$prefix.webshop")) {
                    urlToOpen =  URLDecoder.decode(referrerString, "UTF-8")

                    if(urlToOpen.contains("http://www.webshop")){
                        urlToOpen = urlToOpen.replace("http://www.webshop","https://www.webshop")
                    }

                    if (isWebshopUrl(urlToOpen)) {
                        runOnUiThread(Runnable {
                            Velnerel.instance.openedUrl = urlToOpen
                            xWalkWebView!!.loadUrl(urlToOpen)
                        })
                    }

                }
            } catch (e: Exception) {
                Velnerel.instance.sentry.captureException(e,"referral","error")
                e.printStackTrace()
            }
        }
    }

    /**
     * Only replaces the stored intent. The URL selection in onCreate does not run again, so
     * nothing is loaded from the new intent here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

    }

    /**
     * In-app update results are handled first and return early. The file chooser is always
     * answered, with null when cancelled. For every other request code, a null data Intent is
     * ignored, including Facebook results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a user cancel is logged. The update result never reaches the branches below.
        if (requestCode == UPDATE_REQUEST_CODE) {
            when (resultCode) {
                RESULT_CANCELED -> {
                    Velnerel.instance.sentry.captureMessage("update canceled by user","in-app update","canceled");
                }
            }
            return
        }

            if (data != null || requestCode == FILE_CHOOSER) {
                if (requestCode == START_SECOND_ACTIVITY) {
                    if (resultCode == RESULT_OK) {
                        // A URL sent back by DealerWebView with RESULT_OK becomes the page shown
                        // in the main WebView.
                        val returnedUrl = data!!.extras!!["url"] as String?
                        Velnerel.instance.openedUrl = returnedUrl!!
                        xWalkWebView!!.loadUrl(returnedUrl)
                    }
                } else if (requestCode == FILE_CHOOSER) {
                    // A cancelled or failed pick gives null, which the WebView takes as no file
                    // chosen.
                    val result = if (data == null || resultCode != RESULT_OK) null else data.data
                    if (mUploadMessage != null) {
                        mUploadMessage!!.onReceiveValue(result)
                    } else if (afterLollipop != null) {
                        // The chooser callback expects an array, so a single picked URI is wrapped
                        // and null passes through as null.
                        afterLollipop!!.onReceiveValue(result?.let { arrayOf(it) })
                        afterLollipop = null
                    }
                    mUploadMessage = null
                } else if (requestCode == RC_SIGN_IN) {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    handleSignInResult(task)
                } else {
                    // Every remaining request code, including the Facebook login and share codes,
                    // goes to callbackManager.
                    callbackManager.onActivityResult(requestCode, resultCode, data)
                }

            }
    }

    /**
     * Registered as a property so the launcher exists before the activity starts, as the Activity
     * Result API requires. Whatever the user chooses, the device record is sent two seconds later
     * so pushenabled matches.
     */
    private val requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
    ) { isGranted ->

        Handler().postDelayed(
                { sendParamsToUpdateusertagforappmobile() },
                2000 // value in milliseconds
        )
    }


    /**
     * POST_NOTIFICATIONS exists only from API 33, and earlier versions need no runtime request.
     */
    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // FCM SDK (and your app) can post notifications.
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Refreshes consent information and opens the form only when one is available. When no form is
     * available, loadConsentPopup is not called and the banners are not loaded through this path.
     * Errors are only logged.
     */
    fun startUMPManager() {

        val params =
                    ConsentRequestParameters.Builder()
                            .setTagForUnderAgeOfConsent(false)
                            .build()

        consentInformation = UserMessagingPlatform.getConsentInformation(this)

        consentInformation!!.requestConsentInfoUpdate(
                this,
                params,
                {
                    if (consentInformation!!.isConsentFormAvailable) {
                        loadConsentPopup()
                    }
                },
                { requestConsentError ->
                    // Handle the error.

                    Velnerel.instance.sentry.captureMessage("CMP loading error ${requestConsentError.message}","UMP IAB consent","error");
                })
    }

    /**
     * With status REQUIRED the form is shown, and on dismissal this method runs again to re-read
     * the status. With OBTAINED, Mobile Ads is initialised and muted and both banners are
     * requested. Any other status leaves the banners unloaded.
     */
    fun loadConsentPopup() {
        UserMessagingPlatform.loadConsentForm(
                this,
                {
                    consentForm = it

                    when (consentInformation!!.consentStatus) {
                        ConsentInformation.ConsentStatus.REQUIRED -> consentForm!!.show(
                            this
                        ) {
                            loadConsentPopup()
                        }
                        ConsentInformation.ConsentStatus.OBTAINED -> {

                            MobileAds.initialize(this) {}

                            MobileAds.setAppMuted(true);

                            footerAd?.loadAd(AdRequest.Builder().build())
                            splashAd?.loadAd(AdRequest.Builder().build())
                        }
                    } },
                { formError -> Velnerel.instance.sentry.captureMessage("IAB consent popup error ${formError.message}","UMP IAB consent","error") }
        )
    }

    /**
     * Runs on the main thread, and only while the activity is started, because of the EventBus
     * registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {

        if(event.message=="openInterstitial") {
            launchInterstitial()
        }

    }

    /**
     * Each call starts a new load and shows the ad as soon as it arrives. The reference is cleared
     * once it is on screen, and a load failure is only logged.
     */
    fun launchInterstitial(){

        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this,Velnerel.instance.INTERSTITIAL_AD_UNIT_ID, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {

                mInterstitialAd = null

                Velnerel.instance.sentry.captureMessage(adError.message)
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mInterstitialAd = interstitialAd
                mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback(){
                    override fun onAdShowedFullScreenContent() {
                        mInterstitialAd = null
                    }
                }
                mInterstitialAd?.show(this@MainWebView)
            }
        })

    }

    /**
     * Back steps through the WebView history first and closes the activity once there is nowhere
     * left to go, or when no WebView was created.
     */
    override fun onBackPressed() {

        if(xWalkWebView!=null){
            if(xWalkWebView!!.canGoBack()){
                xWalkWebView!!.goBack()
            }else
                finish()
        }else
            finish()

    }

}
