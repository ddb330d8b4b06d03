package unnamed

import com.fentaria.backup.xuyu.app.MyApplication

/**
 * Toasts without a caller context: the same toasts as [showShortToast]/[showLongToast], on the
 * application context.
 */
object ToastUtils {

    fun showShort(text: CharSequence) = MyApplication.CONTEXT.showShortToast(text.toString())

    fun showLong(text: CharSequence) = MyApplication.CONTEXT.showLongToast(text.toString())
}
