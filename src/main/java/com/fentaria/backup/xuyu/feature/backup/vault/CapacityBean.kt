/*
 * Holds capacity figures as ready-to-show strings sharing one unit string, so no arithmetic
 * happens here.
 */
package com.fentaria.backup.xuyu.feature.backup.vault

import androidx.annotation.NonNull

data class CapacityBean(
    @NonNull val totalCapacity: String,
    @NonNull val usedCapacity: String,
    @NonNull val remainingCapacity: String,
    @NonNull val capacityUnit: String,
)
