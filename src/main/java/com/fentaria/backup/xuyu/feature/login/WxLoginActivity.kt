/*
 * Shows a login screen where Wx authorization can start only after the agreement toggle is on.
 * initData registers with EventBus and builds the agreement text, whose two clickable spans open
 * WebAgreeActivity. It also wires the back, toggle and login clicks, and onDestroy unregisters.
 * The toggle's state lives only in the ImageView's selected flag, which checkAgreed reads. Any
 * FromLoginMsg delivered on the main thread closes the screen.
 */
package com.fentaria.backup.xuyu.feature.login

import android.graphics.Color
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity
import com.fentaria.backup.xuyu.feature.login.bean.FromLoginMsg
import com.fentaria.backup.xuyu.feature.mine.WebAgreeActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.ActivityNavigator
import unnamed.SpanBuilder
import unnamed.WxAuthHelper
import unnamed.extClick
import unnamed.showLongToast

class WxLoginActivity : BaseActivity() {
    override fun setContentLayout(): Int {
        return R.layout.activity_wx_login
    }

    override fun initData() {
        // Pairs with the unregister in onDestroy. EventBus throws if the same object registers
        // twice, so initData must run once per instance.
        EventBus.getDefault().register(this)
        setStatusBar(findViewById<RelativeLayout>(R.id.rl_top), false)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_agreement).text = SpanBuilder()
            .append("登录即表示同意")
            .append("《用户协议》")
            .setForegroundColor(Color.parseColor("#2796FF"))
            .setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    ActivityNavigator.internalStartActivity(
                        this@WxLoginActivity, WebAgreeActivity::class.java,
                        arrayOf<Pair<String, Any?>>("url" to "user_agreement", "title" to "用户协议", "type" to 1)
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    // super applies the default link colour and underline. Setting color
                    // afterwards keeps the link at #2796FF instead of the theme's link colour.
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#2796FF")
                    ds.isUnderlineText = true
                }
            })
            .append("和")
            .append("《隐私政策》")
            .setForegroundColor(Color.parseColor("#2796FF"))
            .setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // 打开隐私协议
                    ActivityNavigator.internalStartActivity(
                        this@WxLoginActivity, WebAgreeActivity::class.java,
                        arrayOf<Pair<String, Any?>>("url" to "privacy_agreement", "title" to "隐私协议", "type" to 1)
                    )

                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#2796FF")
                    ds.isUnderlineText = true
                }
            })
            .create()
        // Without LinkMovementMethod the ClickableSpans are drawn but never receive taps.
        findViewById<TextView>(R.id.tv_agreement).movementMethod =
            LinkMovementMethod.getInstance()

        findViewById<ImageView>(R.id.iv_select_agree).extClick {
            // Each tap flips the selected flag, which is the only record of agreement on this
            // screen.
            findViewById<ImageView>(R.id.iv_select_agree).isSelected =
                !findViewById<ImageView>(R.id.iv_select_agree).isSelected
        }
        findViewById<LinearLayout>(R.id.iv_login_weixin).extClick {
            // Returns here, after checkAgreed has shown its toast, when the toggle is off.
            if (!checkAgreed()) {
                return@extClick
            }
            WxAuthHelper.wxAuth(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(fromLoginMsg: FromLoginMsg) {
        finish()
    }

    /**
     * Shows the toast only when the toggle is off, then returns the flag, so callers only need to
     * test the result.
     */
    fun checkAgreed(): Boolean {
        if (!findViewById<ImageView>(R.id.iv_select_agree).isSelected) {
            showLongToast("登录需要同意用户协议")
        }
        return findViewById<ImageView>(R.id.iv_select_agree).isSelected
    }
}
