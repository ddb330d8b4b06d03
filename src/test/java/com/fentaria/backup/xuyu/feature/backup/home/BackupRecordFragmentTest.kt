/*
 * Exercises the backup-record page that the home tab's card opens. Media is seeded through
 * LocalTestSupport and copied into RecordStorage with LocalBackupStorage.exportFile, the way a
 * local backup stores it, and the page is then driven only through its views. The first test walks
 * through listing, the toasts for an empty selection, export into the public folder with a name
 * clash, and a confirmed delete. The second test removes the fragment while an export and a tab
 * reload are still running, and collects any uncaught throwable. Both tests wait with waitUntil
 * because the page loads and copies off the main thread.
 */
package com.fentaria.backup.xuyu.feature.backup.home

import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.addMedia
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.app
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.installMedia
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.openHome
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.toast
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.waitUntil
import com.fentaria.backup.xuyu.feature.backup.upload.BackupMediaLoader
import com.fentaria.backup.xuyu.feature.backup.upload.BackupPickKind
import com.fentaria.backup.xuyu.feature.backup.upload.CategoryPickAdapter
import com.fentaria.backup.xuyu.feature.backup.upload.PickListRow
import com.fentaria.backup.xuyu.feature.backup.vault.BackupDeleteConfirmDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.LocalBackupStorage

@RunWith(RobolectricTestRunner::class)
class BackupRecordFragmentTest {

    /** Tab 2 lists what the local backup stored, exports it to the public folder and deletes it after confirming. */
    @Test
    fun listsExportsAndDeletesStoredFiles() {
        installMedia()
        // The rows are inserted in this order, so old.png gets id 1 and new.png gets id 2. These
        // ids become the 1__ and 2__ prefixes of the stored names used below.
        for (name in listOf("old.png", "new.png")) {
            // The third argument is the file's content, here its own name. The export checks later
            // read it back to tell which source landed in which output file. Both rows share one
            // date, so that date cannot decide their order in the list.
            addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, name, 1_700_000_000_000, "image/png")
        }
        // stored the way the local backup stores them; old.png backed up first
        BackupMediaLoader.load(app, BackupPickKind.IMAGE).forEach {
            // The copies go to RecordStorage/image under filesDir, named by MediaStore id and
            // display name.
            LocalBackupStorage.exportFile(app, BackupPickKind.IMAGE, it)
        }
        val stored = File(app.filesDir, "RecordStorage/image")
        // Each stored entry takes its date from the stored copy's lastModified, as
        // LocalBackupStorageTest checks for toBackupLocalFile. Moving old.png back to
        // 1_700_000_000_000 ms, while new.png keeps its copy time, therefore puts new.png first.
        File(stored, "1__old.png").setLastModified(1_700_000_000_000)
        // Clicking the record card switches fragments inside the main activity. Idling the main
        // looper runs that switch before the fragment is looked up.
        val (main, home) = openHome()
        home.requireView().findViewById<View>(R.id.iv_bdbfjl).performClick()
        shadowOf(main.mainLooper).idle()
        val v = main.supportFragmentManager.fragments.filterIsInstance<BackupRecordFragment>().single().requireView()
        val rv = v.findViewById<RecyclerView>(R.id.rv_records)
        waitUntil("records") { rv.adapter != null }
        val rows = (rv.adapter as CategoryPickAdapter).rows
        // Only the MediaCell rows are compared, so the day headers between them do not affect the
        // check.
        assertEquals(listOf("new.png", "old.png"), rows.filterIsInstance<PickListRow.MediaCell>().map { it.file.displayName })

        // Nothing is selected yet, so both actions must stop at a toast before any file is
        // touched.
        v.findViewById<View>(R.id.ll_delete).performClick()
        assertEquals("请先选择要删除的文件", toast())
        v.findViewById<View>(R.id.ll_export).performClick()
        assertEquals("请先选择要导出的文件", toast())

        val out = File(Environment.getExternalStorageDirectory(), "备份助手/local")
        out.mkdirs()
        // A file already named 2__new.png makes the export choose a free name. By uniqueFile's
        // rule this is 2__new_1.png, so the folder ends with three entries: this file plus the two
        // exports.
        File(out, "2__new.png").writeText("taken")
        v.findViewById<View>(R.id.tv_select_all_label).performClick()
        v.findViewById<View>(R.id.ll_export).performClick()
        // The export runs off the main thread. Waiting for three entries covers both copies.
        waitUntil("export") { out.list()!!.size == 3 }
        assertEquals("导出成功，已保存至：内部存储/备份助手/local", toast())
        assertEquals("new.png", File(out, "2__new_1.png").readText())
        assertEquals("old.png", File(out, "1__old.png").readText())

        // The selection made for the export is still in place, so delete opens the confirm dialog
        // instead of the empty-selection toast.
        v.findViewById<View>(R.id.ll_delete).performClick()
        val dialog = ShadowDialog.getLatestDialog() as BackupDeleteConfirmDialog
        assertEquals("删除文件", dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        dialog.findViewById<View>(R.id.bt_confirm).performClick()
        assertEquals("删除成功", toast())
        // The RecordStorage copies themselves are removed. Nothing here checks the exported files
        // in the public folder.
        assertEquals(0, stored.list()!!.size)
        // The list reloads asynchronously after the delete. The empty view becoming visible shows
        // that the reload found no files.
        waitUntil("reload") { v.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE }
        assertFalse(dialog.isShowing)
    }

    /** Listing a tab or exporting when the page's view is destroyed: the work left does not touch the gone page. */
    @Test
    fun viewDestroyedWhileListingOrExportingDoesNotCrash() {
        installMedia()
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.png", "a", 1_700_000_000_000, "image/png")
        BackupMediaLoader.load(app, BackupPickKind.IMAGE).forEach { LocalBackupStorage.exportFile(app, BackupPickKind.IMAGE, it) }
        val (main, home) = openHome()
        home.requireView().findViewById<View>(R.id.iv_bdbfjl).performClick()
        shadowOf(main.mainLooper).idle()
        val records = main.supportFragmentManager.fragments.filterIsInstance<BackupRecordFragment>().single()
        val v = records.requireView()
        waitUntil("records") { v.findViewById<RecyclerView>(R.id.rv_records).adapter != null }
        // Uncaught throwables on this thread, where posted main-thread work runs under
        // Robolectric, are collected here instead of ending the test. A callback that reaches into
        // the destroyed view therefore shows up in crashes.
        val crashes = mutableListOf<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        // An export and a switch to the video tab are both started, so two pieces of IO work are
        // in flight when the fragment goes.
        v.findViewById<View>(R.id.tv_select_all_label).performClick()
        v.findViewById<View>(R.id.ll_export).performClick()
        v.findViewById<View>(R.id.tv_tab_video).performClick()
        // commitNow removes the fragment and destroys its view at once, before either piece of
        // work can finish.
        main.supportFragmentManager.beginTransaction().remove(records).commitNow()
        // There is no signal for when the abandoned work ends. The condition only checks the
        // clock, which gives the work 500 ms to finish and deliver its results.
        val end = System.currentTimeMillis() + 500
        waitUntil("the IO work ends") { System.currentTimeMillis() > end }
        // The handler is cleared before the assertion so it does not stay on the thread after this
        // test.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
