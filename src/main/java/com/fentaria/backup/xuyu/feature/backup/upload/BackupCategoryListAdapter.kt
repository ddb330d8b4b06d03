/*
 * Binds each CategoryRowState to a backup category row that shows an icon, a title, a tap area and
 * a checkbox. Taps on the tap area go to onGoSelect, and checkbox changes go to onCategoryChecked,
 * each with the row's BackupPickKind. The adapter never writes back to the item. The owner must
 * therefore update categoryChecked itself, or a rebind will restore the old state.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.CheckBox
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fentaria.backup.xuyu.R

class BackupCategoryListAdapter(
    data: MutableList<CategoryRowState>,
    private val onGoSelect: (BackupPickKind) -> Unit,
    private val onCategoryChecked: (BackupPickKind, Boolean) -> Unit
) : BaseQuickAdapter<CategoryRowState, BaseViewHolder>(R.layout.item_backup_category_row, data) {

    override fun convert(holder: BaseViewHolder, item: CategoryRowState) {
        val iv = holder.itemView.findViewById<ImageView>(R.id.iv_category_icon)
        // Clears any foreground image left from a recycled row, so the icon comes only from the
        // background resource.
        iv.setImageDrawable(null)
        iv.setBackgroundResource(item.kind.iconDrawableRes())

        // The resolved category title gets " >" appended, so "Photos" would be shown as "Photos
        // >".
        holder.itemView.findViewById<TextView>(R.id.tv_category_name).setText(
            holder.itemView.context.getString(item.kind.categoryTitleRes()) + " >"
        )

        holder.itemView.findViewById<LinearLayout>(R.id.ll_go_select).setOnClickListener {
            onGoSelect(item.kind)
        }

        // Detach the listener while binding so a recycled row does not fire the callback.
        val cb = holder.itemView.findViewById<CheckBox>(R.id.cb_category)
        cb.setOnCheckedChangeListener(null)
        cb.isChecked = item.categoryChecked
        // The lambda captures this bind's item, so a rebind replaces it with the new row's kind.
        cb.setOnCheckedChangeListener { _, isChecked ->
            onCategoryChecked(item.kind, isChecked)
        }
    }
}
