/*
 * Turns lambdas into Android listeners: textChangedListener builds a TextWatcherBuilder, runs the
 * block to store the onTextChanged callback and adds it, ignoring before and after changes.
 * onCheckedChange replaces the group's listener with one that forwards to the lambda.
 */
package unnamed

import android.text.Editable
import android.text.TextWatcher
import android.widget.RadioGroup
import android.widget.TextView

/**
 * Listener DSL: `textView.textChangedListener { onTextChanged { s, start, before, count -> } }`
 * and `radioGroup.onCheckedChange { group, checkedId -> }`.
 */
class TextWatcherBuilder : TextWatcher {
    private var onChanged: ((CharSequence?, Int, Int, Int) -> Unit)? = null

    fun onTextChanged(listener: (CharSequence?, Int, Int, Int) -> Unit) {
        onChanged = listener
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        onChanged?.invoke(s, start, before, count)
    }

    override fun afterTextChanged(s: Editable?) {}
}

/**
 * addTextChangedListener adds rather than replaces, so each call stacks one more watcher on the
 * view.
 */
fun TextView.textChangedListener(init: TextWatcherBuilder.() -> Unit) {
    addTextChangedListener(TextWatcherBuilder().apply(init))
}

fun RadioGroup.onCheckedChange(listener: (group: RadioGroup?, checkedId: Int) -> Unit) {
    setOnCheckedChangeListener { group, checkedId -> listener(group, checkedId) }
}
