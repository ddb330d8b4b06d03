/*
 * Groups the per-file restore outcomes under one task id for reporting.
 */
package com.fentaria.backup.xuyu.feature.backup.recover

data class RestoreReportRequestBody(
    val taskId: String,
    val items: List<RestoreReportItemPayload>
)
