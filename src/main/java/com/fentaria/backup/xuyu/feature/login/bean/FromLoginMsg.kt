/*
 * Message holding an integer tag and an optional untyped payload.
 */
package com.fentaria.backup.xuyu.feature.login.bean

class FromLoginMsg(var tag: Int) {
    var data: Any? = null
}
