/*
 * Cancels the captured OkHttp call when invoked, ignoring whatever throwable it receives.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import okhttp3.Call

/**
 * 回调时取消对应的网络请求。
 */
class RestoreExportCancelHandler(
    private val call: Call
) : Function1<Throwable?, Unit> {
    override fun invoke(e: Throwable?) {
        call.cancel()
    }
}
