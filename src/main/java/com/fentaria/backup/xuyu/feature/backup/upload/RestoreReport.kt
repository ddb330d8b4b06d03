/*
 * Sends a task id and per-item report payloads to the restore report endpoint and turns the
 * response into a success flag. It posts through ApiClient.postJsonWithCode and decodes the body
 * as ApiResult using RestoreReportParsed. It returns true only when the decoded business code is
 * 200, and the HTTP status is logged but not checked.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.util.Log
import com.google.gson.JsonSyntaxException
import com.fentaria.backup.xuyu.bean.ApiResult
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreReportItemPayload
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreReportRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.ApiClient
import unnamed.ApiService
import unnamed.NEW_URL

suspend fun restoreReport(taskId: String, items: List<RestoreReportItemPayload>): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            val url = ApiService.getUrl(NEW_URL, "ntyyap/agmbrv/backupCloud/restore/export/report.json")
            val bodyJson = ApiClient.toJson(RestoreReportRequestBody(taskId, items))
            Log.d("Ok", "restoreReport url=$url taskId=$taskId items=${items.size}")
            val (code, raw) = ApiClient.postJsonWithCode(url, bodyJson)
            Log.d("Ok", "restoreReport http=$code bodyLen=${raw?.length}")
            val parsed: ApiResult<Any>? = try {
                // Malformed JSON yields a null parsed value, so ok becomes false instead of
                // reaching the outer catch.
                ApiClient.gson.fromJson(raw, RestoreReportParsed().type)
            } catch (e: JsonSyntaxException) {
                null
            }
            val ok = parsed?.code == 200
            if (!ok) {
                Log.w(
                    "Ok", "restoreReport fail http=$code code=${parsed?.code} message=${parsed?.message} raw=$raw"
                )
            }
            ok
        } catch (e: Exception) {
            Log.e("Ok", "restoreReport ${e.message}", e)
            false
        }
    }
}
