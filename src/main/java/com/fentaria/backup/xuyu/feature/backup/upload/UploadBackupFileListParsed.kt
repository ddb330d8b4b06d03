/*
 * Captures ApiResult<BackupUploadListResult> as a runtime type so Gson can decode upload replies.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import com.google.gson.reflect.TypeToken
import com.fentaria.backup.xuyu.bean.ApiResult

class UploadBackupFileListParsed : TypeToken<ApiResult<BackupUploadListResult>>()
