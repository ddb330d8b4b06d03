/*
 * Requests one page of cloud backup files for a folder and parses the reply as
 * ApiResult<BackupListData>; every failure path returns null.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.util.Log
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.fentaria.backup.xuyu.bean.ApiResult
import unnamed.ApiClient
import unnamed.ApiService
import unnamed.NEW_URL

/**
 * 云端备份文件列表（对应 backupList.json）。
 */
suspend fun getBackupFileList(
    folderPath: String,
    pageNo: String,
    pageSize: String
): BackupListData? {
    try {
        val map = mutableMapOf(
            "folderPath" to folderPath,
            "pageNo" to pageNo,
            "pageSize" to pageSize
        )
        val url = ApiService.getUrl(NEW_URL, "ntyyap/agmbrv/backupCloud/backupList.json")
        Log.d("Ok", "backupList request url=$url query=$map")
        // The cast throws if the client returns a non-String value; like network errors, that is
        // caught below and yields null.
        val json = ApiClient.get(url, map) as String
        Log.d("Ok", "backupList response rawLen=${json.length}")
        val type = object : TypeToken<ApiResult<BackupListData>>() {}.type
        // Malformed JSON becomes null here, so it is logged with the raw body as a failure rather
        // than as an exception.
        val r = try {
            ApiClient.gson.fromJson<ApiResult<BackupListData>>(json, type)
        } catch (_: JsonSyntaxException) {
            null
        }
        // Only code 200 counts as success, and its data is returned even when null.
        if (r != null && r.code == 200) {
            return r.data
        }
        Log.w("Ok", "backupList fail code=${r?.code} msg=${r?.message} raw=$json")
        return null
    } catch (e: Exception) {
        Log.e("Ok", "backupList error ${e.message}", e)
        e.printStackTrace()
    }
    return null
}
