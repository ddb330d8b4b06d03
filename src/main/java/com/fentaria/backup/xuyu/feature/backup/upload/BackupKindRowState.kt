/*
 * Three display states for one kind's row in the progress list.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

enum class BackupKindRowState {
    WAITING,
    UPLOADING,
    DONE,
}
