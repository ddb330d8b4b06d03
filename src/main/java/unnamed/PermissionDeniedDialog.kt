/*
 * Explains a denied permission and sends the user to this app's system settings page. The integer
 * type chooses which title and instructions are shown. Two buttons are wired here: settings opens
 * the app-details screen, quit does not. Each button runs its optional callback and then dismisses
 * the dialog. The callbacks are set through chainable setters.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import com.fentaria.backup.xuyu.R

/**
 * 权限申请时的弹窗
 */
class PermissionDeniedDialog(context: Activity, type: Int) : BaseDialog(context) {
    override fun getContentViewId(): Int {
        return layoutId
    }

    override fun init() {
        // type is read only when init runs. Any value other than 1 to 4 leaves the layout's own
        // texts unchanged.
        when (type) {
            1 -> {
                findViewById<TextView>(R.id.permission_tip_title).text = "无法使用存储权限"
                findViewById<TextView>(R.id.permission_tip_content).text = "在【设置】>【应用程序】>【${activity?.resources?.getString(com.umeng.umzid.R.string.app_name)}】>【权限】>【存储】中启用照片存储权限"
            }

            2 -> {
                findViewById<TextView>(R.id.permission_tip_title).text = "无法使用相机权限"
                findViewById<TextView>(R.id.permission_tip_content).text = "在【设置】>【应用程序】>【${activity?.resources?.getString(com.umeng.umzid.R.string.app_name)}】>【权限】>【相机】中启用相机权限"
            }

            3 -> {
                findViewById<TextView>(R.id.permission_tip_title).text = "无法使用位置权限"
                findViewById<TextView>(R.id.permission_tip_content).text = "在【设置】>【应用程序】>【${activity?.resources?.getString(com.umeng.umzid.R.string.app_name)}】>【权限】>【位置】中启用位置权限"
            }

            4 -> {
                findViewById<TextView>(R.id.permission_tip_title).text = "无法使用麦克风权限"
                findViewById<TextView>(R.id.permission_tip_content).text = "在【设置】>【应用程序】>【${activity?.resources?.getString(com.umeng.umzid.R.string.app_name)}】>【权限】>【麦克风】中启用麦克风权限"
            }
        }

        findViewById<TextView>(R.id.bt_set).setOnClickListener {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The URI has the form package:<packageName>, so the details screen opens for this app
            // rather than a general list.
            intent.data = Uri.fromParts("package", context.packageName, null)
            context.startActivity(intent)
            // The callback runs after the settings screen is launched and before the dialog
            // closes.
            settingsListener?.invoke()
            this.dismiss()
        }

        findViewById<TextView>(R.id.bt_quit).setOnClickListener {
            quitListener?.invoke()
            this.dismiss()
        }
    }


    /**
     * Returns this so calls can chain, e.g. PermissionDeniedDialog(act, 2).setOnQuitListener { …
     * }.setOnSettingsListener { … }.
     */
    fun setOnQuitListener(listener: (() -> Unit)): PermissionDeniedDialog {
        quitListener = listener
        return this
    }

    fun setOnSettingsListener(listener: (() -> Unit)): PermissionDeniedDialog {
        settingsListener = listener
        return this
    }

    /**
     * 1存储
     * 2相机
     * 3位置
     * 4麦克风
     */
    var type: Int = type

    private val layoutId = R.layout.dialog_permission_tip

    /**
     * Replaces the base width ratio with 0.8 of the screen width.
     */
    override fun setWidthScale(): Float {
        return 0.8f
    }

    /**
     * Both callbacks stay null unless set, and a button click then only dismisses.
     */
    private var quitListener: (() -> Unit)? = null
    private var settingsListener: (() -> Unit)? = null
}
