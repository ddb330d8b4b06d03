/*
 * Turns a list of restore tasks into a flat list of date headers and file rows for a multi-type
 * list, then fills each row's views as it is shown. The companion's buildRows pairs every file
 * with its task, orders the pairs by the task's end time, and inserts a header whenever the
 * calendar day changes. The date helpers all go through parseEndMillis, which uses 0 to mean no
 * usable time. convert fills each file row with its name, a size-and-status line and a thumbnail,
 * and bindThumb picks the thumbnail from the file type.
 */
package com.fentaria.backup.xuyu.feature.backup.recover

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.backup.upload.BackupSizeFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 同步记录列表：按「结束时间」从新到旧排列文件行；同一自然日内连续多文件；「按天」分组标题为完整日期（无「今天/昨天」）。
 */
class RecoveryHistoryAdapter : BaseMultiItemQuickAdapter<RecoveryHistoryAdapter.Row, BaseViewHolder>() {

    /**
     * The itemType of each subclass tells the base adapter which of the two layouts registered in
     * init to inflate.
     */
    sealed class Row : MultiItemEntity {
        data class Header(val label: String) : Row() {
            override var itemType: Int = TYPE_HEADER
        }

        data class FileEntry(
            val file: RestoreListFileItem,
            val statusText: String,
        ) : Row() {
            override val itemType: Int = TYPE_FILE
        }
    }

    /**
     * Each item type is tied to its layout here, before any rows are set, so the adapter can
     * inflate a view for every row it is given.
     */
    init {
        addItemType(TYPE_HEADER, R.layout.item_recovery_date_header)
        addItemType(TYPE_FILE, R.layout.item_recovery_file_row)
    }

    /**
     * Replaces the whole list; the context is needed so that status text can come from string
     * resources.
     */
    fun submitTasks(context: Context, tasks: List<RestoreListTask>) {
        setList(buildRows(context, tasks))
    }

    override fun convert(holder: BaseViewHolder, item: Row) {
        when (item) {
            is Row.Header -> {
                holder.itemView.findViewById<TextView>(R.id.tv_recovery_date).text = item.label
            }

            is Row.FileEntry -> {
                val file = item.file
                val v = holder.itemView
                val tvName = v.findViewById<TextView>(R.id.tv_recovery_file_name)
                tvName.text = file.fileName
                val tvMeta = v.findViewById<TextView>(R.id.tv_recovery_file_meta)
                val sizeText = BackupSizeFormat.format(file.fileSize)
                tvMeta.text = "$sizeText · ${item.statusText}"
                val iv = v.findViewById<ImageView>(R.id.iv_recovery_thumb)
                bindThumb(iv, file)
            }
        }
    }

