/*
 * Confirmation dialog built on BaseDialog from the dialog_logout layout at 0.8 screen-width scale;
 * callers chain setSureListener and setCancelListener, and each button runs its optional callback,
 * then dismisses.
 */
package unnamed

import android.app.Activity
import android.widget.TextView
import com.fentaria.backup.xuyu.R

class LogoutDialog(context: Activity) : BaseDialog(context) {

    override fun getContentViewId(): Int {
        return R.layout.dialog_logout
    }

    private var sureListener: (() -> Unit)? = null
    private var cancelListener: (() -> Unit)? = null

    override fun init() {
        findViewById<TextView>(R.id.tv_sure).extClick {
            // The click lambdas read the listener fields at click time, so a listener set after
            // init still takes effect; an unset one is skipped.
            sureListener?.invoke()
            dismiss()
        }
        findViewById<TextView>(R.id.tv_cancel).extClick {
            cancelListener?.invoke()
            dismiss()
        }
    }

    override fun setWidthScale(): Float {
        return 0.8f
    }

    fun setSureListener(listener: () -> Unit): LogoutDialog {
        sureListener = listener
        return this
    }

    fun setCancelListener(listener: () -> Unit): LogoutDialog {
        cancelListener = listener
        return this
    }
}
