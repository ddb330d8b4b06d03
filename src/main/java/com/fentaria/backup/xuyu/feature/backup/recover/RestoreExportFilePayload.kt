/*
 * Pairs a folder path with a file name to identify one file.
 */
package com.fentaria.backup.xuyu.feature.backup.recover

data class RestoreExportFilePayload(
    val folderPath: String,
    val fileName: String
)
