/*
 * Hosts a web calendar page inside an X5 WebView and bridges it to native features: location,
 * motion sensors, system calendar edits, image sharing and app updates. Nothing starts until the
 * user accepts the policy dialog, which leads to doAfterAgreePolicy: it reads launch parameters,
 * configures the WebView, fetches remote config on a worker thread, subscribes to app events and
 * prepares the sensor manager. The page calls native code through the "gmaphost" JavaScript
 * interface. Results go back by evaluating callbackFromNative(action, callbackIndex, payload) on
 * the UI thread. The lifecycle methods register and unregister the sensors, and onDestroy stops
 * the location client.
 */
package com.wellavia.wnl

import android.app.Activity
import android.app.Application
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.google.gson.Gson
import com.wellavia.common.policy.UserAgreeView
import com.wellavia.wnl.event.EventManager
import com.wellavia.wnl.event.Events
import com.wellavia.wnl.event.MySensorEventListener
import com.wellavia.wnl.event.Observer
import com.wellavia.wnl.net.BaiduLocationInfo
import com.wellavia.wnl.utils.AndroidBug5497Workaround
import com.wellavia.wnl.utils.DeviceId
import com.wellavia.wnl.utils.GPSUtils
import com.wellavia.wnl.utils.JsInterface
import com.wellavia.wnl.utils.NetworkUtil
import com.wellavia.wnl.utils.PreferenceHelper
import com.wellavia.wnl.utils.PreferenceHelper.agreePolicy
import com.wellavia.wnl.utils.SystemUtil
import com.wellavia.wnl.utils.UpdateTip
import com.wellavia.wnl.utils.Utils
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.zackratos.ultimatebarx.ultimatebarx.statusBarOnly

import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.Calendar
import java.util.Random
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.alert
import org.json.JSONObject

/**
 * Receives the x/y/z sensor callbacks through SensorEventCallback and PAY_SUCCESS through
 * Observer. Most public methods here are entry points for the JavaScript bridge, the event bus or
 * the permission callbacks.
 */
class MainActivity : AppCompatActivity(), MySensorEventListener.SensorEventCallback, Observer {
    
    val TAG = "GBMainAct"
    /**
     * Set when the page asks for sensor data, so that onResume re-registers the listeners after a
     * pause.
     */
    var isOpenSensorEvent = false
    /**
     * x, y and z keep only the whole-number part of the last reading. An update reaches the page
     * only when that whole number changes.
     */
    var x: Int = 0
    var y: Int = 0
    var z: Int = 0
    var zOrientation: Int = 0
    var calendarCbIndex:Int = 0
    lateinit var mSensorManager: SensorManager
    private lateinit var mSensorListener: MySensorEventListener
    var mGpsUtils: GPSUtils? = null
    private var baiduLocationInfo:BaiduLocationInfo? = null
    private var locationClient: LocationClient? = null
    internal var isToOpenLocationService = false
    lateinit var mWebView: WebView
    lateinit var mCtx: Context
    /**
     * Set by onPageLoaded and never cleared here, so the 15-second fallback timer only acts on the
     * first load.
     */
    private var isLoadSuccess = false
    /**
     * Counts taps on the offline retry button; nonetrefresh clears the cache when the count
     * reaches exactly 3.
     */
    var refreshTime: Int = 0
    /**
     * True when the page was opened from a push. The next Back press then returns to defaultUrl
     * instead of going back in history.
     */
    private var isBackMainPage = false
    private var localTestUrl = "http://192.168.3.30:8080/"
    var urlParams = ""
    var defaultUrl = "https://calendar.example/#/"
    internal var url = "https://calendar.example/#/"
    internal var isLocalTest = false
    /**
     * The exact URL last handed to loadUrl. onReceivedError compares against it to tell a
     * main-page failure from a sub-resource failure.
     */
    var realLoadUrl = ""
    private var latLng:Pair<String, String>? = null
    var onPauseTimestamp: Long = 0
    private var latLngDouble: Pair<Double, Double>? = null
    lateinit var optLay: RelativeLayout
    private val urlString =
            "https://config.example/wnl.json"


