package com.fentaria.backup.xuyu.feature.backup.recover

/** 导出任务的数据模型：任务 ID 与各文件结果 */
data class RestoreExportData(
    val taskId: String,
    val files: List<RestoreExportFileResult>
)
