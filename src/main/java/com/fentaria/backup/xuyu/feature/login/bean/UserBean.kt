package com.fentaria.backup.xuyu.feature.login.bean

/**
 * The signed-in user as the login call returns it; kept as JSON under MMKV "userBean".
 */
data class UserBean(
    val token: String = "",
    val nickname: String? = null,
    val headPicture: String? = null
)
