/*
 * Describes one picker grid entry: a file path, its kind, and whether the user has selected it.
 */
package com.fentaria.backup.xuyu.feature.imagetools.picker.model

import com.chad.library.adapter.base.entity.MultiItemEntity

data class SelectPictureBean(
    val path: String,
    val type: Int,
    var isSelected: Boolean = false,
) : MultiItemEntity {
    /**
     * The multi-type adapter picks the cell layout from type, which is TYPE_CAMERA or TYPE_IMAGE.
     */
    override val itemType: Int get() = type

    companion object {
        const val TYPE_CAMERA = 0
        const val TYPE_IMAGE = 1
    }
}
