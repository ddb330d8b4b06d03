/*
 * Shows a fixed contact number in a dialog at 0.8 width scale. The copy button puts that number on
 * the clipboard, shows a toast and closes the dialog; the other icon only closes it.
 */
package unnamed

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.fentaria.backup.xuyu.R

class ContactDialog(context: Activity) : BaseDialog(context) {


    override fun getContentViewId(): Int = R.layout.dialog_contact

    override fun init() {
        // This number must match the clip text copied below, so change both together.
        findViewById<TextView>(R.id.tv_kf2).text = "1234567890"

        findViewById<ImageView>(R.id.iv_fock).extClick {
            this@ContactDialog.dismiss()
        }

        findViewById<TextView>(R.id.tv_copy).extClick {
            (getActivity()?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                ClipData.newPlainText("客服QQ", "1234567890")
            )
            // The toast is skipped when getActivity() returns null.
            getActivity()?.let {
                it.showShortToast("复制成功")
            }
            this@ContactDialog.dismiss()

        }
    }

    override fun setWidthScale(): Float = 0.8f

}
