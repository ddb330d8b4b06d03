/*
 * Pairs a colour string with whether it is selected.
 */
package com.fentaria.backup.xuyu.feature.imagetools.canvas.model

class TextColorBean(
    var isSelect: Boolean? = false,var colorStr: String? = null
)
