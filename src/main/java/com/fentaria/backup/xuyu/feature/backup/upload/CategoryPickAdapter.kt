/*
 * Shows a date-grouped list of local files for backup selection, with each cell's checkbox state
 * stored on its row object. The companion's buildRows turns files into a flat list of header rows
 * and cell rows, newest first. The adapter maps each row kind to a view type and a holder. The
 * holders flip the row's selected flag on tap and call onSelectionChanged. The bulk helpers read
 * or write the same flags across all rows, so selection survives view recycling.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.fentaria.backup.xuyu.R
import java.util.Calendar

class CategoryPickAdapter(
    val rows: List<PickListRow>,
    private val onSelectionChanged: () -> Unit,
    /** 判定文件是否已备份；默认恒 false 时角标不显示。 */
    private val isBackedUp: (BackupLocalFile) -> Boolean = { false },
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // These view-type constants are also read by spanSizeLookup, so media cells can be told apart
    // from full-width rows.
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_MEDIA = 1
        const val TYPE_FILE = 2

        /**
         * 按 [BackupLocalFile.dateModified] 分组（日历日），组按日期从新到旧排列。
         * 媒体：每组下为全宽「日期条」+ 网格项；音频/文档仅列表分日期头。
         */
        fun buildRows(kind: BackupPickKind, files: List<BackupLocalFile>): List<PickListRow> {
            // One flag sets the cell type for every file: grid kinds get MediaCell rows, all other
            // kinds get FileCell rows.
            val media = kind.useGridLayout()
            // Groups use the formatted day label as their key, so two timestamps on the same
            // calendar day in the default time zone land in one group.
            val byKey = files.groupBy { formatDateLabel(it.dateModified) }
            // A group is ranked by its newest file; a group with timestamps 500 and 900 comes
            // before one whose newest is 800.
            val sortedKeys = byKey.keys.sortedByDescending { key ->
                byKey[key]?.maxOfOrNull { it.dateModified } ?: 0L
            }
            return buildList {
                for (key in sortedKeys) {
                    add(PickListRow.Header(key))
                    // Files inside a group are ordered newest first too, and every cell starts
                    // unselected.
                    val group = byKey[key].orEmpty().sortedByDescending { it.dateModified }
                    for (f in group) {
                        if (media) add(PickListRow.MediaCell(f, selected = false))
                        else add(PickListRow.FileCell(f, selected = false, kind = kind))
                    }
                }
            }
        }

        private fun formatDateLabel(ms: Long): String {
            // The timestamp is read as milliseconds in the device's default time zone.
            val c = Calendar.getInstance().apply { timeInMillis = ms }
            val y = c.get(Calendar.YEAR)
            // Calendar.MONTH counts from zero, so one is added to get the calendar month number.
            val m = c.get(Calendar.MONTH) + 1
            val d = c.get(Calendar.DAY_OF_MONTH)
            return "${y}年${m}月${d}日"
        }
    }

    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is PickListRow.Header -> TYPE_HEADER
        is PickListRow.MediaCell -> TYPE_MEDIA
        is PickListRow.FileCell -> TYPE_FILE
    }

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any type other than header or media is inflated as a file row.
        return when (viewType) {
            TYPE_HEADER -> {
                val v = inflater.inflate(R.layout.item_pick_date_header, parent, false)
                HeaderVH(v)
            }
            TYPE_MEDIA -> {
                val v = inflater.inflate(R.layout.item_pick_media_cell, parent, false)
                MediaVH(v)
            }
            else -> {
                val v = inflater.inflate(R.layout.item_pick_file_row, parent, false)
                FileVH(v)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts rely on onCreateViewHolder building the holder that matches each row's view
        // type.
        when (val row = rows[position]) {
            is PickListRow.Header -> (holder as HeaderVH).bind(row.label)
            is PickListRow.MediaCell -> (holder as MediaVH).bind(row)
            is PickListRow.FileCell -> (holder as FileVH).bind(row)
        }
    }

    /** 是否存在可参与「全选」的照片/行（排除仅标题行）。 */
    fun hasSelectableItems(): Boolean = rows.any { it is PickListRow.MediaCell || it is PickListRow.FileCell }

    /** 当前是否已对所有可选条目全选。 */
    fun allSelectedNow(): Boolean {
        // Returns false when no cell rows exist, so a header-only list is never reported as fully
        // selected.
        var hasAny = false
        for (row in rows) {
            when (row) {
                is PickListRow.MediaCell -> {
                    hasAny = true
                    if (!row.selected) return false
                }
                is PickListRow.FileCell -> {
                    hasAny = true
                    if (!row.selected) return false
                }
                is PickListRow.Header -> Unit
            }
        }
        return hasAny
    }

    fun setAllSelected(selected: Boolean) {
        for (i in rows.indices) {
            // Each changed cell is refreshed on its own, and the callback fires once after the
            // loop instead of once per row.
            when (val r = rows[i]) {
                is PickListRow.MediaCell -> {
                    r.selected = selected
                    notifyItemChanged(i)
                }
                is PickListRow.FileCell -> {
                    r.selected = selected
                    notifyItemChanged(i)
                }
                is PickListRow.Header -> Unit
            }
        }
        onSelectionChanged()
    }

    // Files come back in row order, which means newest day first.
    fun selectedFiles(): List<BackupLocalFile> = rows.mapNotNull {
        when (it) {
            is PickListRow.MediaCell -> if (it.selected) it.file else null
            is PickListRow.FileCell -> if (it.selected) it.file else null
            is PickListRow.Header -> null
        }
    }

    fun spanSizeLookup(): GridLayoutManager.SpanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        // Media cells take one span each. Headers and file rows take 4, so they fill a line when
        // the grid has 4 or fewer columns.
        override fun getSpanSize(position: Int): Int = when (getItemViewType(position)) {
            TYPE_MEDIA -> 1
            else -> 4
        }
    }

    inner class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
        private val tv: TextView = v.findViewById(R.id.tv_date_header)
        fun bind(label: String) {
            tv.text = label
        }
    }

    inner class MediaVH(v: View) : RecyclerView.ViewHolder(v) {
        private val iv: ImageView = v.findViewById(R.id.iv_thumb)
        private val cb: CheckBox = v.findViewById(R.id.cb_pick)
        private val tvBacked: TextView = v.findViewById(R.id.tv_backed_tag)
        fun bind(row: PickListRow.MediaCell) {
            cb.isChecked = row.selected
            // Glide is bound to the image view, so rebinding a recycled holder starts a new load
            // for that view.
            Glide.with(iv)
                .load(android.net.Uri.parse(row.file.uriString))
                .centerCrop()
                .into(iv)
            // The backed-up badge is shown only when the injected check returns true, and the
            // default check always returns false.
            val backed = isBackedUp(row.file)
            tvBacked.visibility = if (backed) View.VISIBLE else View.GONE
            // The listener is set again on every bind, so it captures this row and not a row the
            // holder showed earlier.
            itemView.setOnClickListener {
                row.selected = !row.selected
                cb.isChecked = row.selected
                onSelectionChanged()
            }
        }
    }

    inner class FileVH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvName: TextView = v.findViewById(R.id.tv_file_name)
        private val tvSize: TextView = v.findViewById(R.id.tv_file_size)
        private val cb: CheckBox = v.findViewById(R.id.cb_pick)
        private val tagUploaded: TextView = v.findViewById(R.id.tv_uploaded_tag)
        private val icon: ImageView = v.findViewById(R.id.iv_file_icon)
        fun bind(row: PickListRow.FileCell) {
            tvName.text = row.file.displayName
            tvSize.text = BackupSizeFormat.format(row.file.sizeBytes)
            cb.isChecked = row.selected
            tagUploaded.visibility = if (isBackedUp(row.file)) View.VISIBLE else View.GONE
            val k = row.kind
            // The drawable is cleared because the icon is drawn through the background resource
            // chosen by kind.
            icon.setImageDrawable(null)
            icon.setBackgroundResource(
                if (k == BackupPickKind.AUDIO) R.mipmap.backup_icon_audio
                else R.mipmap.backup_icon_document,
            )
            // A tap toggles the flag on the row object and updates the checkbox directly, without
            // calling notifyItemChanged.
            itemView.setOnClickListener {
                row.selected = !row.selected
                cb.isChecked = row.selected
                onSelectionChanged()
            }
        }
    }
}
