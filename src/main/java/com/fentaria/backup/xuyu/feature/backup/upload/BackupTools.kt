/*
 * Talks to the backup cloud service: it lists, uploads and deletes backup files, clears restore
 * records, reads used space, requests restore exports and downloads files to disk. Requests go
 * either through the shared HttpClient helpers or through the lazily built backupUploadClient.
 * Most calls build a URL from NEW_URL and an endpoint path, send the body, and parse the reply
 * with Gson into ApiResult, treating only code 200 as success. Failures are logged under TAG and
 * turned into null, false or an empty result rather than thrown, except cancellation in the
 * scope-extension methods, which is rethrown. Every call made directly on backupUploadClient
 * registers invokeOnCompletion on a coroutine job, so cancelling that coroutine cancels the HTTP
 * call.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.fentaria.backup.xuyu.bean.ApiResult
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreExportData
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreExportFilePayload
import com.fentaria.backup.xuyu.feature.backup.vault.CapacityBean
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import unnamed.ApiClient
import unnamed.ApiService
import unnamed.HttpClient
import unnamed.NEW_URL
import unnamed.UploadInterceptor
import unnamed.getUrl

object BackupTools {

    @JvmField
    val JSON_UTF8: MediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Used alike for the connect, read and write timeouts of backupUploadClient, so a stalled
     * transfer can wait up to 30 minutes to connect, or between reads or writes, before failing.
     */
    const val UPLOAD_TIMEOUT_MINUTES = 30L

    /** 日志 tag，可在 logcat 中按 Ok 过滤 */
    const val TAG = "Ok"

    /**
     * Endpoint paths are passed with NEW_URL to getUrl in the methods below.
     */
    const val RESTORE_LIST = "ntyyap/agmbrv/backupCloud/restoreList.json"

    const val BACKUP_LIST = "ntyyap/agmbrv/backupCloud/backupList.json"

    const val UPLOAD_LIST = "ntyyap/agmbrv/backupCloud/uploadList.json"

    const val DELETE_FILE = "ntyyap/agmbrv/backupCloud/deleteFile.json"

    const val DELETE_RESTORE = "ntyyap/agmbrv/backupCloud/deleteRestore.json"

    const val GET_USED_SIZE = "ntyyap/agmbrv/backupCloud/getSize.json"

    const val RESTORE_EXPORT = "ntyyap/agmbrv/backupCloud/restore/export.json"

    const val RESTORE_EXPORT_REPORT = "ntyyap/agmbrv/backupCloud/restore/export/report.json"

    /**
     * Built once on first access, since lazy is synchronized by default, and shared by uploads,
     * deletes and downloads. UploadInterceptor is added before the logging interceptor, so the
     * logger sees the request as UploadInterceptor passes it on. BASIC level logs only request and
     * response lines, not headers or bodies.
     */
    internal val backupUploadClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .addInterceptor(UploadInterceptor())
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
        builder.addInterceptor(loggingInterceptor)
            .connectTimeout(UPLOAD_TIMEOUT_MINUTES, TimeUnit.MINUTES)
            .readTimeout(UPLOAD_TIMEOUT_MINUTES, TimeUnit.MINUTES)
            .writeTimeout(UPLOAD_TIMEOUT_MINUTES, TimeUnit.MINUTES).build()
    }

    fun resolveRestoreDownloadUrl(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return ""
        return when {
            s.startsWith("http://", ignoreCase = true) || s.startsWith(
                "https://",
                ignoreCase = true
            ) -> s

            else -> ""
        }
    }

    /**
     * Asks the server for one page of entries under folderPath; the page number and page size are
     * sent as JSON strings. Every failure ends in an empty BackupListData: a network error,
     * unparsable JSON or a code other than 200. A 200 reply without data does too, so callers
     * cannot tell a failure from an empty folder.
     */
    suspend fun getBackupFileList(
        folderPath: String,
        pageNo: String,
        pageSize: String = "20",
    ): BackupListData = withContext(Dispatchers.IO) {
        try {

            val httpUrl = getUrl(NEW_URL, BACKUP_LIST)
            val bodyPayload = HttpClient.getGson().toJson(JsonObject().apply {
                addProperty("folderPath", folderPath)
                addProperty("pageNo", pageNo)
                addProperty("pageSize", pageSize)
            })
            val json: String = HttpClient.postJson(httpUrl, bodyPayload)

            // An anonymous TypeToken subclass keeps the generic argument at runtime, so Gson
            // builds a BackupListData inside ApiResult instead of a raw map.
            val dataToken = object : TypeToken<ApiResult<BackupListData>>() {}
            val parsed: ApiResult<BackupListData>? = try {
                HttpClient.getGson().fromJson(json, dataToken.type)
            } catch (e: JsonSyntaxException) {
                Log.e(TAG, "getBackupFileList parse failed", e)
                null
            }
            if (parsed != null && parsed.code == 200)
                return@withContext parsed.data ?: BackupListData()
            else Log.w(TAG, "getBackupFileList ${parsed?.message}")
        } catch (e: Exception) {
            Log.e(TAG, "getBackupFileList", e)
        }
        return@withContext BackupListData()
    }

    /** 所有文件都存在时才上传 */
    suspend fun uploadBackupFileList(
        files: List<File>,
    ): ApiResult<BackupUploadListResult>? = if (files.isEmpty() || files.any { !it.exists() }) null
    else withContext(Dispatchers.IO) {
        try {

            val httpUrl = getUrl(NEW_URL, UPLOAD_LIST)

            val fileBody = files.filter { it.exists() }
                .associateWith { it.asRequestBody("file/*".toMediaType()) }
            var json = ""
            // Transport failures are only logged here; json then stays empty and flows into the
            // parse below.
            try {
                val call = backupUploadClient.newCall(
                    Request.Builder()
                        .url(httpUrl)
                        .method(
                            "POST",
                            fileBody.map { it.key.name to it.value }.toList().toFormData()
                        )
                        .build()
                )
                // Cancelling the coroutine cancels the OkHttp call, which makes the blocking
                // execute() throw and ends the upload early.
                coroutineContext.job.invokeOnCompletion { call.cancel() }

                // Any status other than 200, or a blank body, becomes an empty string, so only a
                // 200 with content reaches the parser.
                json = call.execute().use { response ->
                    val code = response.code
                    val body = response.body?.string().orEmpty()
                    if (code != 200 || body.isBlank()) {
                        Log.e(TAG, "uploadBackupFileList http=$code body=$body")
                        ""
                    } else body
                }
            } catch (e: Exception) {
                Log.e(TAG, "uploadBackupFileList", e)
            }
            // Gson parses an empty string to null, so HTTP and transport failures fall through to
            // the null return below.
            val dataToken = object : TypeToken<ApiResult<BackupUploadListResult>>() {}
            val parsed: ApiResult<BackupUploadListResult>? = try {
                HttpClient.getGson().fromJson(json, dataToken.type)
            } catch (e: JsonSyntaxException) {
                Log.e(TAG, "uploadBackupFileList parse failed", e)
                null
            }
            // Only a business code of 200 returns the parsed result; any other outcome is logged
            // and yields null.
            if (parsed != null && parsed.code == 200) {
                Log.i(TAG, "Url成功")
                return@withContext parsed
            } else {
                Log.i(TAG, "非200：${parsed?.message}")
            }

        } catch (e: Exception) {
            Log.e(TAG, "uploadBackupFileList", e)
        }
        return@withContext null
    }

    /**
     * Sends the entries as a bare JSON array and returns the parsed result only when its code is
     * 200. An empty list returns null without a request. The HTTP status is not checked, so a
     * reply is judged by its parsed body alone.
     */
    suspend fun deleteBackupFiles(
        files: List<BackupDeleteFileEntry>,
    ): ApiResult<BackupDeleteResultData>? = if (files.isEmpty())
        null else withContext(Dispatchers.IO) {
        try {

            val httpUrl = getUrl(NEW_URL, DELETE_FILE)

            val requestBodyJson = HttpClient.getGson().toJson(files)
            val call = backupUploadClient.newCall(
                Request.Builder()
                    .url(httpUrl)
                    .post(requestBodyJson.toRequestBody(JSON_UTF8))
                    .build()
            )
            coroutineContext.job.invokeOnCompletion { call.cancel() }

            // use closes the response after the body is read. A null body string makes Gson return
            // null, which also ends in null.
            return@withContext call.execute().use { response ->
                val json = response.body?.string()
                val parsed: ApiResult<BackupDeleteResultData>? = try {
                    HttpClient.getGson().fromJson(
                        json,
                        object : TypeToken<ApiResult<BackupDeleteResultData>>() {}.type
                    )
                } catch (e: JsonSyntaxException) {
                    Log.e(TAG, "deleteBackupFiles parse failed", e)
                    null
                }
                if (parsed != null && parsed.code == 200) parsed else null
            }
        } catch (e: Exception) {
            Log.e(TAG, "deleteBackupFiles", e)
        }
        return@withContext null
    }

    /**
     * Posts an empty JSON object to clear all restore records and returns true only when the reply
     * parses with code 200. The HTTP code from postJsonWithCode is logged but takes no part in the
     * decision.
     */
    suspend fun deleteAllRestoreRecords(): Boolean = withContext(Dispatchers.IO) {
        try {

            val httpUrl = getUrl(NEW_URL, DELETE_RESTORE)

            Log.d(TAG, "deleteRestore url=$httpUrl")
            val (httpCode, json) = HttpClient.postJsonWithCode(httpUrl, "{}")
            Log.d(TAG, "deleteRestore http=$httpCode bodyLen=${json?.length}")

            // Parse errors are swallowed here; the failure branch below still logs the HTTP code,
            // the parsed fields and the raw body.
            val parsed: ApiResult<Any>? = try {
                HttpClient.getGson().fromJson(json, object : TypeToken<ApiResult<Any>>() {}.type)
            } catch (e: JsonSyntaxException) {
                null
            }
            val ok = parsed != null && parsed.code == 200
            if (!ok) {
                Log.w(
                    TAG,
                    "deleteRestore fail http=$httpCode code=${parsed?.code} message=${parsed?.message} raw=$json"
                )
            }
            return@withContext ok
        } catch (e: Exception) {
            Log.e(TAG, "deleteRestore " + e.message, e)
        }
        return@withContext false
    }

    /**
     * There is no withContext here, so this runs on the caller's dispatcher. It returns the
     * capacity data only for a code-200 reply; a parse error, another code, missing data or any
     * exception gives null.
     */
    suspend fun getBackupSpace(): CapacityBean? = try {
        val httpUrl = getUrl(NEW_URL, GET_USED_SIZE)
        val json: String = HttpClient.get(httpUrl)

        val dataType = object : TypeToken<ApiResult<CapacityBean>>() {}.type
        val parsed: ApiResult<CapacityBean>? = try {
            HttpClient.getGson().fromJson(json, dataType)
        } catch (e: JsonSyntaxException) {
            null
        }
        if (parsed != null && parsed.code == 200) parsed.data else null
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * An empty list returns null without a request. Otherwise the payloads go as a JSON array
     * through postJsonAuth, and only a code-200 result is returned.
     */
    suspend fun restoreExport(files: List<RestoreExportFilePayload>): ApiResult<RestoreExportData>? =
        if (files.isEmpty()) null
        else withContext(Dispatchers.IO) {
            try {

                val httpUrl = getUrl(NEW_URL, RESTORE_EXPORT)
                val json: String = HttpClient.postJsonAuth(httpUrl, HttpClient.getGson().toJson(files))
                val dataToken = object : TypeToken<ApiResult<RestoreExportData>>() {}
                val parsed: ApiResult<RestoreExportData>? = try {
                    HttpClient.getGson().fromJson(json, dataToken.type)
                } catch (e: JsonSyntaxException) {
                    Log.e(TAG, "restoreExport parse failed", e)
                    null
                }
                if (parsed != null && parsed.code == 200) return@withContext parsed
                // Replies with another code log the server message; parse failures were already
                // logged above.
                if (parsed != null) {
                    Log.w(TAG, "restoreExport ${parsed.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "restoreExport", e)
            }
            return@withContext null
        }

    /**
     * 单次 HTTP GET 下载（不处理 Range/断点续传）。成功 200/206 且写入字节数 > 0 视为成功。
     */
    suspend fun downloadToFile(url: String, dest: File): Boolean = withContext(Dispatchers.IO) {
        // The body is written beside dest and replaces it only once fully copied, so a failed or
        // cancelled download leaves any earlier dest as it was and no partial file.
        val part = File(dest.path + ".part")
        try {

            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            val call = backupUploadClient.newCall(request)
            coroutineContext.job.invokeOnCompletion { call.cancel() }
            // Only 200 and 206 count. Other statuses and a missing body return false before any
            // file is touched.
            return@withContext call.execute().use { resp ->
                if (resp.code != 200 && resp.code != 206) {

                    return@use false
                }
                val body = resp.body ?: return@use false
                // Creates the parent of dest, so the .part file beside it and the later rename
                // both have a directory.
                dest.parentFile?.mkdirs()
                // && short-circuits, so the rename happens only after a non-empty copy, and a
                // failed rename also makes the result false.
                body.byteStream().use { input ->
                    part.outputStream().use { output ->
                        val n = input.copyTo(output)
                        // An empty body is a failure; the finally block removes its zero-length
                        // file, so nothing is left behind that looks like a success.
                        if (n <= 0L) {
                            Log.e(TAG, "downloadToFile error")
                            false
                        } else {
                            true
                        }
                    }
                } && part.renameTo(dest)

            }
        } catch (e: Exception) {
            // Exceptions, including those thrown when the call is cancelled, are logged and fall
            // through to false.
            Log.e(TAG, "downloadToFile error", e)
        } finally {
            // Runs on every path. After a successful rename the .part file no longer exists, so
            // this only removes leftovers from failures.
            part.delete()
        }
        return@withContext false
    }


    /**
     * 将 [url] 指向的文件下载到本地文件 [dest]。
     *
     * @return true 表示成功写入
     */
    suspend fun CoroutineScope.downloadToFile(url: String, dest: File): Boolean {
        // Unlike the variant above, this one switches no dispatcher, so execute() blocks the
        // thread running the caller. Any 2xx status counts as success, with no check on the byte
        // count.
        val req = Request.Builder().url(url).get().build()
        // coroutineContext below resolves to the receiver scope's property, so the handle is
        // registered on that scope's job, and cancelling the scope cancels this call.
        val call = backupUploadClient.newCall(req)
        // 协程结束时取消 HTTP 请求
        val cancelHandle = coroutineContext[Job]?.invokeOnCompletion { call.cancel() }
        // Written beside dest and moved into place only once complete, so a failure keeps any
        // earlier dest.
        val part = File(dest.path + ".part")
        return try {
            // The result of renameTo is the return value, so a failed move into dest reports
            // false.
            call.execute().use { resp ->
                if (!resp.isSuccessful) {
                    return@use false
                }
                val body = resp.body ?: return@use false
                dest.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    FileOutputStream(part).use { output ->
                        input.copyTo(output)
                    }
                }
                part.renameTo(dest)
            }
        } catch (e: IOException) {
            // An IOException caused by cancelling the call is rethrown as CancellationException,
            // so the coroutine sees cancellation rather than a plain false. Other I/O errors
            // return false.
            if (call.isCanceled()) {
                Log.d("Ok", "downloadToFile canceled")
                throw CancellationException("download canceled")
            }
            Log.e("Ok", "downloadToFile ${e.message}", e)
            false
        } catch (e: Exception) {
            Log.e("Ok", "downloadToFile ${e.message}", e)
            false
        } finally {
            // The scope may live long; its job should not keep this finished call.
            cancelHandle?.dispose()
            // After a successful rename this finds nothing to delete; otherwise it removes the
            // partial file.
            part.delete()
        }
    }

    /**
     * 调用服务端删除云端备份文件；成功时 [ApiResult.code] 为 200。
     * HTTP 非 2xx（含 401）时返回 null。
     */
    suspend fun CoroutineScope.deleteBackupFiles(
        files: List<BackupDeleteFileEntry>,
    ): ApiResult<BackupDeleteResultData>? {
        // Wraps the entries in BackupDeleteFileRequestBody, unlike the member above, which posts a
        // bare array. It returns the parsed result even when its code is not 200, logging that
        // case. Null comes from a blank body, a non-2xx status, a parse failure or any exception
        // other than cancellation.
        return try {
            val url = ApiService.getUrl(NEW_URL, "ntyyap/agmbrv/backupCloud/deleteFile.json")
            val bodyJson = ApiClient.toJson(BackupDeleteFileRequestBody(files))
            Log.d("Ok", "deleteFile url=$url count=${files.size}")
            val reqBody = bodyJson.toRequestBody(JSON_UTF8)
            val req = Request.Builder().url(url).post(reqBody).build()
            val call = backupUploadClient.newCall(req)
            // 协程结束时取消 HTTP 请求
            val cancelHandle = coroutineContext[Job]?.invokeOnCompletion { call.cancel() }
            try {
                val resp = call.execute()
                resp.use { r ->
                    val raw = r.body?.string()
                    Log.d("Ok", "deleteFile http=${r.code} bodyLen=${raw?.length}")
                    // The body is read before the status check, so a blank body returns null
                    // whatever the status. These returns leave the whole function, and use still
                    // closes the response.
                    if (raw.isNullOrBlank()) {
                        Log.w("Ok", "deleteFile empty body http=${r.code}")
                        return null
                    }
                    if (!r.isSuccessful) {
                        Log.w("Ok", "deleteFile http error code=${r.code} raw=$raw")
                        return null
                    }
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
                    // A business failure is logged but still returned, so callers must check
                    // parsed.code themselves.
                    if (parsed.code != 200) {
                        Log.w("Ok", "deleteFile biz fail code=${parsed.code} message=${parsed.message} raw=$raw")
                    }
                    parsed
                }
            } catch (e: IOException) {
                // I/O errors not caused by cancellation are rethrown to the outer catch, which
                // logs them and returns null.
                if (call.isCanceled()) {
                    Log.d("Ok", "deleteFile io canceled")
                    throw CancellationException("deleteFile canceled")
                }
                throw e
            } finally {
                cancelHandle?.dispose()
            }
        } catch (e: CancellationException) {
            // This is caught before the general handler below and rethrown, so cancellation is
            // never turned into null.
            Log.d("Ok", "deleteFile canceled")
            throw e
        } catch (e: Exception) {
            Log.e("Ok", "deleteFile ${e.message}", e)
            null
        }
    }
}
