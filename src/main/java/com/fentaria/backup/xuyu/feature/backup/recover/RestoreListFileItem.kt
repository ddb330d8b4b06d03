/*
 * Describes one listed file; only its type and thumbnail URL may be null.
 */
package com.fentaria.backup.xuyu.feature.backup.recover

data class RestoreListFileItem(
    val fileName: String,
    val fileType: String?,
    val fileSize: Long,
    val thumbnailUrl: String?
)
