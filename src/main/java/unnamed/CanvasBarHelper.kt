package unnamed

import android.app.Activity
import android.view.View
import com.gyf.immersionbar.ImmersionBar

/**
 * Bar styling of the image-tool screens through ImmersionBar. The screens use several names for three
 * operations: pad a top bar by the status-bar height, pick dark or light status-bar icons, pick dark or
 * light navigation-bar icons.
 */
object CanvasBarHelper {

    /** Adds the status-bar height to [view]'s top padding and height so it sits below the status bar. */
    fun setTitleBar(activity: Activity, view: View) = ImmersionBar.setTitleBar(activity, view)
    fun fitTopBar(activity: Activity, view: View) = setTitleBar(activity, view)
    fun plusPaddingStatus(activity: Activity, view: View) = setTitleBar(activity, view)
    fun setupHeaderBar(activity: Activity, view: View) = setTitleBar(activity, view)
    fun setupTopBar(activity: Activity, view: View) = setTitleBar(activity, view)
    fun setup(activity: Activity, view: View) = setTitleBar(activity, view)
    fun fitStatusBar(activity: Activity, view: View) = setTitleBar(activity, view)

    /** Dark status-bar icons when [darkFont] is true (light screens), light icons otherwise. */
    fun setLightStatusBar(activity: Activity, darkFont: Boolean) =
        ImmersionBar.with(activity).statusBarDarkFont(darkFont).init()
    fun applyBarStyle(activity: Activity, darkFont: Boolean) = setLightStatusBar(activity, darkFont)
    fun applyStatusBar(activity: Activity, darkFont: Boolean) = setLightStatusBar(activity, darkFont)
    fun applyStatusBarMode(activity: Activity, darkFont: Boolean) = setLightStatusBar(activity, darkFont)
    fun setStatusBarMode(activity: Activity, darkFont: Boolean) = setLightStatusBar(activity, darkFont)

    fun setNavigationBarDarkIcon(activity: Activity, dark: Boolean) =
        ImmersionBar.with(activity).navigationBarDarkIcon(dark).init()
}
