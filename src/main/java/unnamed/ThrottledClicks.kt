package unnamed

import android.view.View
import com.jakewharton.rxbinding2.view.RxView
import java.util.concurrent.TimeUnit

object ThrottledClicks {
    /**
     * Only the first click in each one-second window calls onEvent; later taps in that second are
     * dropped, not queued.
     */
    fun setOnClickThrottled(view: View, onEvent: ClickListener) {
        RxView.clicks(view)
            .throttleFirst(1, TimeUnit.SECONDS) // Ignore events that occur in the next second
            .subscribe { onEvent.onClick() }
    }

    fun setOnClickThrottledLong(view: View, onEvent: ClickListener) {
        RxView.clicks(view)
            .throttleFirst(2, TimeUnit.SECONDS) // Ignore events that occur in the next 2 seconds
            .subscribe { onEvent.onClick() }
    }

    /** Same as [setOnClickThrottledLong]; the camera screen calls it by this name. */
    fun setOnClickListenerThrottledLong(view: View, onEvent: ClickListener) = setOnClickThrottledLong(view, onEvent)

    interface ClickListener {
        fun onClick()
    }

    /** A [ClickListener] whose callback may be written as onThrottledClick or onClick; each calls the other. */
    interface OnThrottledClickListener : ClickListener {
        fun onThrottledClick(): Unit = onClick()
        override fun onClick(): Unit = onThrottledClick()
    }
}
