/*
 * Calls CategoryPickAdapter.buildRows without any view and checks which row type it makes for a
 * kind and how it orders day headers and files.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CategoryPickAdapterTest {

    /**
     * Every file is at minute 30 of the given local hour. Here m is 1-based and is shifted by one
     * for Calendar.
     */
    private fun file(id: Long, y: Int, m: Int, d: Int, h: Int) = BackupLocalFile(
        id, "content://media/external/images/media/$id", "f$id", 1,
        Calendar.getInstance().apply { set(y, m - 1, d, h, 30, 0) }.timeInMillis,
    )

    private fun List<PickListRow>.labels() = map {
        when (it) {
            is PickListRow.Header -> it.label
            is PickListRow.MediaCell -> "m${it.file.id}"
            is PickListRow.FileCell -> "f${it.file.id}/${it.kind}"
        }
    }

    /** Rows are grouped by local calendar day, days newest first, files newest first inside a day. */
    @Test
    fun groupsByDayNewestFirst() {
        // Files 1 and 3 share 1 May, at 00:30 and 23:30. File 2 is only an hour before file 1 but
        // falls on the previous day, so the groups follow the local calendar day and not a 24-hour
        // window.
        val files = listOf(
            file(1, 2024, 5, 1, 0), file(2, 2024, 4, 30, 23), file(3, 2024, 5, 1, 23),
            file(4, 2023, 5, 1, 12), file(5, 2024, 5, 2, 0),
        )
        assertEquals(
            listOf("2024年5月2日", "m5", "2024年5月1日", "m3", "m1", "2024年4月30日", "m2", "2023年5月1日", "m4"),
            CategoryPickAdapter.buildRows(BackupPickKind.VIDEO, files).labels(),
        )
        // Audio files become FileCell rows that carry their kind, where video files became
        // MediaCell rows.
        assertEquals(
            listOf("2024年5月1日", "f3/AUDIO", "f1/AUDIO"),
            CategoryPickAdapter.buildRows(BackupPickKind.AUDIO, listOf(files[0], files[2])).labels(),
        )
    }
}
