package unnamed

import android.view.Gravity
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.fentaria.backup.xuyu.R

/**
 * Shown at the top of the screen while the system permission request is open, telling what the
 * permission is for. Types as in PermissionDeniedDialog: 1 storage, 2 camera, 3 location,
 * 4 microphone; any other type keeps the layout's (storage) text.
 */
class PermissionDialog(context: FragmentActivity, private val type: Int) : BaseDialog(context) {

    override fun getContentViewId(): Int = R.layout.dialog_permission_explain

    override fun init() {
        window?.setGravity(Gravity.TOP)
        val title = findViewById<TextView>(R.id.permission_explain_title)
        val content = findViewById<TextView>(R.id.permission_explain_content)
        when (type) {
            1 -> {
                title.text = "存储权限使用说明"
                content.text = "用于读取和保存手机中的照片、视频、音频和文档，以便备份与恢复"
            }
            2 -> {
                title.text = "相机权限使用说明"
                content.text = "用于拍摄照片"
            }
            3 -> {
                title.text = "位置权限使用说明"
                content.text = "用于获取位置信息"
            }
            4 -> {
                title.text = "麦克风权限使用说明"
                content.text = "用于录制声音"
            }
        }
    }

    override fun setWidthScale(): Float = 0.9f
}
