/*
 * Holds one file's export outcome; downloadUrl and failReason may each be null.
 */
package com.fentaria.backup.xuyu.feature.backup.recover

data class RestoreExportFileResult(
    val fileName: String,
    val folderPath: String,
    val downloadUrl: String?,
    val failReason: String?
)
