/*
 * Waiting dialog whose one line of text is picked by the Status given at construction; BaseDialog
 * makes it non-cancellable and 0.6 of the screen width.
 */
package unnamed

import android.app.Activity
import android.widget.TextView
import com.fentaria.backup.xuyu.R

/** 扫描 / 备份时的等待弹窗，不可取消。 */
class LoadingDialog(context: Activity, private val status: Status) : BaseDialog(context) {

    enum class Status { SCANNING, BACKING_UP }

    override fun getContentViewId(): Int = R.layout.dialog_loading

    public override fun init() {
        findViewById<TextView>(R.id.tv_loading_text).setText(
            when (status) {
                Status.SCANNING -> R.string.loading_scanning
                Status.BACKING_UP -> R.string.loading_backing_up
            }
        )
    }

    override fun setWidthScale(): Float = 0.6f
}
