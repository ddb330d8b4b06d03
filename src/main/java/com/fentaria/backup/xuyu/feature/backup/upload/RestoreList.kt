/*
 * Requests one page of restore tasks and parses the reply through RestoreListTypeToken; null
 * signals any failure.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.util.Log
import com.google.gson.JsonSyntaxException
import com.fentaria.backup.xuyu.bean.ApiResult
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreListTask
import unnamed.ApiClient
import unnamed.ApiService
import unnamed.NEW_URL

/**
 * 恢复任务列表（对应 restoreList.json）。
 */
suspend fun getRestoreList(pageNo: String, pageSize: String): List<RestoreListTask>? {
    try {
        val map = mutableMapOf(
            "pageNo" to pageNo,
            "pageSize" to pageSize
        )
        val url = ApiService.getUrl(NEW_URL, "ntyyap/agmbrv/backupCloud/restoreList.json")
        Log.d("Ok", "restoreList request url=$url query=$map")
        // A non-String reply makes this cast throw, which the outer catch logs and turns into
        // null.
        val json = ApiClient.get(url, map) as String
        Log.d("Ok", "restoreList response rawLen=${json.length}")
        val type = RestoreListTypeToken().type
        // JSON syntax errors yield null here and fall through to the failure log with the raw
        // body.
        val r = try {
            ApiClient.gson.fromJson<ApiResult<List<RestoreListTask>>>(json, type)
        } catch (_: JsonSyntaxException) {
            null
        }
        if (r != null && r.code == 200) {
            // Unlike the backup list, a successful reply with no data becomes an empty list, so
            // null here always means failure.
            return r.data ?: emptyList()
        }
        Log.w("Ok", "restoreList fail code=${r?.code} msg=${r?.message} raw=$json")
        return null
    } catch (e: Exception) {
        Log.e("Ok", "restoreList error ${e.message}", e)
    }
    return null
}
