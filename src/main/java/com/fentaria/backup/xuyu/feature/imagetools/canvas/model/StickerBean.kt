/*
 * Holds one sticker's mutable drawing state: an area, two destination rects, rotation, centre and
 * image as a bitmap or resource id, with toString listing every field.
 */
package com.fentaria.backup.xuyu.feature.imagetools.canvas.model

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF

class StickerBean {
    var rectF: RectF? = null//区域
    var remoteDst: Rect? = null
    var deleteDst: Rect? = null
    /**
     * Stored as whole degrees in an Int, so fractional rotation cannot be kept.
     */
    var degrees = 0//当前的角度
    var centerX = 0//当前的x
    var centerY = 0//当前的y
    var bitmap: Bitmap? = null
    var resId: Int? = null
    var select: Boolean? = false
    override fun toString(): String {
        return "StickerBean(rectF=$rectF, remoteDst=$remoteDst, deleteDst=$deleteDst, degrees=$degrees, centerX=$centerX, centerY=$centerY, bitmap=$bitmap, resId=$resId, select=$select)"
    }


}
