/*
 * Wraps a list of file payloads as a single request body.
 */
package com.fentaria.backup.xuyu.feature.backup.recover

data class RestoreExportRequestBody(
    val files: List<RestoreExportFilePayload>
)
