/*
 * A confirmation dialog built by chaining setters: each setter only stores a text or listener in a
 * field and returns the same dialog. The layout comes from getContentViewId, and init copies the
 * stored fields into its views. A change made through a setter after init has run therefore never
 * reaches the views through this code. Each button runs its optional listener and then dismisses
 * the dialog.
 */
package com.fentaria.backup.xuyu.feature.backup.vault

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.fentaria.backup.xuyu.R
import unnamed.BaseDialog
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import kotlin.math.roundToInt

class BackupDeleteConfirmDialog(@NonNull context: Activity) : BaseDialog(context) {
    override fun getContentViewId(): Int {
        return R.layout.dialog_backup_delete_confirm
    }

    @Nullable
    private var titleText: CharSequence? = null

    @Nullable
    private var contentText: CharSequence? = null

    @Nullable
    private var confirmButtonText: CharSequence? = null

    @Nullable
    private var cancelButtonText: CharSequence? = null

    @Nullable
    private var onConfirmListener: (() -> Unit)? = null

    @Nullable
    private var onCancelListener: (() -> Unit)? = null

    /**
     * A null or blank title hides the title view and gives the content a 28dp top margin,
     * otherwise 12dp. Both are converted to pixels, so at density 2.75 that is 77px or 33px.
     */
    public override fun init() {
        val density = context.resources.displayMetrics.density
        val params = findViewById<TextView>(R.id.tv_content).layoutParams as LinearLayout.LayoutParams
        val title = titleText
        // isBlank also catches whitespace-only titles, such as " ", so these hide the title as
        // well.
        if (title == null || title.isBlank()) {
            findViewById<TextView>(R.id.tv_title).visibility = View.GONE
            params.topMargin = (28 * density).roundToInt()
        } else {
            findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_title).text = titleText
            params.topMargin = (12 * density).roundToInt()
        }
        // The margin is changed on the params object, so it is set back on the view for the change
        // to apply.
        findViewById<TextView>(R.id.tv_content).layoutParams = params
        // A null field leaves that view's text as it comes from the layout.
        contentText?.let { findViewById<TextView>(R.id.tv_content).text = it }
        confirmButtonText?.let { findViewById<TextView>(R.id.bt_confirm).text = it }
        cancelButtonText?.let { findViewById<TextView>(R.id.bt_cancel).text = it }
        // The dialog dismisses even if no confirm listener was set, and the listener runs before
        // dismiss.
        findViewById<TextView>(R.id.bt_confirm).setOnClickListener {
            onConfirmListener?.invoke()
            dismiss()
        }
        findViewById<TextView>(R.id.bt_cancel).setOnClickListener {
            onCancelListener?.invoke()
            dismiss()
        }
    }

    @NonNull
    fun setTitleText(@Nullable text: CharSequence?): BackupDeleteConfirmDialog {
        this.titleText = text
        return this
    }

    @NonNull
    fun setContentText(@Nullable text: CharSequence?): BackupDeleteConfirmDialog {
        contentText = text
        return this
    }

    @NonNull
    fun setConfirmButtonText(@Nullable text: CharSequence?): BackupDeleteConfirmDialog {
        confirmButtonText = text
        return this
    }

    @NonNull
    fun setCancelButtonText(@Nullable text: CharSequence?): BackupDeleteConfirmDialog {
        cancelButtonText = text
        return this
    }

    @NonNull
    fun setOnConfirmListener(@NonNull listener: () -> Unit): BackupDeleteConfirmDialog {
        onConfirmListener = listener
        return this
    }

    @NonNull
    fun setOnCancelListener(@NonNull listener: () -> Unit): BackupDeleteConfirmDialog {
        onCancelListener = listener
        return this
    }

    override fun setWidthScale(): Float {
        return 0.8f
    }
}
