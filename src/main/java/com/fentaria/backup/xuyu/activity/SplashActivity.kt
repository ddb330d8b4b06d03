/*
 * Decides whether to show the privacy dialog or go straight to the splash animation, and meanwhile
 * fetches the agreement links and saves them in MMKV under the same keys the dialog's links pass
 * as "url". Once the user agrees, or has agreed before, a Lottie animation plays and a delayed
 * runnable on mHandler opens MainActivity and finishes this screen. Disagreeing closes the screen,
 * and the back key is swallowed for the whole time the screen is shown.
 */
package com.fentaria.backup.xuyu.activity

import android.view.KeyEvent
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity
import com.fentaria.backup.xuyu.feature.mine.WebAgreeActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.ActivityNavigator
import unnamed.ApiService
import unnamed.AppUtils
import unnamed.MmkvStore
import unnamed.PrivacyDialog

class SplashActivity : BaseActivity() {

    /**
     * Kept as a field so that the same Runnable instance is the one posted to mHandler.
     */
    private val mainRunnable = Runnable { startMainActivity() }

    override fun setContentLayout(): Int = R.layout.activity_splash

    override fun initData() {
        // 初始化网页协议
        loadAgreements()
        // The dialog's onAgree callback sets this flag to true, so when it is already true the
        // dialog is skipped.
        if (AppUtils.isAgree) {
            startSplashAnimation()
        } else {
            showAgreementDialog()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // event!! throws if the event is null. Returning true consumes Back, so the user cannot
        // leave the splash before the main screen opens.
        if (event!!.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun showAgreementDialog() {
        // The "url" extras are the MMKV keys that loadAgreements writes, not the links themselves.
        val dialog = PrivacyDialog(
            context = this,
            onAgree = {
                AppUtils.isAgree = true
                startSplashAnimation()
            },
            onDisagree = { finish() },
            onPolicyClick = {
                ActivityNavigator.internalStartActivity(
                    this, WebAgreeActivity::class.java,
                    "url" to "privacy_agreement",
                    "title" to "隐私协议",
                    "type" to 1
                )
            },
            onAgreementClick = {
                ActivityNavigator.internalStartActivity(
                    this, WebAgreeActivity::class.java,
                    "url" to "user_agreement",
                    "title" to "用户协议",
                    "type" to 1
                )
            }
        )
        dialog.show()
    }

    private fun startSplashAnimation() {
        findViewById<LottieAnimationView>(R.id.iv_ani).visibility = View.VISIBLE
        findViewById<LottieAnimationView>(R.id.iv_ani).playAnimation()
        // Main opens 3000 ms after the animation starts, whatever the animation's own length.
        mHandler.postDelayed(mainRunnable, 3000L)
    }

    private fun startMainActivity() {
        // Finishing removes the splash, so Back from MainActivity does not return here.
        ActivityNavigator.internalStartActivity(this, MainActivity::class.java)
        finish()
    }

    private fun loadAgreements() {
        // Runs on its own scope on the main dispatcher, independently of the dialog and animation
        // flow.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val response = ApiService.getProtocolList()
                // Only a 200 response stores links. Type 1 fills privacy_agreement and type 2
                // fills user_agreement, and a null URL is stored as an empty string.
                if (response?.code == 200) {
                    response.data?.forEach {
                        if (it?.protocolType == 1) {
                            MmkvStore.setMmkv("privacy_agreement", it.protocolUrl ?: "")
                        }
                        if (it?.protocolType == 2) {
                            MmkvStore.setMmkv("user_agreement", it.protocolUrl ?: "")
                        }
                    }
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }
}
