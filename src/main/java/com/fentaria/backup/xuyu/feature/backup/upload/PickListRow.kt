/*
 * Closed set of pick-list rows: a text header, a media cell or a file cell. Both cells carry a
 * mutable selected flag, and only file cells record a kind.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

/** 列表一行：分组头 / 影音单元格 / 文件类行 */
sealed class PickListRow {
    data class Header(val label: String) : PickListRow()

    data class MediaCell(
        val file: BackupLocalFile,
        var selected: Boolean,
    ) : PickListRow()

    data class FileCell(
        val file: BackupLocalFile,
        var selected: Boolean,
        val kind: BackupPickKind,
    ) : PickListRow()
}
