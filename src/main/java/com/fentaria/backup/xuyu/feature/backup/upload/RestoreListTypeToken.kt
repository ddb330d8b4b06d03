/*
 * Captures ApiResult<List<RestoreListTask>> so Gson keeps the list element type when
 * getRestoreList parses replies.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import com.google.gson.reflect.TypeToken
import com.fentaria.backup.xuyu.bean.ApiResult
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreListTask

class RestoreListTypeToken : TypeToken<ApiResult<List<RestoreListTask>>>()
