/*
 * Turns byte counts into short whole-number size labels using 1024-based units.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import kotlin.math.roundToLong

/**
 * @Description 备份大小展示
 */
object BackupSizeFormat {

    /**
     * @Description 空间配额（字节），200MB。
     */
    const val QUOTA_BYTES = 200L * 1024L * 1024L

    /**
     * @Description 字节格式化为「128MB」样式（四舍五入取整）。
     */
    fun format(bytes: Long): String {
        if (bytes <= 0L) return "0KB"
        val mb = bytes / (1024.0 * 1024.0)
        if (mb >= 1.0) {
            // Rounds half up, so 1572864 bytes (1.5MB) shows as 2MB.
            return "${mb.roundToLong()}MB"
        }
        val kb = bytes / 1024.0
        // Positive sizes under 1024 bytes show as 1KB, never 0KB.
        if (kb < 1.0) return "1KB"
        return "${kb.roundToLong()}KB"
    }
}
