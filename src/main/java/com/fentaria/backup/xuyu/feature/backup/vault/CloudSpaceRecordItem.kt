/*
 * Holds one backup item's id, name, byte size, kind, folder path and optional thumbnail URL as a
 * Serializable value.
 */
package com.fentaria.backup.xuyu.feature.backup.vault

import com.fentaria.backup.xuyu.feature.backup.upload.BackupPickKind

import java.io.Serializable

/**
 * Generated equality compares all six fields, so matching recordId alone does not make two items
 * equal.
 */
data class CloudSpaceRecordItem(
    val recordId: String,
    val displayName: String,
    val sizeBytes: Long,
    val kind: BackupPickKind,
    val folderPath: String,
    val thumbUrl: String? = null,
) : Serializable
