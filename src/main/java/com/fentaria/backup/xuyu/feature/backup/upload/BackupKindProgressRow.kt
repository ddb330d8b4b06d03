/*
 * Pairs a pick kind with the mutable state the adapter displays.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

data class BackupKindProgressRow(
    val kind: BackupPickKind,
    var rowState: BackupKindRowState,
)
