/*
 * Adapts a lambda to SeekBar.OnSeekBarChangeListener: the extension makes a fresh builder, runs
 * the init block on it to store the progress callback, then installs it. Only progress changes
 * reach the lambda; touch start and stop are ignored.
 */
package unnamed

import android.widget.SeekBar

/** Listener DSL: `seekBar.onSeekBarChangeListener { onProgressChanged { seekBar, progress, fromUser -> } }`. */
class SeekBarChangeListenerBuilder : SeekBar.OnSeekBarChangeListener {
    private var onChanged: ((SeekBar?, Int, Boolean) -> Unit)? = null

    fun onProgressChanged(listener: (SeekBar?, Int, Boolean) -> Unit) {
        onChanged = listener
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        onChanged?.invoke(seekBar, progress, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}

fun SeekBar.onSeekBarChangeListener(init: SeekBarChangeListenerBuilder.() -> Unit) {
    setOnSeekBarChangeListener(SeekBarChangeListenerBuilder().apply(init))
}
