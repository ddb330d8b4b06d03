package com.fentaria.backup.xuyu.feature.imagetools.stitch.model

import com.chad.library.adapter.base.entity.MultiItemEntity

/** One picture of the stitch chooser: its path, its grid cell type (1 or 2) and whether it is picked. */
class ChoosePicBean(val url: String, val type: Int) : MultiItemEntity {
    var isChecked: Boolean = false

    override val itemType: Int
        get() = type
}
