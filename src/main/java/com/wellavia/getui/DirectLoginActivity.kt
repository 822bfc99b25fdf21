/*
 * Runs a one-click phone-number login screen on top of the GYManager SDK, then sends the token it
 * returns to the server to log in or to bind a phone. Callers first run initGySdk and preLogin
 * from the companion, then call start with branding, identifiers and a login-or-bind flag.
 * onCreate applies the branding and hands the views to the SDK through EloginActivityParam. The
 * SDK's success callback gives a gyuid and a token, which loginOrBind posts with Retrofit. A
 * successful server reply goes back in the activity's intent with result code 8081, and each
 * server or network failure shows a toast and closes the screen.
 */
package com.wellavia.getui

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.view.Window
import android.view.animation.CycleInterpolator
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.g.gysdk.EloginActivityParam
import com.g.gysdk.GYManager
import com.g.gysdk.GYResponse
import com.g.gysdk.GyCallBack
import com.githang.statusbar.StatusBarCompat
import com.wellavia.getui.databinding.GtActivityDirectLoginBinding
import com.wellavia.getui.databinding.GtDialogTipBinding

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DirectLoginActivity : AppCompatActivity() {

    companion object {
        /**
         * Keys the caller reads from the result intent. KEY_PHONE is filled in both modes, while
         * KEY_TOKEN and KEY_EXTRA are filled only after a successful login.
         */
        const val KEY_PHONE = "KEY_PHONE"
        const val KEY_TOKEN = "KEY_TOKEN"
        const val KEY_EXTRA = "KEY_EXTRA"
        const val KEY_LOGIN_OR_BIND = "KEY_LOGIN_OR_BIND"

        /**
         * Private keys that start writes and onCreate or loginOrBind reads back.
         */
        private const val KEY_WHO = "KEY_WHO"
        private const val KEY_GETUI_APPID = "KEY_GETUI_APPID"

        private const val KEY_ICON_RES_ID = "KEY_ICON_RES_ID"
        private const val KEY_SLOGAN_TEXT = "KEY_SLOGAN_TEXT"
        private const val KEY_LOGIN_BTN_TEXT = "KEY_LOGIN_BTN_TEXT"
        private const val KEY_EXT = "KEY_EXT"

        /**
         * Passed to setResult instead of RESULT_OK, so the launcher callback must compare against
         * 8081. Any other exit finishes without setResult and leaves the default canceled result.
         */
        private const val RESULT_CODE = 8081

        /**
         * Shared by initGySdk, which sets it, and tip, which needs it to be non-null and an
         * Activity.
         */
        var ctx: Context? = null
        /**
         * The result of the launch comes back through the given launcher. The flag isLogin chooses
         * between the login and bind endpoints in loginOrBind.
         */
        fun start(
            launcher: ActivityResultLauncher<Intent>,
            mCtx: Context,
            @DrawableRes iconResId: Int, slogan: String,
            loginBtnText: String,
            who: String,
            appid: String,
            isLogin: Boolean,
            ext: String,
        ) {
            val intent = Intent(mCtx, DirectLoginActivity::class.java).apply {
                putExtra(KEY_ICON_RES_ID, iconResId)
                putExtra(KEY_SLOGAN_TEXT, slogan)
                putExtra(KEY_LOGIN_BTN_TEXT, loginBtnText)
                putExtra(KEY_WHO, who)
                putExtra(KEY_GETUI_APPID, appid)
                putExtra(KEY_LOGIN_OR_BIND, isLogin)
                putExtra(KEY_EXT, ext)
            }
            launcher.launch(intent)
        }

        /**
         * 初始化个推一键登录SDK
         */
        fun initGySdk(mCtx: Context, callback: ((Boolean, GYResponse?) -> Unit)?) {
            // Stored for tip, which casts it to Activity. Passing a non-Activity context here
            // makes any later tip call throw.
            ctx = mCtx
            // The SDK gets the application context. The callback receives true or false plus the
            // raw response, and either callback may be null.
            GYManager.getInstance()
                .init(mCtx.applicationContext, object : GyCallBack {
                    override fun onSuccess(response: GYResponse?) {
                        callback?.invoke(true, response)
                    }

                    override fun onFailed(response: GYResponse?) {
                        callback?.invoke(false, response)
                    }
                })
            // Debug output is switched off right after init is requested, without waiting for the
            // init callback.
            GYManager.getInstance().setDebug(false)
        }

        /**
         * 预登录
         */
        private var preLoginResponse: GYResponse? = null
        /**
         * Needs initGySdk to have run first. Its result also feeds initPrivacyTextView, which
         * reads preLoginResult when the login screen opens.
         */
        fun preLogin(preLoginTimeout: Int, callback: ((Boolean, GYResponse?) -> Unit)?) {
            // preLoginResponse is set only by this method's success path. If the SDK reports a
            // valid result that this method did not fetch, the callback gets true with a null
            // response.
            if (GYManager.getInstance().isPreLoginResultValid) {
                callback?.invoke(true, preLoginResponse)
            } else {

                GYManager.getInstance().ePreLogin(
                    preLoginTimeout,//预取号超时
                    object : GyCallBack {
                        override fun onSuccess(response: GYResponse?) {
                            preLoginResponse = response
                            callback?.invoke(true, response)
                            Log.d(TAG, "一键登录预取号成功: $response")
                        }

                        override fun onFailed(response: GYResponse?) {
                            callback?.invoke(false, response)
                            // On failure, a toast is shown through tip as well, so ctx must
                            // already be set.
                            tip("预登录失败 ${response?.toString()}")
                        }

                    }
                )
            }
        }


        /**
         * The toast is posted to the UI thread of the stored activity, so this may be called from
         * SDK callback threads.
         */
        fun tip(msg: String) {
            (ctx!! as Activity).runOnUiThread {
                Toast.makeText(
                    ctx!!,
                    msg, Toast.LENGTH_LONG
                ).show()
            }
        }

        private const val TAG = "DirectLoginActivity"
    }

    private lateinit var vb: GtActivityDirectLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // 隐藏标题栏
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        if (supportActionBar != null) {
            supportActionBar?.hide()
        }
        // 显示状态栏 状态栏字体颜色为暗色
        StatusBarCompat.setStatusBarColor(
            this,
            resources.getColor(android.R.color.white),
            true
        )
        StatusBarCompat.setTranslucent(window,false)
        super.onCreate(savedInstanceState)
        vb = GtActivityDirectLoginBinding.inflate(layoutInflater)
        setContentView(vb.root)

        // Missing extras give null for the strings and false for isLogin, and the request in
        // loginOrBind sends them as they are.
        who = intent.extras?.getString(KEY_WHO)
        appid = intent.extras?.getString(KEY_GETUI_APPID)
        isLogin = intent.extras?.getBoolean(KEY_LOGIN_OR_BIND) ?: false

        // getInt returns 0 when the key is absent, so 0 means the layout's default logo is kept.
        val logoResId = intent.extras?.getInt(KEY_ICON_RES_ID) ?: 0
        if (logoResId != 0)
            vb.ivLogo.setImageDrawable(getDrawable(logoResId))

        val sloganText = intent.extras?.getString(KEY_SLOGAN_TEXT)
        if (!sloganText.isNullOrEmpty())
            vb.tvLogoText.text = sloganText

        val loginBtnText = intent.extras?.getString(KEY_LOGIN_BTN_TEXT)
        if (!loginBtnText.isNullOrEmpty())
            vb.btnLogin.text = loginBtnText

        // Must run after setContentView, because the SDK is given the inflated views.
        initConfig(vb)
        // Finishing here sets no result, so the caller sees a canceled result.
        vb.tvOtherLogin.setOnClickListener {
            // 关闭本界面
            finish()
        }
    }

    private var who: String? = null
    private var appid: String? = null
    private var isLogin: Boolean = false

    private fun initConfig(vb: GtActivityDirectLoginBinding) {
        // The privacy text is built before the SDK takes over the same TextView.
        initPrivacyTextView(vb.tvPrivacy)
        // 启动页面
        val eLoginActivityParam = EloginActivityParam()
            .setActivity(this)
            .setNumberTextview(vb.tvNumber)
            .setSloganTextview(vb.tvSlogan)
            .setLoginButton(vb.btnLogin)
            .setPrivacyCheckbox(vb.cbPrivacy)
            .setPrivacyTextview(vb.tvPrivacy)
            .setUiErrorListener { msg ->
                Log.e(TAG, "一键登录UIErrorListener.onError:$msg")
                // The privacy tip dialog is shown only when the checkbox is unticked. Other UI
                // errors are only logged.
                if (!vb.cbPrivacy.isChecked) {
                    showTipPrivacy()
                }
            }
            .setLoginOnClickListener {
                //登陆按钮的点击事件
                Log.d(TAG, "一键登录按钮 onLoginClick:")
                if (!vb.cbPrivacy.isChecked) {
                    throw IllegalStateException("请先仔细阅读协议并勾选，然后再点击登录")
                }
                // Shown only when the checkbox is ticked. hideLoading removes it on token-parse
                // errors and on SDK failure.
                showLoading()
            }

        // Starts the SDK login UI with 5_000 as its timeout value. The callbacks below decide
        // whether loginOrBind runs or the screen closes.
        GYManager.getInstance().eAccountLogin(
            eLoginActivityParam,
            5_000,
            object : GyCallBack {
                override fun onSuccess(response: GYResponse) {//请求成功回调
                    Log.d(TAG, "一键登录成功 response:$response")
                    try {
                        // response.msg is parsed as JSON of the form data.token. Any missing field
                        // throws into the catch, which hides the overlay but leaves the screen
                        // open.
                        val token = JSONObject(response.msg).getJSONObject("data")
                            .getString("token")
                        loginOrBind(response.gyuid, token)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        hideLoading()
                    }
                }

                override fun onFailed(response: GYResponse) {
                    try {
                        // errorCode is read from the failure JSON only for the toast text.
                        val code = JSONObject(response.msg).getInt("errorCode")
                        runOnUiThread {
                            Toast.makeText(
                                this@DirectLoginActivity,
                                "登录失败，请稍后重试[$code]",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Runs even when parsing failed, so any SDK failure always hides the overlay
                    // and closes the screen.
                    hideLoading()
                    finish()
                }

                private fun dismissDialog(di: DialogInterface) {
                    di.dismiss()
                }
            }
        )

    }

    /**
     * Both branches send the same request body, built from the SDK's gyuid and token plus who,
     * appid and the caller's ext. Only the endpoint and the result fields differ.
     */
    private fun loginOrBind(gyUid: String, token: String) {
        //TODO 自身业务逻辑 示例 获取口令后给服务器校验登录或绑定，校验成功后将结果返回给APP，然后结束本界面activity
        val ext = intent.extras?.getString(KEY_EXT)
        if (isLogin) {
            Net.apiService()
                .loginByGetui(
                    BindPhoneByGetuiRequest(
                        gy_uid = gyUid,
                        token = token,
                        who = who,
                        appid = appid,
                        ext = ext
                    )
                ).enqueue(
                    object : Callback<LoginResponse> {
                        override fun onResponse(
                            call: Call<LoginResponse>,
                            response: Response<LoginResponse>,
                        ) {
                            // A reply counts as success only with a non-null body and code 0. A
                            // non-zero code is shown in the toast.
                            response.body()?.let {
                                if (it.code == 0) {
                                    // Results are written into the intent that launched this
                                    // activity, and that same intent is returned through
                                    // setResult.
                                    intent.putExtra(KEY_PHONE, it.data!!.pn)
                                    intent.putExtra(KEY_TOKEN, it.data!!.token)
                                    intent.putExtra(KEY_EXTRA, it.data!!.extras)
                                    setResult(RESULT_CODE, intent)
                                    finish()
                                } else {
                                    runOnUiThread {
                                        Toast.makeText(
                                            this@DirectLoginActivity,
                                            "登录失败，请稍后重试[${it.code}]",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        finish()
                                    }
                                }
                            } ?: let {
                                // A null body, for example on a non-2xx HTTP status under
                                // Retrofit, is reported with the fixed code -9.
                                runOnUiThread {
                                    Toast.makeText(
                                        this@DirectLoginActivity,
                                        "登录失败，请稍后重试[-9]",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    finish()
                                }
                            }
                            // Runs after every branch above, including failures, so pn may log as
                            // null.
                            Log.d(TAG, "登录 tmPn=${response.body()?.data?.pn}")
                        }

                        // A transport failure shows the exception message, or -10 when the message
                        // is null, and then closes.
                        override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                            runOnUiThread {
                                Toast.makeText(
                                    this@DirectLoginActivity,
                                    "登录失败，请稍后重试[${t.message ?: "-10"}]",
                                    Toast.LENGTH_LONG
                                ).show()
                                finish()
                            }
                        }

                    }
                )
        } else {
            Net.apiService()
                .bindPhoneByGetui(
                    BindPhoneByGetuiRequest(
                        gy_uid = gyUid,
                        token = token,
                        who = who,
                        appid = appid,
                        ext = ext
                    )
                ).enqueue(
                    object : Callback<BindResponse> {
                        override fun onResponse(
                            call: Call<BindResponse>,
                            response: Response<BindResponse>,
                        ) {
                            response.body()?.let {
                                if (it.code == 0) {
                                    // Binding returns only the phone number, taken from tmPn.
                                    intent.putExtra(KEY_PHONE, it.data!!.tmPn)
                                    setResult(RESULT_CODE, intent)
                                    finish()
                                } else {
                                    runOnUiThread {
                                        Toast.makeText(
                                            this@DirectLoginActivity,
                                            "绑定失败，请稍后重试[${it.code}]",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        finish()
                                    }
                                }
                            } ?: let {
                                runOnUiThread {
                                    Toast.makeText(
                                        this@DirectLoginActivity,
                                        "绑定失败，请稍后重试[-9]",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    finish()
                                }
                            }
                            // Logged for every response, whatever the code, so a failed bind also
                            // logs here.
                            Log.d(TAG, "绑定成功 tmPn=${response.body()?.data?.tmPn}")
                        }

                        override fun onFailure(call: Call<BindResponse>, t: Throwable) {
                            runOnUiThread {
                                Toast.makeText(
                                    this@DirectLoginActivity,
                                    "绑定失败，请稍后重试[${t.message ?: "-10"}]",
                                    Toast.LENGTH_LONG
                                ).show()
                                finish()
                            }
                        }
                    }
                )
        }
    }

    private fun initPrivacyTextView(textView: TextView) {
        // Reads the result cached by preLogin, so preLogin must have succeeded before this screen
        // opens.
        val preLoginResult = GYManager.getInstance().preLoginResult
        val ssb = SpannableStringBuilder()
        val loginAcceptName = preLoginResult.privacyName
        // Builds a fixed five-character prefix, then the SDK's privacy name, then a fixed suffix.
        val loginAcceptStr = "登录即认可${preLoginResult.privacyName}并使用本机号码登录"
        ssb.append(loginAcceptStr)
        // The span covers only the privacy name. With a 10-character name, it runs from 5 to 15,
        // right after the five-character prefix.
        ssb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(preLoginResult.privacyUrl)
                    )
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                // The link is drawn in the accent color with no underline.
                ds.color = getColor(R.color.getuisdk_colorAccent)
                ds.isUnderlineText = false
            }

        }, 5, loginAcceptName.length + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = ssb
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun showTipPrivacy() {
        // Declared before the binding so the button listeners can capture it. It is assigned only
        // after create, so the listeners can see it by the time a tap happens.
        var dialog: AlertDialog? = null
        val tipVb = GtDialogTipBinding.inflate(layoutInflater).apply {
            initPrivacyTextView(tipContent)
            btnAgree.setOnClickListener {
                dialog?.dismiss()
                // The checkbox is ticked before performClick, so the login click listener finds it
                // checked and starts the SDK login.
                vb.cbPrivacy.isChecked = true
                vb.btnLogin.performClick()
            }
            tipCloseBtn.setOnClickListener {
                dialog?.dismiss()
            }
        }

        // Not cancelable, so the dialog closes only through the two buttons.
        dialog = AlertDialog.Builder(this)
            .setView(tipVb.root)
            .setCancelable(false)
            .create()
        // A transparent window background lets the inflated layout's own background and shape
        // show.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(getColor(android.R.color.transparent)))
        dialog!!.show()
    }

    private fun showLoading() {
        vb.loading.visibility = View.VISIBLE
        // 拦截加载层下方的点击
        vb.loading.setOnClickListener { }
    }

    private fun hideLoading() {
        // Posted to the UI thread because it is called from SDK callbacks.
        runOnUiThread {
            vb.loading.visibility = View.GONE
        }
    }

    // 左右抖动隐私协议区域
    private fun shakeCbPrivacy() {
        runOnUiThread {
            // CycleInterpolator(4) turns the 0-to-18 range into 18·sin(2π·4·t). The area therefore
            // swings between -18 and +18 pixels four times, about 75 ms per cycle within 300 ms,
            // and ends at 0.
            val animator = ObjectAnimator.ofFloat(
                    vb.privacyCl,
                    View.TRANSLATION_X.name,
                    0.0f,
                    18.0f
                )
            animator.duration = 300
            animator.interpolator = CycleInterpolator(4.0f)
            animator.start()
        }
    }
}
