/*
 * Binds each backup-kind row to one list item: the icon and title come from the row's kind, and
 * rowState picks whether neither indicator, a spinning loading icon or a done mark is shown. The
 * state is read on every bind, so changing a row's mutable rowState shows only when that item is
 * bound again. Every branch sets both indicator views, because recycled item views keep their old
 * visibility and animation.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fentaria.backup.xuyu.R

class BackupKindProgressAdapter(data: MutableList<BackupKindProgressRow>) :
    BaseQuickAdapter<BackupKindProgressRow, BaseViewHolder>(R.layout.item_backup_kind_progress, data) {

    /**
     * Builds a new animation on each call: one full turn about the view's centre (0.5 of its own
     * width and height).
     */
    private fun loadingRotateAnimation(): RotateAnimation =
        RotateAnimation(
            0f,
            360f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
        ).apply {
            duration = 900L
            // Spins until cleared; the WAITING and DONE branches call clearAnimation to stop it.
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }

    public override fun convert(holder: BaseViewHolder, item: BackupKindProgressRow) {
        with(holder.itemView) {
            findViewById<ImageView>(R.id.iv_kind_icon).apply {
                // Removes any leftover drawable so that only the background resource shows the
                // kind icon.
                setImageDrawable(null)
                setBackgroundResource(item.kind.iconDrawableRes())
            }
            findViewById<TextView>(R.id.tv_kind_name).text = context.getString(item.kind.categoryTitleRes())

            when (item.rowState) {
                BackupKindRowState.WAITING -> {
                    findViewById<ImageView>(R.id.iv_kind_loading).apply {
                        clearAnimation()
                        visibility = View.GONE
                    }
                    findViewById<ImageView>(R.id.iv_kind_done).visibility = View.GONE
                }
                BackupKindRowState.UPLOADING -> {
                    findViewById<ImageView>(R.id.iv_kind_done).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_kind_loading).apply {
                        visibility = View.VISIBLE
                        // Drops any running spin first, so rebinding an uploading row restarts the
                        // turn from 0 degrees.
                        clearAnimation()
                        startAnimation(loadingRotateAnimation())
                    }
                }
                BackupKindRowState.DONE -> {
                    findViewById<ImageView>(R.id.iv_kind_loading).apply {
                        clearAnimation()
                        visibility = View.GONE
                    }
                    findViewById<ImageView>(R.id.iv_kind_done).visibility = View.VISIBLE
                }
            }
        }
    }
}
