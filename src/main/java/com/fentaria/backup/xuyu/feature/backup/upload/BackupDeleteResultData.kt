/*
 * Result of a delete request: success and failure counts plus per-file outcomes.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

data class BackupDeleteResultData(
    val successCount: Int,
    val failCount: Int,
    val items: List<BackupDeleteResultItem>
)
