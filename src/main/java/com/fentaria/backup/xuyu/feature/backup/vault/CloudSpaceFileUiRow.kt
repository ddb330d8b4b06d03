/*
 * Pairs a cloud record with a mutable selection flag that the file adapter's checkbox updates.
 */
package com.fentaria.backup.xuyu.feature.backup.vault

import androidx.annotation.NonNull

data class CloudSpaceFileUiRow(
    @NonNull val item: CloudSpaceRecordItem,
    var selected: Boolean,
)
