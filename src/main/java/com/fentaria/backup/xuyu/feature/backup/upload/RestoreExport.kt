/*
 * Posts a list of file payloads to the restore-export endpoint as JSON and returns the decoded
 * ApiResult. Transport, HTTP, empty-body and parse failures all return null. The blocking OkHttp
 * call runs on the IO dispatcher and is tied to the caller's Job, so cancelling the coroutine
 * cancels the request, and a cancelled call surfaces as CancellationException rather than null.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.util.Log
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.fentaria.backup.xuyu.bean.ApiResult
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreExportData
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreExportFilePayload
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreExportRequestBody
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import unnamed.ApiClient
import unnamed.ApiService
import unnamed.NEW_URL

suspend fun restoreExport(files: List<RestoreExportFilePayload>): ApiResult<RestoreExportData>? {
    return withContext(Dispatchers.IO) {
        try {
            val url = ApiService.getUrl(NEW_URL, "ntyyap/agmbrv/backupCloud/restore/export.json")
            val bodyJson = ApiClient.toJson(RestoreExportRequestBody(files))
            Log.d("Ok", "restoreExport url=$url count=${files.size}")
            val body = bodyJson.toRequestBody(BackupTools.JSON_UTF8)
            val request = Request.Builder().url(url).post(body).build()
            val call = BackupTools.backupUploadClient.newCall(request)
            // Cancelling the coroutine aborts the blocking HTTP call
            coroutineContext[Job]?.invokeOnCompletion { call.cancel() }
            try {
                call.execute().use { res ->
                    val raw = res.body?.string()
                    Log.d("Ok", "restoreExport http=${res.code} bodyLen=${raw?.length}")
                    // The empty body is checked before the status, so an error response with no
                    // body also yields null, just as one with a body does.
                    if (raw.isNullOrBlank()) {
                        Log.w("Ok", "restoreExport empty body http=${res.code}")
                        return@use null
                    }
                    if (!res.isSuccessful) {
                        Log.w("Ok", "restoreExport http error code=${res.code} raw=$raw")
                        return@use null
                    }
                    // Malformed JSON becomes null here instead of reaching the outer catch, so it
                    // is logged as a parse failure along with the raw text.
                    val parsed: ApiResult<RestoreExportData>? = try {
                        ApiClient.gson.fromJson(raw, object : TypeToken<ApiResult<RestoreExportData>>() {}.type)
                    } catch (e: JsonSyntaxException) {
                        null
                    }
                    if (parsed == null) {
                        Log.w("Ok", "restoreExport json parse fail raw=$raw")
                        return@use null
                    }
                    // A non-200 business code is only logged, and the parsed result is still
                    // returned so the caller can read its code and message.
                    if (parsed.code != 200) {
                        Log.w("Ok", "restoreExport biz fail code=${parsed.code} message=${parsed.message} raw=$raw")
                    }
                    parsed
                }
            } catch (e: IOException) {
                // OkHttp reports a cancelled call as IOException. Converting it to
                // CancellationException lets the handler below rethrow it instead of returning
                // null.
                if (call.isCanceled()) {
                    Log.d("Ok", "restoreExport io canceled")
                    throw CancellationException("restoreExport canceled")
                }
                throw e
            }
        } catch (e: CancellationException) {
            Log.d("Ok", "restoreExport canceled")
            throw e
        } catch (e: Exception) {
            Log.e("Ok", "restoreExport ${e.message}", e)
            null
        }
    }
}
