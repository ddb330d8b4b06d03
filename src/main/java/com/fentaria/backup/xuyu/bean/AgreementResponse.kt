package com.fentaria.backup.xuyu.bean

/**
 * One entry of the agreement list: [protocolType] 1 is the privacy agreement, 2 the user agreement.
 */
data class AgreementResponse(
    val protocolType: Int? = null,
    val protocolUrl: String? = null
)
