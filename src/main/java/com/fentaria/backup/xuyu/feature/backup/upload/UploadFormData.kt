/*
 * Builds one multipart form body in list order; an empty list makes OkHttp's build() throw,
 * because it needs at least one part.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * 多文件表单：每个 (文件名, 内容) 作为同名字段 "files" 的一个分段。
 */
fun List<Pair<String, RequestBody>>.toFormData(): RequestBody =
    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
        forEach { (name, body) -> addFormDataPart("files", name, body) }
    }.build()
