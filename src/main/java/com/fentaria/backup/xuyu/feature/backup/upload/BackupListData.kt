package com.fentaria.backup.xuyu.feature.backup.upload

/**
 * 分页的备份列表数据（`total`、`pageNo`、`pageSize`、`list`）。
 */
data class BackupListData(
    val total: Int = 0,
    val pageNo: Int = 0,
    val pageSize: Int = 0,
    val list: List<BackupListItem> = emptyList(),
)