   /**
    * A location request from the page that is still waiting, stored as (callbackIndex, source). A
    * first value of -1 means none is waiting. Only one is kept, so a new request replaces an older
    * one.
    */
   var jsCallbackInfo = Pair(-1, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mCtx = this

        // Applies the status-bar configuration from StatusBarOnlyConfigAction.
        statusBarOnly(StatusBarOnlyConfigAction)

        AndroidBug5497Workaround(this)

        mWebView = findViewById(R.id.webview)
        findViewById<TextView>(R.id.appname).text = getString(R.string.app_name)
        optLay = findViewById(R.id.opts)
        findViewById<TextView>(R.id.versionName).text = "V1.1.6"
        findViewById<TextView>(R.id.copyright).text = "copyright ©2018-${Calendar.getInstance().weekYear}"
        // A user who has already agreed starts straight away. Otherwise the agreement view blocks
        // the app until the user makes a choice.
        if (PreferenceHelper.instance().agreePolicy) {
            doAfterAgreePolicy()
        } else {
            val view = findViewById<UserAgreeView>(R.id.view_agree_protocal)
            view.visibility = View.VISIBLE
            // When the user accepts, the SDKs are initialised before the flag is saved and the
            // page starts. When the user declines, the activity is closed.
            view.onBtnClick = {
                if (it) {
                    initSdks()
                    PreferenceHelper.instance().agreePolicy = true
                    doAfterAgreePolicy()
                    view.visibility = View.GONE
                } else {
                    finish()
                }
            }
            view.setPolicyUrl("https://calendar.example/privacy/wnl_user.html",
                    "https://calendar.example/privacy/wnl_privacy_116.html",
                    "1、我们会基于您的授权，获取读写手机系统日历的权限，用于创建宜忌日程提醒和同步您的日程信息到系统日历。\n" +
                            "2、当您使用应用内天气提示功能时，我们会收集您的GPS位置信息进行天气查询。\n" +
                            "3、当您使用本应用时，我们会收集您的设备型号、屏幕分辨率信息对应用的进行产品优化改进及异常问题分析解决。\n" +
                            "4、为提供更好的使用体验，应用内集成了第三方SDK(腾讯TBS浏览服务SDK、百度定位SDK)，这些SDK需要读取您的设备信息(包括您的设备型号、硬件序列号、MAC地址、操作系统版本、唯一设备识别码（Android ID、IDFA、IDFV），以保证功能正常运行及产品优化，具体请参考隐私协议中的3.1.1部分内容。 \n" +
                            "5、未经您的同意，我们不会将您的个人信息共享给第三方。\n"){SystemUtil.openUrl(this, it ?: "")}
        }
    }


    //处理传入的url参数及推送参数
    override fun onNewIntent(intent: Intent?) {
        // setIntent must come before initUrlParams, which reads getIntent(). urlParams is cleared
        // first so that parameters from an older intent are not reused. The page is reloaded only
        // when the new intent brought its own parameters.
        super.onNewIntent(intent)
        setIntent(intent)
        urlParams = ""
        initUrlParams()
        if (urlParams.isNotEmpty()) {
            loadUrl(url)
        }
    }

    private fun initSdks() {
        // Gives the browsing SDK a serial made of the current milliseconds followed by a random
        // int. It is not derived from the device.
        QbSdk.setUserID(this, Bundle().apply {
            putString("serial", "${System.currentTimeMillis()}${Random().nextInt()}")
        })
        QbSdk.setDownloadWithoutWifi(true)
        val cb = object : QbSdk.PreInitCallback {
            override fun onViewInitFinished(b: Boolean) {
                Log.d(TAG, "MAPTBSDEBUG onViewInitFinished=${b}")
            }

            override fun onCoreInitFinished() {
                Log.d(TAG, "MAPTBSDEBUG onCoreInitFinished")
            }
        }
        QbSdk.initX5Environment(applicationContext, cb)
        // From Android P on, each process that uses WebView needs its own data directory, so the
        // process name is used as the suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = Application.getProcessName()
            WebView.setDataDirectorySuffix(processName)
        }

