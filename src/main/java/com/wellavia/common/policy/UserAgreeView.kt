/*
 * Shows a consent panel whose OK and Cancel buttons report true or false through onBtnClick, and
 * whose text contains two clickable policy titles. Every constructor runs initView, so the child
 * views exist before setPolicyUrl is called. setPolicyUrl stores both URLs and the callback first,
 * then builds the text, because each CustomHyperText copies its URL and callback when it is
 * created. A tap on a title passes that title's URL to showUrlContent.
 */
package com.wellavia.common.policy

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.wellavia.common.R

class UserAgreeView : RelativeLayout {

    private var tvContent: TextView? = null
    private var btOk: TextView? = null
    private var btCancel: TextView? = null
    private var tvTitle: TextView? = null
    /**
     * Receives true from OK and false from Cancel; while it is null, button taps do nothing.
     */
    var onBtnClick: ((Boolean) -> Unit)? = null
    private var showUrlContent:((String) -> Unit)?=null
    private var servicePolicyUrl: String? = null
    private var privatePolicyUrl: String? = null

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context)
    }

    fun setPolicyUrl(
        servicePolicyUrl: String,
        privatePolicyUrl: String,
        content: String = "1、您在使用我们的产品服务时，将会提供与其功能相关的个人信息（可能涉及账号、位置等信息）。" +
                "2、您可以对上述信息进行更正、访问、删除等。" +
                "3、未经您的再次同意，我们不会将上述信息用于您未授权的其他用途或目的。",
        showUrlContent: (String) -> Unit
    ) {
        // These must be assigned before initProtocol runs, since the spans read them only at
        // creation. Calling this again rebuilds the whole text with the new values.
        this.servicePolicyUrl = servicePolicyUrl
        this.privatePolicyUrl = privatePolicyUrl
        this.showUrlContent = showUrlContent
        tvContent?.let {
            it.text = initProtocol(context, content)
        }
        // Without this movement method the TextView does not route taps to the ClickableSpan, so
        // onClick would never fire.
        tvContent?.let {
            it.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun initView(context: Context) {
        // With attachToRoot true the layout is added to this view and the inflate call returns
        // this view, so the lookups search its children.
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.common_layout_user_agree, this, true)
        tvContent = contentView.findViewById(R.id.tv_content)
        btOk = contentView.findViewById(R.id.bt_ok)
        btOk?.setOnClickListener {
            onBtnClick?.invoke(true)
        }
        btCancel = contentView.findViewById(R.id.bt_cancel)
        btCancel?.setOnClickListener {
            onBtnClick?.invoke(false)
        }
        tvTitle = contentView.findViewById(R.id.tv_title)

    }

    /**
     * Wraps the caller's content between a fixed preface and a closing sentence. It then spans the
     * first occurrence of each bracketed title in the combined string. In the preface, 《服务条款》
     * begins at index 27, so its span covers 27 to 33, and 《隐私协议》 follows at 34 to 40.
     */
    private fun initProtocol(context: Context, content: String): SpannableString {
        val content = "我们非常重视您的个人信息和隐私保护，在您使用前务必审阅《服务条款》和《隐私协议》内的所有条款，上述协议重点内容特向您说明如下：\n" + content + " \n 如您同意，请点击同意开始使用中道万年历。"
        val spannableString = SpannableString(content)
        // Each link title is 6 characters long
        var startIndex = content.indexOf("《服务条款》")
        // The -1 check skips the span when a title is absent. Both titles sit in the fixed
        // preface, so each is found there before any copy in the caller's content.
        if (startIndex != -1) {
            val userAgreement = CustomHyperText(
                context,
                "《服务条款》",
                servicePolicyUrl,
                2,
                context.getColor(android.R.color.holo_blue_light),
                showUrlContent
            )
            spannableString.setSpan(
                userAgreement,
                startIndex,
                startIndex + 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        startIndex = content.indexOf("《隐私协议》")
        if (startIndex != -1) {
            val policyAgreement = CustomHyperText(
                context,
                "《隐私协议》",
                privatePolicyUrl,
                3,
                context.getColor(android.R.color.holo_blue_light),
                showUrlContent
            )
            spannableString.setSpan(
                policyAgreement,
                startIndex,
                startIndex + 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannableString
    }


    /**
     * Applies one fixed color with no underline to the link. The assignments come after
     * super.updateDrawState so they override the default link color and underline it sets.
     */
    abstract class HyperLinkText(private val color: Int) :
        ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = color
            ds.isUnderlineText = false
        }

        abstract override fun onClick(widget: View)
    }

    class CustomHyperText(
        context: Context,
        val title: String,
        private val url: String?,
        val type: Int,
        color: Int,
        private val showUrlContent:((String) -> Unit)?
    ) :
        HyperLinkText(color) {

        override fun onClick(widget: View) {
            // A null URL is passed on as an empty string, so the callback always gets a non-null
            // value.
            showUrlContent?.invoke(url ?: "")
        }
    }
}
