package unnamed

import android.app.Activity
import android.widget.TextView
import com.fentaria.backup.xuyu.R

/**
 * Explains that all-files access is needed (Android 11+) before the settings page is opened.
 * "去开启" runs the click listener, then both buttons close the dialog.
 */
class PermissionTipsDialog(context: Activity, val requestCode: Int) : BaseDialog(context) {

    private var clickListener: (() -> Unit)? = null

    override fun getContentViewId(): Int = R.layout.dialog_permission_tips

    override fun init() {
        findViewById<TextView>(R.id.tips_confirm).setOnClickListener {
            clickListener?.invoke()
            dismiss()
        }
        findViewById<TextView>(R.id.tips_cancel).setOnClickListener { dismiss() }
    }

    fun setClickListenerNotNull(listener: () -> Unit): PermissionTipsDialog {
        clickListener = listener
        return this
    }

    override fun setWidthScale(): Float = 0.8f
}
