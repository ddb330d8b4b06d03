/*
 * Form screen that sends a feedback category, a message and a phone number to the server. The
 * intent's feedback_type extra only chooses the title, while the radio group sets submitType,
 * which is what gets sent. Submit checks the network, then the content, then the phone, stopping
 * at the first failure; submitFeedback then posts in a lifecycle-bound coroutine and closes the
 * screen only on code 200.
 */
package com.fentaria.backup.xuyu.feature.mine

import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import unnamed.ApiService
import unnamed.AppUtils
import unnamed.extClick
import unnamed.ContactDialog
import unnamed.NetworkUtils
import unnamed.onCheckedChange
import unnamed.textChangedListener

//意见反馈/投诉举报
class FeedbackActivity : BaseActivity() {
    /**
     * Stays 1 until a radio button is checked; a checked id outside the four cases leaves it
     * unchanged.
     */
    private var submitType = 1 //1 意见建议  2 投诉举报 3 bug反馈 99 其他
    /**
     * Any value other than 2, including a missing extra, gives the feedback title.
     */
    private var feedbackType = 1 //1意见反馈 2 投诉举报


    override fun setContentLayout(): Int = R.layout.activity_feedback

    override fun initData() {
        val rlTop = findViewById<RelativeLayout>(R.id.rl_top)
        setStatusBar(rlTop, true)

        intent?.let {
            feedbackType = it.getIntExtra("feedback_type", 1)
        }
        findViewById<TextView>(R.id.tv_title).text = if (feedbackType == 2) "投诉举报" else "意见反馈"

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        val etContent = findViewById<EditText>(R.id.etContent)
        etContent.textChangedListener {
            onTextChanged { _, _, _, _ ->
                if (findViewById<EditText>(R.id.etContent).text.length >= 200) {
                    AppUtils.showShortToast(this@FeedbackActivity, "已达到最大输入限制")
                }
            }
        }

        val rgType = findViewById<RadioGroup>(R.id.rgType)
        rgType.onCheckedChange { radioGroup, checkedId ->
            when (checkedId) {
                R.id.rbSuggest -> {
                    //意见建议
                    submitType = 1
                }

                R.id.rbComplain -> {
                    //投诉举报
                    submitType = 2
                }

                R.id.rbBug -> {
                    //bug反馈
                    submitType = 3
                }

                R.id.rbOther -> {
                    //其他
                    submitType = 99
                }
            }
        }

        val btnSubmit = findViewById<TextView>(R.id.btnSubmit)
        btnSubmit.extClick {
            if (!NetworkUtils.isInternetAvailable()) {
                AppUtils.showShortToast(this, "当前网络错误，请检查网络")
                return@extClick
            }
            val etContent = findViewById<EditText>(R.id.etContent)
            // Trimming with it <= ' ' drops spaces and control characters at both ends, so
            // whitespace-only content counts as empty.
            if (etContent.text.toString().trim { it <= ' ' }.isEmpty()) {
                AppUtils.showShortToast(this, "反馈内容不能为空")
                return@extClick
            }

            val etPhone = findViewById<EditText>(R.id.etPhone)
            // Only the trimmed length is checked: any 11 characters pass, so 12345678901 passes
            // and a 10-digit number fails.
            if (etPhone.text.toString().trim { it <= ' ' }.length != 11) {
                AppUtils.showShortToast(this, "请输入正确的手机号码")
                return@extClick
            }

            submitFeedback()
        }

        val tvContactService = findViewById<TextView>(R.id.tvContactService)
        tvContactService.extClick {
            ContactDialog(this).show()
        }

    }

    private fun submitFeedback() {
        // Runs on Main so the toast and finish() happen on the UI thread; leaving the screen cancels it.
        lifecycleScope.launch {
            try {
                val result =
                    ApiService.postFeedBack(
                        submitType,
                        findViewById<EditText>(R.id.etContent).text.toString().trim { it <= ' ' },
                        findViewById<EditText>(R.id.etPhone).text.toString().trim { it <= ' ' }
                    )

                // Only code 200 shows success and closes the screen; any other code, a null result
                // (no network) or an error leaves the form open with a failure message.
                if (result?.code == 200) {
                    AppUtils.showShortToast(this@FeedbackActivity, "提交成功")
                    finish()
                } else {
                    AppUtils.showShortToast(this@FeedbackActivity, "提交失败")
                }
            } catch (e: Exception) {
                // A cancellation, as when the screen is closed mid-request, shows nothing; any
                // other exception shows the failure message.
                if (e !is CancellationException) AppUtils.showShortToast(this@FeedbackActivity, "提交失败")
            }
        }
    }
}