        Log.i("gmap", "Application onCreate")
    }

    /**
     * Order matters: urlParams must be filled before the WebView and data setup, because the first
     * page URL is built from them. initSensorEvent initialises the lateinit sensor fields that
     * onResume and onPause use.
     */
    private fun doAfterAgreePolicy() {
        initUrlParams()
        initWebView()
        initData()
        EventManager.register(this)
        initSensorEvent()
    }

    override fun onResume() {
        super.onResume()
        // Before the policy is accepted, mSensorManager has not been initialised, and touching it
        // would throw.
        if (!PreferenceHelper.instance().agreePolicy) return
        if (isOpenSensorEvent) {
            registerSensorListener()
        }
    }

    private fun initUrlParams() {
        val intent = getIntent()
        intent?.apply {
            // A push intent carries a URL-encoded string in EXTRA_DATA, which is decoded here. A
            // VIEW intent gives its raw query string. Either one becomes the parameter part of the
            // next page load.
            if (getStringExtra(EXTRA_TYPE) == EXTRA_DATA_PUSH) {
                urlParams = URLDecoder.decode(getStringExtra(EXTRA_DATA) ?: "")
                isBackMainPage = true
            } else if (Intent.ACTION_VIEW == action) {
                val uri = getData()
                if (uri != null && !TextUtils.isEmpty(uri.query)) {
                    urlParams = uri.query
                    Log.i(TAG, "urlparams=${urlParams}")
                }
            }
        }
    }

    private fun initWebView() {
        // The scrollbar and display-cutout calls are made only when the X5 extension is present,
        // which the non-null settingsExtension shows.
        if (mWebView.settingsExtension != null) {
            mWebView.x5WebViewExtension.isHorizontalScrollBarEnabled = false//水平不显示小方块
            mWebView.x5WebViewExtension.isVerticalScrollBarEnabled = false //垂直不显示小方块
            mWebView.settingsExtension?.setDisplayCutoutEnable(true)
        }
        // Several settings are assigned twice in this block, and the later value is the one that
        // takes effect. Multiple-window support therefore ends up false.
        mWebView?.settings?.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            builtInZoomControls = true
            useWideViewPort = true
            setSupportMultipleWindows(true)
            setAppCacheEnabled(true)
            domStorageEnabled = true
            setGeolocationEnabled(true)
            setAppCacheMaxSize(java.lang.Long.MAX_VALUE)
            pluginState = WebSettings.PluginState.ON_DEMAND
            allowFileAccess = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            builtInZoomControls = true
            useWideViewPort = true
            setSupportMultipleWindows(false)
            setAppCacheEnabled(true)
            domStorageEnabled = true
            javaScriptEnabled = true
            setGeolocationEnabled(true)
            setTextZoom(100)
            setAppCacheMaxSize(java.lang.Long.MAX_VALUE)
            setAppCachePath(getDir("appcache", 0).getPath())
            databasePath = getDir("databases", 0).getPath()
            setGeolocationDatabasePath(getDir("geolocation", 0).getPath())
            setSupportZoom(false)

            val jsInterface = JsInterface(this@MainActivity)
            // Page scripts reach JsInterface as the global object "gmaphost". This is the only
            // channel from the page to the native methods below.
            mWebView?.addJavascriptInterface(jsInterface, "gmaphost")
            setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW)
        }
        mWebView.webChromeClient = InitWebViewChromeClient()
        // Only onReceivedError changes behaviour. The other overrides log or defer to the default
        // handling.
        mWebView?.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // The retry layout is shown only when the failing URL contains realLoadUrl. For
                // example, a failed image on the page leaves the page visible.
                if (failingUrl?.contains(realLoadUrl) == true) {
                    optLay.visibility = View.VISIBLE
                }
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)

            }

            override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
                return super.shouldOverrideKeyEvent(view, event)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.i("GBACT1", url ?: "")
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.i("GBACT1", "pagestart " + url)
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.i("GBACT1", "pagefinished " + url)
                super.onPageFinished(view, url)
            }
        }
    }

    internal fun loadUrl(url: String, isInit:Boolean = false) {

        // An absolute https parameter is kept only when its host matches the page being loaded or
        // defaultUrl. Any other host is dropped, and the default URL rules apply.
        val params = if (urlParams.startsWith("https://") && !isAppPageUrl(urlParams, url)) "" else urlParams
        realLoadUrl = if (params.startsWith("https://")) {
            params
        } else {
            if (url.contains("?")) {
                if (TextUtils.isEmpty(params)) {
                    if (!isInit) {
                        url + "&t=" + System.currentTimeMillis()
                    } else "${url}"
                } else url + params
            } else {
                if (TextUtils.isEmpty(params)) {
                    url + "?t=" + System.currentTimeMillis()
                } else "$url?$params"
            }
        }
        // The value is copied before posting, so a later call that changes realLoadUrl does not
        // alter the URL this post loads.
        val u = realLoadUrl
        mWebView?.post {
            mWebView.loadUrl(u)
        }
    }

    /**
     * Compares hosts without regard to case. A target with no parsable host is never treated as an
     * app page.
     */
    private fun isAppPageUrl(target: String, base: String): Boolean {
        val host = Uri.parse(target).host ?: return false
        return host.equals(Uri.parse(base).host, ignoreCase = true) ||
                host.equals(Uri.parse(defaultUrl).host, ignoreCase = true)
    }

    /**
     * Retry-button handler. Taps 1 and 2 only refetch. Tap 3 also clears the WebView cache. Tap 4
     * and later only refetch again, since the counter has passed 3.
     */
    fun nonetrefresh(v: View) {
        if (++refreshTime == 3) {
            runOnUiThread { QbSdk.clearAllWebViewCache(mCtx, true); }
        }
        initData()
    }


    private fun initData() {
        // Offline shows the retry layout at once. Online, the config fetch and the version check
        // run one after the other on a single worker thread.
        if (!NetworkUtil.checkedNetWork(mCtx)) {
            optLay.visibility = View.VISIBLE
        } else {
            optLay.visibility = View.GONE
            Thread {
                getIndexUrl(InitDataConfCallback(this))
                // The version check goes to the API domain that the config just set.
                UpdateTip.fetchAppVersion(InitDataUpdateCallback(this))
            }.start()
        }
    }

    /**
     * Blocks the calling thread, so it must not run on the UI thread. The callback always runs
     * exactly once, with the response body, or with "" if any step throws. The timestamp query
     * keeps caches from serving an old copy.
     */
    private fun getIndexUrl(callback: (String) -> Unit) {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(urlString + "?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection
            conn?.connect()
            conn?.inputStream?.use {
                var json = it.bufferedReader().readText()
                Log.i(TAG, json)
                callback(json)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback("")
        } finally {
            conn?.disconnect()
        }
        Log.i(TAG, "")
    }

    /**
     * After 15 seconds, if onPageLoaded has not been called, hides the splash and offers the retry
     * layout. The timer cancels itself so its thread ends after the single run.
     */
    internal fun startLoadTimerToShowNetTip() {
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                if (!isLoadSuccess) {
                    runOnUiThread {
                        findViewById<RelativeLayout>(R.id.splash).visibility = View.GONE
                        optLay.visibility = View.VISIBLE
                    }
                }
            }
        }, 15000)
    }

    /**
     * Called when the page reports that it has finished loading. This stops the fallback timer
     * from showing the offline layout later.
     */
    fun onPageLoaded() {
        isLoadSuccess = true
        runOnUiThread {
            findViewById<RelativeLayout>(R.id.splash).visibility = View.GONE
            optLay.visibility = View.GONE
        }
    }


    /**
     * Shows the update dialog only when "v" is greater than the installed version and "d" is
     * non-empty. For example, v=5 with installed 4 and a non-empty "d" shows the dialog, while v=4
     * shows nothing. "force" is true for any non-zero value. The dialog is posted to the UI
     * thread, so this method may run on any thread.
     */
    fun checkVersion(obj: JSONObject) {
        val v = obj.optInt("v", 0)
        if (v > DeviceId.getAppver(mCtx)) {
            val d = obj.optString("d", "")//下载地址
            val md5 = obj.optString("md5", "")
            val msg = obj.optString("msg", null)
            val size = obj.optInt("size", 0)
            val force = if (obj.optInt("force", 0) == 0) false else true
            if (!TextUtils.isEmpty(d))
                runOnUiThread { UpdateTip(d, md5, size, v, msg, force).show(supportFragmentManager, "updatetip") }
        }
    }

    /**
     * Creates the GPS helper lazily and only once, on the UI thread. The cast holds because mCtx
     * is this activity.
     */
    fun initGpsUtil() {
        runOnUiThread {
            if (mGpsUtils == null) {
                mGpsUtils = GPSUtils(mCtx as Activity)
            }
        }
    }

    /**
     * If the page has left a base64 image to share, it is decoded on a worker thread, inserted
     * into the media store, and offered through a share chooser. The pending string is cleared
     * afterwards, even if decoding or insertion failed.
     */
    fun checkSdPermission() {
        if (!TextUtils.isEmpty(JsInterface.currShareBase64Str)) {
            Thread {
                Log.i(TAG, "thread start")
                val bmp = Utils.base64ToBitmap(JsInterface.currShareBase64Str)
                Log.i(TAG, "${bmp}")
                if (bmp != null) {
                    val img = MediaStore.Images.Media.insertImage(contentResolver, bmp, null, null)
                    if (img != null) {
                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(img))
                        shareIntent.setType("image/*")
                        Log.i(TAG, "${Uri.parse(img)}")
                        startActivity(Intent.createChooser(shareIntent, "分享到"))
                    }
                }
                JsInterface.currShareBase64Str = ""
            }.start()
        }
    }

    /**
     * Back order: first return from a push page to defaultUrl; then WebView history; then
     * double-press handling. Example: a press at time t shows the toast. A second press at t+1200
     * ms sends the user to the home screen without finishing the activity. A second press at
     * t+2000 ms restarts the 1500 ms window.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isBackMainPage) {
                isBackMainPage = false
                urlParams = ""
                loadUrl(defaultUrl)
                // History is cleared a second after reloading the default page, so Back cannot
                // return to the push page.
                mWebView.postDelayed({
                    mWebView.clearHistory()
                }, 1000)
                return true
            }
            if (mWebView.canGoBack()) {
                mWebView?.goBack()
                return true
            } else {
                if (firstTime != -1L && System.currentTimeMillis() - firstTime <= 1500L) {
                    val home = Intent()
                    home.setAction(Intent.ACTION_MAIN)
                    home.addCategory(Intent.CATEGORY_HOME)
                    startActivity(home)
                    return true
                } else {
                    firstTime = System.currentTimeMillis()
                    Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()
                    return false
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * -1 means Back has not been pressed yet, so the first press never counts as a double press.
     */
    var firstTime = -1L

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the code and the results to the two-argument onRequestPermissionsResult. That
        // is a different function from this override.
        onRequestPermissionsResult(requestCode,grantResults)
    }

    private fun tipNoGpsPermission() {

    }

    /**
     * After PAY_SUCCESS, the user is asked to confirm payment. Confirming reloads the page so it
     * can show the new membership state.
     */
    override fun onEvent(event: Int, vararg args: Any?) {
        when (event) {
            Events.PAY_SUCCESS -> alert(message = "检测到购买会员操作，请确认是否支付成功?", title = "提示") {
                positiveButton("已支付成功") { mWebView.reload() }
                negativeButton("未支付") { it.dismiss() }
            }.show()
        }
    }

    /**
     * The only event this observer subscribes to with EventManager.
     */
    override fun listEvents(): IntArray {
        return intArrayOf(Events.PAY_SUCCESS)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventManager.unregister(this)
        locationClient?.stop()
    }


    /**
     * Draws the WebView into a bitmap and saves it as a JPEG at quality 80 in the external cache
     * directory. Heights above 3000 are cut to 2800: 3500 becomes 2800, and 2900 stays 2900. Any
     * exception is ignored.
     */
    fun capture(){
        try {
            val width = mWebView.measuredWidth
            val measuredHeight = mWebView.measuredHeight
            val height = if(measuredHeight>3000) 2800 else measuredHeight
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            mWebView.draw(canvas)
            canvas.save()
            val dir = mCtx.externalCacheDir?.absolutePath+"/webview_jietu.jpg"
            val image = FileOutputStream(dir)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, image)
            bitmap.recycle()
            image.close()
        }catch (e:Exception){

        }
    }

    /**
     * Answers at once if a location is already known. Otherwise the request is stored, and the
     * location listener answers it when the first valid fix arrives. Note the pair order
     * (callbackIndex, source).
     */
    fun callbackLocationIfNeeded(callbackIndex:Int,source:Int){
        if(baiduLocationInfo!=null)
            setLocationToJs(source,callbackIndex)
        else{
            jsCallbackInfo = Pair(callbackIndex,source)
        }
    }

    /**
     * Serialises the location with Gson and passes it inside single quotes as the third argument
     * of callbackFromNative.
     */
    private fun setLocationToJs(source: Int, callbackIndex: Int) {
        if(mWebView !=null && baiduLocationInfo!=null){
            val gson = Gson()
            val json = gson.toJson(baiduLocationInfo)
            mWebView.post {
                mWebView.loadUrl("javascript:callbackFromNative($source,${callbackIndex},'${json}')")
            }
        }
    }

    /**
     * If location services are off, this only shows a dialog and returns. Once a client exists,
     * later calls do nothing, so the listener and the options are set up only once.
     */
    fun initLocationOption(){
        if(!SystemUtil.isLocServiceEnable(mCtx)){
            alert(message = "您的定位服务未开启，无法使用天气定位等功能,如需使用请点击‘去开启’按钮！", title = "提示") {
                positiveButton("去开启", LocationSettingsClickListener(this@MainActivity))
                negativeButton(android.R.string.cancel, LocationCancelClickListener)
            }.show()
            return
        }
        if (locationClient != null) {
            return
        }
        locationClient = LocationClient(applicationContext)
        //声明LocationClient类实例并配置定位参数
        val option = LocationClientOption()
        //通过LocationClientOption设置LocationClient相关参数
        //注册监听函数
        locationClient?.registerLocationListener(object : BDAbstractLocationListener() {
            // Uses only GPS or network fixes. Each fix replaces baiduLocationInfo with coordinates
            // converted by transformGCJ2WGS and the reverse-geocoded address fields.
            override fun onReceiveLocation(location: BDLocation) {
                val errorCode: Int = location.getLocType()
                if (BDLocation.TypeGpsLocation == errorCode || BDLocation.TypeNetWorkLocation == errorCode) {//定位正常时才拿到定位数据
                    val addr: String? = location.getAddrStr()
                    val country: String? = location.getCountry()
                    val province: String? = location.getProvince()
                    val city: String? = location.getCity()
                    val district: String? = location.getDistrict()
                    val street: String? = location.getStreet()
                    val adcode: String? = location.getAdCode()
                    val town: String? = location.getTown()
                    Log.d(TAG, "addr=$addr, country=$country, province=$province, city=$city, district=$district, street=$street, adcode=$adcode, town=$town")
                    val accuracy: Float = location.getRadius() //误差半径, 非必选
                    val describe: String? = location.getLocationDescribe()
                    val latitude = location.getLatitude()
                    location.getLocationDescribe()
                    val longitude = location.getLongitude()
                    latLngDouble = SystemUtil.transformGCJ2WGS(latitude, longitude)
                    latLng = SystemUtil.convertLatLngToString(latitude) to
                            SystemUtil.convertLatLngToString(longitude)
                    baiduLocationInfo = BaiduLocationInfo(latLngDouble?.first,latLngDouble?.second
                            ,location.getAddrStr(),
                            location.getCountry(),
                            location.getProvince(),
                            location.getCity(),
                            location.getDistrict(),
                            location.getStreet(),
                            location.getAdCode(),
                            location.getTown()
                            )
                    // Answers a waiting page request once and marks it done with -1 before
                    // sending, so later fixes do not send it again.
                    if(jsCallbackInfo.first>=0){
                        if(latLngDouble?.first!=null && latLngDouble?.second !=null){
                            val index = jsCallbackInfo.first
                            val action = jsCallbackInfo.second
                            jsCallbackInfo = -1 to action
                            setLocationToJs(action,index)
                        }
                    }

                    Log.i(TAG, "${latitude} ${longitude} ${accuracy} ${errorCode} ${describe}")
                }
            }
        })

        // Uses high-accuracy mode when a network is available. Offline, it uses device sensors
        // only.
        if(NetworkUtil.checkedNetWork(mCtx)){
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy)
        }else
            option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors)


        //可选，设置定位模式，默认高精度
