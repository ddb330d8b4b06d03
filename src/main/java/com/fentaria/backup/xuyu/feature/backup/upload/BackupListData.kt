package com.fentaria.backup.xuyu.feature.backup.upload

/**
 * 分页的备份列表数据（`total`、`pageNo`、`pageSize`、`list`）。
 */
data class BackupListData(
    val total: Int,
    val pageNo: Int,
    val pageSize: Int,
    val list: List<BackupListItem>,
)
