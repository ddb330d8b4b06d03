/*
 * Request payload carrying all the files to delete in one request.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

data class BackupDeleteFileRequestBody(
    val files: List<BackupDeleteFileEntry>
)
