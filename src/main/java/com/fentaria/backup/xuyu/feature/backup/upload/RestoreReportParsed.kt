/*
 * Captures the generic type ApiResult<Any> so Gson can decode report responses.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import com.google.gson.reflect.TypeToken
import com.fentaria.backup.xuyu.bean.ApiResult

class RestoreReportParsed : TypeToken<ApiResult<Any>>()
