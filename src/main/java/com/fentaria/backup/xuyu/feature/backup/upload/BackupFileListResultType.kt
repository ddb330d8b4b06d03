/*
 * Declares a Gson TypeToken subclass that captures the ApiResult<BackupListData> type for parsing.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import com.google.gson.reflect.TypeToken
import com.fentaria.backup.xuyu.bean.ApiResult

private class BackupFileListResultType : TypeToken<ApiResult<BackupListData>>()
