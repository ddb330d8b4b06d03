/*
 * One restored file's outcome: its folder, name, success flag and failure reason.
 */
package com.fentaria.backup.xuyu.feature.backup.recover

data class RestoreReportItemPayload(
    val folderPath: String,
    val fileName: String,
    val success: Boolean,
    val failReason: String
)
