/*
 * Two-button dialog on BaseDialog: the sure button runs the listener from setSureListener and then
 * closes, cancel only closes. setSureListener returns the dialog so it can be chained before
 * show().
 */
package unnamed

import android.app.Activity
import android.widget.TextView
import com.fentaria.backup.xuyu.R

/**
 * Confirm for revoking consent to the user agreement and privacy policy.
 */
class RevokeDialog(context: Activity) : BaseDialog(context) {

    private var sureListener: (() -> Unit)? = null

    override fun getContentViewId(): Int = R.layout.dialog_revoke

    override fun init() {
        findViewById<TextView>(R.id.tv_sure).extClick {
            sureListener?.invoke()
            dismiss()
        }
        findViewById<TextView>(R.id.tv_cancel).extClick {
            dismiss()
        }
    }

    override fun setWidthScale(): Float = 0.8f

    fun setSureListener(listener: () -> Unit): RevokeDialog {
        sureListener = listener
        return this
    }
}
