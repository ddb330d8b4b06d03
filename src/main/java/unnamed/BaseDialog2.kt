/*
 * Base class for dialogs with a fixed layout, a computed width and optional enter and exit
 * animations. onCreate checks the layout id, removes the title bar, inflates the layout, and
 * applies a transparent background, the width and the dim. It then makes the dialog non-cancelable
 * and calls the subclass's init. onAttachedToWindow applies the width again and starts the show
 * animator if the subclass supplies one. dismiss plays the dismiss animator first and closes the
 * window only when it ends or is cancelled, or closes at once when there is none.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorSet
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Window
import android.view.WindowManager
import com.fentaria.backup.xuyu.R

abstract class BaseDialog2(context: Context) : Dialog(context, R.style.BaseNewDialog) {
    // 存储窗口显示参数
    val displayMetrics: DisplayMetrics = context.resources.displayMetrics
    // 窗口宽度比例
    var widthRatio: Float = 0.85f
    // 存储上下文引用
    val dialogContext: Context = context
    // 存储窗口显示动画引用
    var showAnimator: AnimatorSet? = null
    // 存储窗口销毁动画引用
    var dismissAnimator: AnimatorSet? = null

    abstract fun init()
    abstract fun getContentViewId(): Int

    // 设置窗口宽度比例（子类可重写）
    open fun setWidthScale(): Float = widthRatio
    // 定义子类自定义的窗口显示动画（子类可重写）
    open fun createShowAnimator(): AnimatorSet? = null
    // 定义子类自定义的窗口销毁动画（子类可重写）
    open fun createDismissAnimator(): AnimatorSet? = null

    // 计算窗口宽度（处理特殊值逻辑）
    private fun calculateWidth(): Int {
        // The scale comes from the overridable setWidthScale, so subclasses change the width by
        // overriding it. For example, 1080 px wide at 0.85 gives 918 px.
        val scale = setWidthScale()
        return when {
            // 比例<=0时使用包裹内容
            scale <= 0 -> WindowManager.LayoutParams.WRAP_CONTENT
            // 比例>=1时使用匹配父级
            scale >= 1 -> WindowManager.LayoutParams.MATCH_PARENT
            // 计算实际像素宽度
            else -> (displayMetrics.widthPixels * scale).toInt()
        }
    }

    // 创建动画监听器
    private fun createAnimationListener(
        onStart: (Animator) -> Unit = {},
        onEnd: (Animator) -> Unit = {},
        onCancel: (Animator) -> Unit = {},
        onRepeat: (Animator) -> Unit = {}
    ) = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) = onStart(animation)
        override fun onAnimationEnd(animation: Animator) = onEnd(animation)
        override fun onAnimationCancel(animation: Animator) = onCancel(animation)
        override fun onAnimationRepeat(animation: Animator) = onRepeat(animation)
    }

    // 安全关闭窗口（先尝试动画，无动画则直接关闭）
    override fun dismiss() {
        // 执行销毁动画
        dismissAnimator = createDismissAnimator()?.apply {
            // Without this listener the animated branch would never reach the real dismiss and the
            // dialog would stay open. A new animator is built on every dismiss call.
            addListener(
                createAnimationListener(
                    // 执行默认关闭
                    onEnd = { dismissSuper() },
                    onCancel = { dismissSuper() }
                )
            )
        }

        // 执行销毁动画，否则直接关闭弹窗
        dismissAnimator?.start() ?: dismissSuper()
    }

    // 供内部调用的父类 dismiss 方法
    fun dismissSuper() {
        // 执行默认关闭
        super.dismiss()
    }

    /**
     * Setting attributes back onto the window is what makes the window manager apply the new
     * width.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // 设置窗口布局参数
        window?.attributes = window?.attributes?.apply {
            // 应用计算后的宽度
            width = calculateWidth()
        }

        // 执行显示动画（如果有）
        showAnimator = createShowAnimator()?.apply {
            // Only cancellation closes the dialog. A normal end leaves it shown.
            addListener(
                createAnimationListener(
                    onCancel = { dismissSuper() } // 动画取消时直接关闭
                )
            )
        }

        // 启动显示动画
        showAnimator?.start()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 检查布局资源有效性
        if (getContentViewId() <= 0) {
            // Zero or a negative id is rejected before any view is inflated.
            throw IllegalArgumentException("Layout resource ID must be defined")
        }

        // 配置窗口特性
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content is set.
        setContentView(getContentViewId())

        // 应用窗口样式
        window?.apply {
            // 设置透明背景
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // 应用初始尺寸
            attributes = attributes.apply {
                width = calculateWidth()
                // 设置背景变暗程度（50%）
                dimAmount = 0.5f
            }
        }

        // 配置关闭行为（默认不可取消）
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // init runs last, so subclasses can look up views in the inflated layout.
        init()
    }
}
