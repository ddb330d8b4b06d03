/*
 * Pairs an image path with a mutable chosen flag; both fields have defaults.
 */
package com.fentaria.backup.xuyu.feature.imagetools.mark.model

data class WatermarkAlbumBean(
    var path: String? = null,
    var isChoose: Boolean = false
)
