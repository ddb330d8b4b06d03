package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan

/**
 * Builds styled text piece by piece: each set* call styles the text given by the last append().
 */
class SpanBuilder {
    private val builder = SpannableStringBuilder()
    private var start = 0

    fun append(text: CharSequence): SpanBuilder {
        start = builder.length
        builder.append(text)
        return this
    }

    fun setForegroundColor(color: Int): SpanBuilder = setSpan(ForegroundColorSpan(color))

    fun setClickSpan(span: ClickableSpan): SpanBuilder = setSpan(span)

    private fun setSpan(span: Any): SpanBuilder {
        builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun create(): SpannableStringBuilder = builder
}
