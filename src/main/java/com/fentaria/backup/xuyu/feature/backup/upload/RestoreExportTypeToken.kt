/*
 * Captures ApiResult<RestoreExportData> as a full generic type so Gson can deserialize restore
 * export replies.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import com.google.gson.reflect.TypeToken
import com.fentaria.backup.xuyu.bean.ApiResult
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreExportData

class RestoreExportTypeToken : TypeToken<ApiResult<RestoreExportData>>()