//LocationMode.Hight_Accuracy：高精度；
// LocationMode. Battery_Saving：低功耗；
// LocationMode. Device_Sensors：仅使用设备；
        option.setCoorType("gcj02")
        //可选，设置返回经纬度坐标类型，默认gcj02
//gcj02：国测局坐标；
//bd09ll：百度经纬度坐标；
//bd09：百度墨卡托坐标；
//海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标
        option.setScanSpan(1000)
        //可选，设置发起定位请求的间隔，int类型，单位ms
//如果设置为0，则代表单次定位，即仅定位一次，默认为0
//如果设置非0，需设置1000ms以上才有效
        option.setIsNeedAddress(true)
        //可选，设置是否需要地址信息
        option.setNeedNewVersionRgc(true)
        // Later calls override earlier ones: location describe ends up on, and the second
        // setOpenAutoNotifyMode call, with a 3000 ms interval, is the one in force.
        option.setIsNeedLocationDescribe(false)
        //可选，设置是否需要地址描述
        option.setNeedDeviceDirect(false)
        option.setLocationNotify(true)
        //可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false
        option.setIgnoreKillProcess(true)
        option.setIsNeedLocationDescribe(true)
        //可选，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到
        option.setIsNeedLocationPoiList(false)
        //可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList中得到
        option.SetIgnoreCacheException(true)
        option.setOpenGps(true)
        //可选，设置是否使用gps
        option.setIsNeedAltitude(false)
        //可选，设置是否需要海拔高度信息，默认不需要，除基础定位版本都可用
        option.setOpenAutoNotifyMode()
        //可选，设置开启低功耗自动定位模式，此模式下不支持设置定位时间间隔
        option.setOpenAutoNotifyMode(3000, 1, 1)
        //可选，设置开启自动定位模式（3000毫秒请求间隔，1米位置变化）

