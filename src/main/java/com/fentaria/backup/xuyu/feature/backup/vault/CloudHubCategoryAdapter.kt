/*
 * Shows every BackupPickKind constant as a tappable category row, one row per constant in enum
 * order. Each row's icon and title come from that constant, and a tap passes the constant to
 * onKindClick.
 */
package com.fentaria.backup.xuyu.feature.backup.vault

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.backup.upload.BackupPickKind
import androidx.annotation.NonNull

class CloudHubCategoryAdapter(
    @NonNull private val onKindClick: (BackupPickKind) -> Unit,
) : BaseQuickAdapter<BackupPickKind, BaseViewHolder>(R.layout.item_cloud_hub_category, mutableListOf()) {

    init {
        setNewInstance(BackupPickKind.values().toMutableList())
    }

    override fun convert(@NonNull holder: BaseViewHolder, @NonNull item: BackupPickKind) {
        val v = holder.itemView
        // The src drawable is cleared because the icon is drawn as a background, so a recycled
        // view cannot keep an old foreground image on top.
        v.findViewById<ImageView>(R.id.iv_category_icon).setImageDrawable(null)
        v.findViewById<ImageView>(R.id.iv_category_icon).setBackgroundResource(item.iconDrawableRes())
        // For example, a title resource of "Photos" is shown as "Photos >".
        v.findViewById<TextView>(R.id.tv_category_name).text =
            v.context.getString(item.categoryTitleRes()) + " >"
        v.setOnClickListener { onKindClick(item) }
    }
}
