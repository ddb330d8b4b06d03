/*
 * Uploads local backup files in one multipart form request and decodes the reply as
 * ApiResult<BackupUploadListResult>. Each file becomes a part named "files", streamed from disk as
 * octet-stream. The call runs blocking on the IO dispatcher through the shared backup upload
 * client, and a missing body, a parse error or any exception gives null.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.util.Log
import com.google.gson.JsonSyntaxException
import com.fentaria.backup.xuyu.bean.ApiResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import unnamed.ApiClient
import unnamed.ApiService
import unnamed.NEW_URL

suspend fun uploadBackupFileList(files: List<File>): ApiResult<BackupUploadListResult>? {
    return withContext(Dispatchers.IO) {
        try {
            val url = ApiService.getUrl(NEW_URL, "ntyyap/agmbrv/backupCloud/uploadList.json")
            // Only names and byte sizes are logged, for example a.db(2048B), so file contents stay
            // out of the log.
            Log.e(
                "Ok", "uploadList request url=$url fileParts=${files.map { "${it.name}(${it.length()}B)" }} (no file content logged)"
            )

            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .apply {
                    val octetStreamMediaType = "application/octet-stream".toMediaTypeOrNull()
                    files.forEach { file ->
                        addFormDataPart("files", file.name, file.asRequestBody(octetStreamMediaType))
                    }
                }.build()
            val request = Request.Builder().url(url).post(body).build()
            val client = BackupTools.backupUploadClient

            val res = client.newCall(request).execute()
            // The HTTP status is not checked, so an error response with a JSON body is still
            // decoded and returned.
            val raw = res.body?.string() ?: return@withContext null
            val code = res.code
            Log.d("Ok", "uploadList response code=$code body=$raw")
            try {
                ApiClient.gson.fromJson(raw, UploadBackupFileListParsed().type)
            } catch (e: JsonSyntaxException) {
                null
            }
        } catch (e: Exception) {
            Log.e("Ok", "uploadList error ${e.message}", e)
            e.printStackTrace()
            null
        }
    }
}
