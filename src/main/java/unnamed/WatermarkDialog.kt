/*
 * Dialog that collects watermark text of up to 30 characters and passes it to the registered
 * listener on confirm; init sets the title, hint and length cap, and wires cancel and confirm.
 */
package unnamed

import android.app.Activity
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.fentaria.backup.xuyu.R

class WatermarkDialog(context: Activity) : BaseDialog2(context) {
    /**
     * When null, confirm still closes the dialog but the entered text is dropped.
     */
    @JvmField
    var listener: OnSubmitListener? = null

    interface OnSubmitListener {
        fun onSubmit(content: String)
    }

    override fun getContentViewId(): Int {
        return R.layout.dialog_edit_content
    }

    override fun setWidthScale(): Float {
        return 0.8f
    }

    override fun init() {
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = "添加水印"
        val editText = findViewById<EditText>(R.id.tv_content)
        editText.hint = "请输入30字以下水印内容"
        // The length cap applies to typed and pasted input alike, so the content passed on is at
        // most 30 characters.
        editText.filters = arrayOf<InputFilter?>(InputFilter.LengthFilter(30))
        val cancel = findViewById<TextView>(R.id.tv_cancle)
        cancel.setOnClickListener(View.OnClickListener { dismiss() })
        val ok = findViewById<TextView>(R.id.tv_confirm)
        // Close first, then pass the trimmed text on and clear the input for next use
        ThrottledClicks.setOnClickThrottledLong(ok, object : ThrottledClicks.ClickListener {
            override fun onClick() {
                // Read before the field is cleared; input "  abc " becomes "abc", and
                // whitespace-only input becomes an empty string that is still passed on.
                val content = editText.getText().toString().trim()
                dismiss()
                listener?.onSubmit(content)
                editText.setText("")
            }
        })
    }

    /**
     * Same effect as assigning the listener field directly.
     */
    fun setListener(listener: OnSubmitListener) {
        this.listener = listener
    }
}
