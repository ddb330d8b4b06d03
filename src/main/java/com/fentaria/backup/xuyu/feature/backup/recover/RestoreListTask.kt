/*
 * Describes one restore task; its status, times and files may be null, and files defaults to null
 * when omitted.
 */
package com.fentaria.backup.xuyu.feature.backup.recover

data class RestoreListTask(
    val taskNo: String,
    val taskStatus: String?,
    val successSize: Long,
    val startTime: String?,
    val endTime: String?,
    val failSize: Long,
    val files: List<RestoreListFileItem>? = null
)
