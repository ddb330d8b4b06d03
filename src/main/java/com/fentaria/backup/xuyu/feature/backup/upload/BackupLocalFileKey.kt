/*
 * Identifies a local file by its id, content URI, size and modification time; equal keys mean all
 * four fields match.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

/**
 * 本地文件的比较键（上传成功后用于从选择中剔除同一文件）。
 */
data class BackupLocalFileKey(
    val id: Long,
    val uriString: String,
    val sizeBytes: Long,
    val dateModified: Long,
) {
    constructor(local: BackupLocalFile) : this(local.id, local.uriString, local.sizeBytes, local.dateModified)
}
