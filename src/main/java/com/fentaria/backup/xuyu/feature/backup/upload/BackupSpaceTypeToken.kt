/*
 * Captures the generic type ApiResult<CapacityBean> so Gson can parse capacity replies with it.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import com.google.gson.reflect.TypeToken
import com.fentaria.backup.xuyu.bean.ApiResult
import com.fentaria.backup.xuyu.feature.backup.vault.CapacityBean

class BackupSpaceTypeToken : TypeToken<ApiResult<CapacityBean>>() {
}
