package unnamed

import android.content.Context
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor

/**
 * Context look-ups that work on every API level (androidx ContextCompat).
 */
object ContextColors {

    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    fun getMainExecutor(context: Context): Executor = ContextCompat.getMainExecutor(context)
}

fun setTextColor(textView: TextView, color: Int) {
    textView.setTextColor(color)
}
