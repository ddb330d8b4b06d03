/*
 * Lists the backup categories and maps each one to its icon, category title, picker title and
 * layout style. Every mapping is an exhaustive when, so a new constant does not compile until each
 * mapping covers it. Only IMAGE and VIDEO get the grid.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import com.fentaria.backup.xuyu.R

/** 可备份的文件类别；声明顺序即 extras 中的 ordinal、上传与列表顺序。 */
enum class BackupPickKind {
    IMAGE,
    VIDEO,
    DOCUMENT,
    AUDIO;

    /** 类别图标（作为 View 背景使用）。 */
    fun iconDrawableRes(): Int = when (this) {
        IMAGE -> R.mipmap.backup_circle_purple
        VIDEO -> R.mipmap.backup_circle_orange
        DOCUMENT -> R.mipmap.backup_icon_document
        AUDIO -> R.mipmap.backup_icon_audio
    }

    /** 类别名称（分类行、进度行）。 */
    fun categoryTitleRes(): Int = when (this) {
        IMAGE -> R.string.backup_kind_image
        VIDEO -> R.string.backup_kind_video
        DOCUMENT -> R.string.backup_kind_document
        AUDIO -> R.string.backup_kind_audio
    }

    /** 选择文件页标题。 */
    fun titleRes(): Int = when (this) {
        IMAGE -> R.string.backup_pick_title_image
        VIDEO -> R.string.backup_pick_title_video
        DOCUMENT -> R.string.backup_pick_title_document
        AUDIO -> R.string.backup_pick_title_audio
    }

    /** 图片、视频用 4 列网格，音频、文档用列表。 */
    fun useGridLayout(): Boolean = this == IMAGE || this == VIDEO
}
