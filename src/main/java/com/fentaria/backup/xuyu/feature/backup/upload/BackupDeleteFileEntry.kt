/*
 * Names one backed-up file to delete by its folder path and file name.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

data class BackupDeleteFileEntry(
    val folderPath: String,
    val fileName: String
)
