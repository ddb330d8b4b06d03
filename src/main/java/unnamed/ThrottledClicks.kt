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

    interface ClickListener {
        fun onClick()
    }
}
