/*
 * Parcelable record of image paths with a title and creation time, so it can travel in an Intent
 * or Bundle.
 */
package com.fentaria.backup.xuyu.feature.imagetools.mark.model

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class WatermarkPhoto(
    var paths: MutableList<String>? = null,
    var title: String? = null,
    var creatTime: Long = 0
) : Parcelable