    private fun bindThumb(iv: ImageView, file: RestoreListFileItem) {
        // A non-blank declared fileType wins; otherwise the text after the last dot of the name is
        // used, so "a.b.JPG" gives "jpg", while a name with no dot gives "" and falls through to
        // the document icon.
        val type = file.fileType?.lowercase(Locale.ROOT)?.trim()?.takeIf { it.isNotEmpty() }
            ?: file.fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // Only values starting with http or https in any case count as a thumbnail; anything else
        // is treated as absent.
        val rawThumb = file.thumbnailUrl?.trim()?.takeIf {
            it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)
        }
        when {
            type in IMG_EXT -> {
                if (rawThumb != null) {
                    iv.scaleType = ImageView.ScaleType.CENTER_CROP
                    Glide.with(iv)
                        .load(rawThumb)
                        .centerCrop()
                        .placeholder(R.mipmap.backup_circle_purple)
                        .error(R.mipmap.backup_circle_purple)
                        .into(iv)
                } else {
                    // Clearing first stops an earlier Glide request on this recycled view from
                    // replacing the static icon later.
                    Glide.with(iv).clear(iv)
                    iv.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    iv.setImageResource(R.mipmap.backup_circle_purple)
                }
            }

            type in VIDEO_EXT -> {
                Glide.with(iv).clear(iv)
                iv.scaleType = ImageView.ScaleType.CENTER_INSIDE
                iv.setImageResource(R.mipmap.backup_circle_orange)
            }

            type in AUDIO_EXT -> {
                Glide.with(iv).clear(iv)
                iv.scaleType = ImageView.ScaleType.CENTER_INSIDE
                iv.setImageResource(R.mipmap.backup_icon_audio)
            }

            else -> {
                Glide.with(iv).clear(iv)
                iv.scaleType = ImageView.ScaleType.CENTER_INSIDE
                iv.setImageResource(R.mipmap.backup_icon_document)
            }
        }
    }

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_FILE = 1

        /**
         * API_TIME must match the text of each task's endTime, or that task's files are dropped
         * from the list.
         */
        @JvmField
        val API_TIME = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        @JvmField
        val DAY_KEY = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        @JvmField
        val TITLE_FMT = SimpleDateFormat("yyyy年M月d日", Locale.CHINA)

        @JvmField
        val IMG_EXT: Set<String> = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
        @JvmField
        val VIDEO_EXT: Set<String> = setOf("mp4", "mov", "avi", "mkv", "3gp")
        @JvmField
        val AUDIO_EXT: Set<String> = setOf("mp3", "aac", "m4a", "wav", "flac")

        fun buildRows(context: Context, tasks: List<RestoreListTask>): List<Row> {
            val sortedTasks = tasks.sortedByDescending { parseEndMillis(it.endTime) }
            // Tasks with null files add nothing. The pairs are ordered newest end time first, with
            // ties sorted by file name ascending, and times that cannot be parsed count as 0.
            val flat = sortedTasks.flatMap { t -> (t.files ?: emptyList()).map { t to it } }
                .sortedWith(
                    compareByDescending<Pair<RestoreListTask, RestoreListFileItem>> { parseEndMillis(it.first.endTime) }
                        .thenBy { it.second.fileName },
                )

            val out = ArrayList<Row>()
            var lastDay = ""
            for ((task, file) in flat) {
                val day = dayKey(task.endTime)
                // Pairs with a missing or unparseable end time are skipped entirely, so they never
                // appear in the list.
                if (day.isEmpty()) continue
                // Because the pairs are sorted by time, each day gets exactly one header, and the
                // first kept pair always gets one because lastDay starts empty.
                if (day != lastDay) {
                    lastDay = day
                    out.add(Row.Header(sectionTitle(task.endTime)))
                }
                out.add(Row.FileEntry(file, statusLine(context, task.taskStatus)))
            }
            return out
        }

        /**
         * "SUCCESS" in any letter case maps to a localized string, any other non-blank status is
         * shown as it is, and a null or blank status gets the fallback string.
         */
        private fun statusLine(context: Context, taskStatus: String?): String = when {
            taskStatus.equals("SUCCESS", ignoreCase = true) ->
                context.getString(R.string.cloud_recovery_status_success)
            !taskStatus.isNullOrBlank() -> taskStatus
            else -> context.getString(R.string.cloud_recovery_status_other)
        }

        fun dayKey(endTime: String?): String {
            val ms = parseEndMillis(endTime)
            // An empty key tells buildRows to skip this entry.
            if (ms == 0L) return ""
            return DAY_KEY.format(Date(ms))
        }

        /**
         * Both blank input and a parse failure return 0, which every caller reads as "no time".
         */
        fun parseEndMillis(endTime: String?): Long {
            if (endTime.isNullOrBlank()) return 0L
            return runCatching {
                API_TIME.parse(endTime)?.time ?: 0L
            }.getOrDefault(0L)
        }

        /** 格式为「yyyy年M月d日」 */
        fun sectionTitle(endTime: String?): String {
            val ms = parseEndMillis(endTime)
            if (ms == 0L) return ""
            return TITLE_FMT.format(Date(ms))
        }
    }
}
