package com.fentaria.backup.xuyu.feature.backup.upload

import android.util.Log
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.fentaria.backup.xuyu.bean.ApiResult
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import unnamed.ApiClient
import unnamed.ApiService
import unnamed.CoroutineScope
import unnamed.Job

object BackupTools {
    /**
     * 将 [url] 指向的文件下载到本地文件 [dest]。
     *
     * @return true 表示成功写入
     */
    suspend fun CoroutineScope.downloadToFile(url: String, dest: File): Boolean {
        val req = Request.Builder().url(url).get().build()
        val call = backupUploadClient.newCall(req)
        // 协程结束时取消 HTTP 请求
        coroutineContext[Job]?.invokeOnCompletion { call.cancel() }
        return try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) {
                    // A non-2xx status returns false before dest is opened, leaving any existing
                    // file untouched.
                    return@use false
                }
                val body = resp.body ?: return@use false
                dest.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    FileOutputStream(dest).use { output ->
                        input.copyTo(output)
                    }
                }
                true
            }
        } catch (e: IOException) {
            // Cancelling from the completion handler shows up as an IOException; rethrowing it as
            // cancellation stops a cancelled download looking like a plain failure.
            if (call.isCanceled()) {
                Log.d("Ok", "downloadToFile canceled")
                throw CancellationException("download canceled")
            }
            Log.e("Ok", "downloadToFile ${e.message}", e)
            false
        } catch (e: Exception) {
            Log.e("Ok", "downloadToFile ${e.message}", e)
            false
        }
    }

    /**
     * 调用服务端删除云端备份文件；成功时 [ApiResult.code] 为 200。
     * HTTP 非 2xx（含 401）时返回 null。
     */
    suspend fun CoroutineScope.deleteBackupFiles(
        files: List<BackupDeleteFileEntry>,
    ): ApiResult<BackupDeleteResultData>? {
        return try {
            val url = ApiService.getUrl(1, "ntyyap/agmbrv/backupCloud/deleteFile.json")
            val bodyJson = ApiClient.toJson2(BackupDeleteFileRequestBody(files))
            Log.d("Ok", "deleteFile url=$url count=${files.size}")
            val reqBody = bodyJson.toRequestBody(JSON_UTF8)
            val req = Request.Builder().url(url).post(reqBody).build()
            val call = backupUploadClient.newCall(req)
            // 协程结束时取消 HTTP 请求
            coroutineContext[Job]?.invokeOnCompletion { call.cancel() }
            try {
                val resp = call.execute()
                resp.use { r ->
                    val raw = r.body?.string()
                    Log.d("Ok", "deleteFile http=${r.code} bodyLen=${raw?.length}")
                    // This runs before the status check, so an error response with no body is
                    // logged as empty, not as an HTTP error.
                    if (raw.isNullOrBlank()) {
                        Log.w("Ok", "deleteFile empty body http=${r.code}")
                        return null
                    }
                    if (!r.isSuccessful) {
                        Log.w("Ok", "deleteFile http error code=${r.code} raw=$raw")
                        return null
                    }
                    // The anonymous subclass keeps the generic arguments at runtime, so Gson
                    // builds BackupDeleteResultData.
                    val type = object : TypeToken<ApiResult<BackupDeleteResultData>>() {}.type
                    val parsed = try {
                        ApiClient.gson.fromJson<ApiResult<BackupDeleteResultData>>(raw, type)
                    } catch (e: JsonSyntaxException) {
                        null
                    }
                    if (parsed == null) {
                        Log.w("Ok", "deleteFile parse fail raw=$raw")
                        return null
                    }
                    // A business failure still returns the parsed result so the caller can read
                    // code and message.
                    if (parsed.code != 200) {
                        Log.w("Ok", "deleteFile biz fail code=${parsed.code} message=${parsed.message} raw=$raw")
                    }
                    parsed
                }
            } catch (e: IOException) {
                if (call.isCanceled()) {
                    Log.d("Ok", "deleteFile io canceled")
                    throw CancellationException("deleteFile canceled")
                }
                // Other IO errors go to the outer handler, which logs them and returns null.
                throw e
            }
        } catch (e: CancellationException) {
            Log.d("Ok", "deleteFile canceled")
            throw e
        } catch (e: Exception) {
            Log.e("Ok", "deleteFile ${e.message}", e)
            null
        }
    }
}
