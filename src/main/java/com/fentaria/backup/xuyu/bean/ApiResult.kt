package com.fentaria.backup.xuyu.bean

/**
 * The server's reply wrapper: [code] 200 means success, [data] holds the payload. Read by Gson.
 */
data class ApiResult<T>(
    val code: Int = 0,
    val message: String? = null,
    val data: T? = null
)
