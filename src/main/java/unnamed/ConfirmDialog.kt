package unnamed

import android.app.Activity
import android.widget.TextView
import com.fentaria.backup.xuyu.R

/** Title, message, "取消" and "确定"; confirming closes the dialog and runs the confirm action. */
class ConfirmDialog(context: Activity, private var title: String, private var content: String) : BaseDialog2(context) {
    private var onConfirm: (() -> Unit)? = null
    private var created = false

    override fun getContentViewId(): Int = R.layout.dialog_confirm

    override fun setWidthScale(): Float = 0.8f

    override fun init() {
        findViewById<TextView>(R.id.tv_cancle).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            dismiss()
            onConfirm?.invoke()
        }
        created = true
        showContent()
    }

    fun setContent(title: String, content: String) {
        this.title = title
        this.content = content
        // Before the first show the views do not exist yet; init() fills them in.
        if (created) showContent()
    }

    private fun showContent() {
        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_content).text = content
    }

    fun setOnConfirmListener(action: () -> Unit) {
        onConfirm = action
    }
}
