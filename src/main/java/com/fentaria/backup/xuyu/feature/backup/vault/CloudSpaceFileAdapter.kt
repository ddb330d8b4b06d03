/*
 * Binds CloudSpaceFileUiRow items to file rows showing name, formatted size with the
 * statusSavedRes text, a kind-based thumbnail and a checkbox. Selection state lives in each row
 * object: a checkbox change writes the row's selected flag and then reports the item through
 * onToggle.
 */
package com.fentaria.backup.xuyu.feature.backup.vault

import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.backup.upload.BackupPickKind
import com.fentaria.backup.xuyu.feature.backup.upload.BackupSizeFormat
import androidx.annotation.NonNull

class CloudSpaceFileAdapter(
    private val statusSavedRes: Int,
    @NonNull private val onToggle: (item: CloudSpaceRecordItem, selected: Boolean) -> Unit,
) : BaseQuickAdapter<CloudSpaceFileUiRow, BaseViewHolder>(R.layout.item_cloud_space_file_row, mutableListOf()) {

    /**
     * Only images and videos with a usable thumbUrl load through Glide. Every other case shows a
     * fixed icon, using CENTER_INSIDE so the icon is not cropped.
     */
    private fun bindThumb(iv: ImageView, item: CloudSpaceRecordItem) {
        when (item.kind) {
            BackupPickKind.IMAGE, BackupPickKind.VIDEO -> {
                // Trimming makes a whitespace-only URL empty, so it maps to null and takes the
                // placeholder path.
                val url = item.thumbUrl?.trim()?.takeIf { it.isNotEmpty() }
                val placeholderRes =
                    if (item.kind == BackupPickKind.IMAGE) {
                        R.mipmap.backup_circle_purple
                    } else {
                        R.mipmap.backup_circle_orange
                    }
                if (url != null) {
                    iv.scaleType = ImageView.ScaleType.CENTER_CROP
                    Glide.with(iv).load(url).centerCrop().placeholder(placeholderRes).error(placeholderRes).into(iv)
                } else {
                    // This clears any Glide request still pending on this recycled view, so an
                    // earlier load cannot later replace the placeholder.
                    Glide.with(iv).clear(iv)
                    iv.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    iv.setImageResource(placeholderRes)
                }
            }
            BackupPickKind.DOCUMENT -> {
                Glide.with(iv).clear(iv)
                iv.scaleType = ImageView.ScaleType.CENTER_INSIDE
                iv.setImageResource(R.mipmap.backup_icon_document)
            }
            BackupPickKind.AUDIO -> {
                Glide.with(iv).clear(iv)
                iv.scaleType = ImageView.ScaleType.CENTER_INSIDE
                iv.setImageResource(R.mipmap.backup_icon_audio)
            }
        }
    }

    override fun convert(@NonNull holder: BaseViewHolder, @NonNull row: CloudSpaceFileUiRow) {
        val v = holder.itemView
        val item = row.item
        v.findViewById<TextView>(R.id.tv_file_name).text = item.displayName
        v.findViewById<TextView>(R.id.tv_file_meta).text =
            BackupSizeFormat.format(item.sizeBytes) + " · " + v.context.getString(statusSavedRes)
        bindThumb(v.findViewById(R.id.iv_thumb), item)
        val cb = v.findViewById<CheckBox>(R.id.cb_select)
        // The old listener is removed before setting isChecked, so binding a recycled row does not
        // fire onToggle or overwrite another row's flag.
        cb.setOnCheckedChangeListener(null)
        cb.isChecked = row.selected
        cb.setOnCheckedChangeListener { _, checked ->
            row.selected = checked
            onToggle(item, checked)
        }
    }
}
