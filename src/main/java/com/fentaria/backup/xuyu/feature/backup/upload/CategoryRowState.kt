package com.fentaria.backup.xuyu.feature.backup.upload

/** 某分类下已选文件及「分类勾选」状态 */
data class CategoryRowState(
    val kind: BackupPickKind,
    var pickedFiles: List<BackupLocalFile>,
    var categoryChecked: Boolean,
)
