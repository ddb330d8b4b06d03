/*
 * Shows an account-cancellation prompt whose message depends on type. Confirming runs the listener
 * from setSureListener, if one is set, and then closes the dialog; setSureListener returns the
 * dialog so the call can be chained.
 */
package unnamed

import android.app.Activity
import android.widget.TextView
import com.fentaria.backup.xuyu.R

/**
 * Account cancellation confirm: type 0 is the first warning, type 1 the final confirmation.
 */
class AccountDialog(context: Activity, private val type: Int) : BaseDialog(context) {

    private var sureListener: (() -> Unit)? = null

    override fun getContentViewId(): Int = R.layout.dialog_account

    override fun init() {
        findViewById<TextView>(R.id.tv_account_message).text = if (type == 0) {
            "注销后账号的登录信息和数据将被清除且无法恢复，是否继续？"
        } else {
            "请再次确认：确定注销当前账号吗？"
        }
        findViewById<TextView>(R.id.tv_sure).extClick {
            // The listener runs before dismiss, so it can start the next step while this dialog is
            // still open.
            sureListener?.invoke()
            dismiss()
        }
        findViewById<TextView>(R.id.tv_cancel).extClick {
            dismiss()
        }
    }

    override fun setWidthScale(): Float = 0.8f

    fun setSureListener(listener: () -> Unit): AccountDialog {
        sureListener = listener
        return this
    }
}
