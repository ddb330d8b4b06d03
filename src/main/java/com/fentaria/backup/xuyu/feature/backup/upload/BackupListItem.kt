package com.fentaria.backup.xuyu.feature.backup.upload

/**
 * [BackupListData.list] 中的一项（含缩略图地址与更新时间）。
 */
data class BackupListItem(
    val fileName: String,
    val fileSize: Long,
    val folderPath: String,
    val fileType: String,
    val thumbnailUrl: String?,
    val updateTime: String,
)
