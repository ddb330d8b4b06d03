package com.fentaria.backup.xuyu.feature.backup.upload

import java.io.Serializable

/**
 * 单个本地文件。
 */
data class BackupLocalFile(
    val id: Long,
    val uriString: String,
    val displayName: String,
    val sizeBytes: Long,
    val dateModified: Long,
) : Serializable