//设置locationClientOption
        locationClient?.setLocOption(option)
//开始定位
        locationClient?.start()

    }

    fun onGpsDenied() {
        Toast.makeText(this, "暂无精确定位权限", Toast.LENGTH_SHORT).show()
    }

    fun onGpsNeverAskAgain() {
        alert(message = "您未开启定位权限,将无法使用天气定位等功能！如果需要使用该功能请点击下方 '去开启' 按钮！", title = "提示") {
            positiveButton("去开启", GpsNeverAskAgainSettingsListener(this@MainActivity))
            negativeButton(android.R.string.cancel, GpsNeverAskAgainCancelListener)
        }.show()
    }

    fun onGpsShowRationale() {
        alert(message = "未开启定位权限，无法使用天气定位等功能！如需要使用，请点击‘再次申请’", title = "提示") {
            positiveButton("再次申请", GpsRationaleConfirmListener(this@MainActivity))
            negativeButton("暂不开启", GpsRationaleCancelListener)
        }.show()
    }

    /**
     * Records the pause time and always stops the sensors. onResume restarts them only if the page
     * had asked for them.
     */
    override fun onPause() {
        super.onPause()
        if (!PreferenceHelper.instance().agreePolicy) return
        onPauseTimestamp = System.currentTimeMillis()
        unRegisterSensorListener()
    }

    /**
     * Called when the page wants motion data. The flag keeps the listeners coming back after each
     * resume.
     */
    fun openSensorEvent() {
        isOpenSensorEvent = true
        registerSensorListener()
    }

    fun stopSensorEvent() {
        if (isOpenSensorEvent) {
            isOpenSensorEvent = false
            unRegisterSensorListener()
        }
    }

    private fun initSensorEvent() {
        mSensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        mSensorListener = MySensorEventListener(this)
    }

    fun unRegisterSensorListener() {
        mSensorManager.unregisterListener(mSensorListener)
    }

    /**
     * Registers one listener for four sensor types at UI rate. The same MySensorEventListener
     * receives all of them and reports through the on*Change callbacks.
     */
    fun registerSensorListener() {
        val accelerometer: Sensor? = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val magneticField: Sensor? = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        val orientation: Sensor? = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        val rotationVector: Sensor? = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        mSensorManager.registerListener(
            mSensorListener,
            accelerometer,
            SensorManager.SENSOR_DELAY_UI
        )

        mSensorManager.registerListener(
            mSensorListener,
            magneticField,
            SensorManager.SENSOR_DELAY_UI
        )

        mSensorManager.registerListener(
            mSensorListener,
            orientation,
            SensorManager.SENSOR_DELAY_UI
        )

        mSensorManager.registerListener(
            mSensorListener,
            rotationVector,
            SensorManager.SENSOR_DELAY_UI
        )
    }

    /**
     * Converting to Int drops the fraction toward zero. Readings 12.3 and then 12.9 cause one
     * notify, and 13.1 causes the next. -0.5 counts as 0.
     */
    override fun onZmfChange(zmf: Float) {
        if (z != zmf.toInt()) {
            z = zmf.toInt()
            Log.d(TAG, "MAPSENSOREVENT onZmfChange=${z}")
            notifySensorToWebPage()
        }
    }

    override fun onXmfChange(xmf: Float) {
        if (x != xmf.toInt()) {
            x = xmf.toInt()
            Log.d(TAG, "MAPSENSOREVENT onXmfChange=${x}")
            notifySensorToWebPage()
        }
    }

    override fun onYmfChange(ymf: Float) {
        if (y != ymf.toInt()) {
            y = ymf.toInt()
            Log.d(TAG, "MAPSENSOREVENT onYmfChange=${y}")
            notifySensorToWebPage()
        }
    }

    /**
     * The orientation is stored and logged but not sent to the page.
     */
    override fun onZOrientationChange(h: Float) {
        if (zOrientation != h.toInt()) {
            zOrientation = h.toInt()
            Log.d(TAG, "MAPSENSOREVENT onZOrientationChange=${zOrientation}")
        }
    }


    /**
     * Sends action 3 with callback index -1 and a quoted "x,y,z" string, for example '3,-1,9'.
     */
    private fun notifySensorToWebPage() {
        mWebView.post {
            mWebView.loadUrl("javascript:callbackFromNative(3,-1,'$x,$y,$z')")
        }
    }

    /**
     * Copies a fixed contact id to the clipboard, then tells the user it is ready to paste.
     */
    fun copyWechat(v: View){
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val mClipData = ClipData.newPlainText("lsbz", "service_demo");
        // 将ClipData内容放到系统剪贴板里。
        cm.setPrimaryClip(mClipData)
        val dialog = AlertDialog.Builder(mCtx)
        dialog.setTitle("提示")
                .setMessage("已复制客服微信，请打开微信添加联系人！")
                .setPositiveButton("确认") {
                    dialog, which -> dialog?.dismiss()
                }
                .setNegativeButton("取消") {
                    dialog, which -> dialog?.dismiss()
                }
        dialog.show()
    }

    /**
     * resp is inserted without quotes, so callers must pass a valid JavaScript expression, such as
     * a JSON object literal.
     */
    fun notifyGyRetToWebPage(action: Int,cbIndex: Int, resp:String) {
        mWebView.post {
            mWebView.loadUrl("javascript:callbackFromNative($action,$cbIndex,$resp)")
        }
    }

    fun optCalendar(action: Int, cbIndex: Int,opt: String,calendarEventJson: String) {
        dealEvent(action, cbIndex, opt, calendarEventJson)
    }

    fun onCalendarDenied() {
        Toast.makeText(this, "暂无日历权限权限", Toast.LENGTH_SHORT).show()
    }

    fun onCalendarNeverAskAgain() {
        alert(message = "您未开启日历读写权限,将无法使用该功能！如果需要使用该功能请点击下方 '去开启' 按钮！", title = "提示") {
            positiveButton("去开启", CalendarPermissionSettingsListener(this@MainActivity))
            negativeButton(android.R.string.cancel, CalendarCancelClickListener)
        }.show()
    }

    fun onCalendarShowRationale() {
        alert(message = "未授予日历权限，无法使用日历功能！如需要使用，请点击‘再次申请’", title = "提示") {
            positiveButton("再次申请", CalendarRationaleConfirmListener(this@MainActivity))
            negativeButton("暂不开启", CalendarRationaleCancelListener)
        }.show()
    }

    /**
     * calendarEventStr holds the last calendar event JSON passed to dealEvent.
     */
    var calendarAction = -1
    var calendarOpt = ""
    var calendarEventStr = ""

    private fun dealEvent(action: Int,cbIndex: Int, opt: String,calendarEventJson: String) {
        // GlobalScope.launch runs the calendar task on the default background dispatcher, away
        // from the UI thread. The task is given this activity so it can report back.
        GlobalScope.launch {
            calendarEventStr = calendarEventJson
            DealEventTask(calendarEventJson, opt, this@MainActivity, action, cbIndex).run()
        }
    }

    /**
     * Like notifyGyRetToWebPage, resp must already be a valid JavaScript expression.
     */
    fun notifyCalendarRetToWebPage(action: Int,cbIndex: Int,resp:String){
        mWebView.post {
            mWebView.loadUrl("javascript:callbackFromNative($action,$cbIndex,$resp)")
        }
    }

    /**
     * Intent extra keys: EXTRA_TYPE equal to EXTRA_DATA_PUSH marks a push launch, and EXTRA_DATA
     * holds its URL-encoded parameters.
     */
    companion object {
        const val EXTRA_TYPE = "EXTRA_TYPE"
        const val EXTRA_DATA = "EXTRA_DATA"
        const val EXTRA_DATA_PUSH = "PUSH"
    }
}
