/*
 * Drives LocalBackupActivity the way the home tab's image card starts it: started captures the
 * launched intent, and Robolectric builds the activity from that intent. The screen's scan shows a
 * LoadingDialog until the seeded MediaStore rows are listed, grouped by day. The tests cover
 * selecting and backing up into RecordStorage, scans that finish after a newer tab's scan or after
 * the screen is destroyed, and a source file that disappears between selection and backup.
 * TestMediaStore.beforeQuery lets a test block one collection's query on a CountDownLatch pair and
 * release it later.
 */
package com.fentaria.backup.xuyu.feature.backup.offline

import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.addMedia
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.installMedia
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.openHome
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.row
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.started
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.toast
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.waitUntil
import com.fentaria.backup.xuyu.feature.backup.TestMediaStore
import com.fentaria.backup.xuyu.feature.backup.upload.CategoryPickAdapter
import com.fentaria.backup.xuyu.feature.backup.upload.PickListRow
import java.io.File
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import unnamed.LoadingDialog

@RunWith(RobolectricTestRunner::class)
class LocalBackupActivityTest {

    /**
     * Gives local time on the given day of May 2024 at hour:00:00. Calendar months start at 0, so
     * 4 is May, and the milliseconds are left from the current time. For example, at(2, 20) is
     * 20:00 on 2 May 2024, which falls under that day's header.
     */
    private fun at(day: Int, hour: Int) = Calendar.getInstance().apply { set(2024, 4, day, hour, 0, 0) }.timeInMillis

    /**
     * Flattens the adapter's rows into one string each, a header label or a display name, so that
     * grouping and order can be compared as one list.
     */
    private fun RecyclerView.labels() = (adapter as CategoryPickAdapter).rows.map {
        when (it) {
            is PickListRow.Header -> it.label
            is PickListRow.MediaCell -> it.file.displayName
            is PickListRow.FileCell -> it.file.displayName
        }
    }

    /** The phone's images are listed by day, the selected ones are copied into RecordStorage and then tagged. */
    @Test
    fun backsUpSelectedFilesIntoRecordStorage() {
        installMedia()
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // a.jpg and b.jpg share 2 May, and a.jpg is later in the day, so a comes before b. c.jpg
        // on 1 May forms the older group. The insertion order gives ids c=1, a=2, b=3.
        addMedia(images, "c.jpg", "ccc", at(1, 9), "image/jpeg")
        val a = addMedia(images, "a.jpg", "aaaa", at(2, 20), "image/jpeg")
        addMedia(images, "b.jpg", "bb", at(2, 8), "image/jpeg")
        val files = MediaStore.Files.getContentUri("external")
        // The PDF and the MP3 both go into the general Files collection. The document tab later
        // lists only notes.pdf, so the type decides and not the collection.
        addMedia(files, "notes.pdf", "pdf", at(3, 1), "application/pdf")
        addMedia(files, "song.mp3", "mp3", at(3, 2), "audio/mpeg")
        val (main, home) = openHome()
        // Building the activity from the captured intent carries over the initial-tab extra that
        // the card sets.
        val intent = started { home.requireView().findViewById<View>(R.id.iv_tpbf).performClick() }
        val act = Robolectric.buildActivity(LocalBackupActivity::class.java, intent).setup().get()
        // The scan dialog is shown during setup, so right after the build it is the latest dialog.
        val scanning = ShadowDialog.getLatestDialog() as LoadingDialog
        assertEquals("正在扫描文件…", scanning.findViewById<TextView>(R.id.tv_loading_text).text.toString())
        val rv = act.findViewById<RecyclerView>(R.id.rv_pick)
        waitUntil("scan") { !scanning.isShowing }
        // Only the image tab is listed on entry, with days newest first and files newest first
        // within a day.
        assertEquals(listOf("2024年5月2日", "a.jpg", "b.jpg", "2024年5月1日", "c.jpg"), rv.labels())
        val backup = act.findViewById<TextView>(R.id.btn_backup_now)
        // With nothing selected, the button is disabled. performClick still runs its listener,
        // which answers with a toast instead of backing up.
        assertFalse(backup.isEnabled)
        backup.performClick()
        assertEquals("请先选择要备份的文件", toast())

        act.findViewById<View>(R.id.tv_select_all_label).performClick()
        assertTrue(act.findViewById<CheckBox>(R.id.cb_select_all).isChecked && backup.isEnabled)
        // A finished backup is expected to put a new adapter on the list so the backed-up tags
        // show. Comparing by identity tells the test that this reload happened.
        val before = rv.adapter
        backup.performClick()
        val backingUp = ShadowDialog.getLatestDialog() as LoadingDialog
        assertEquals("正在备份，请稍候…", backingUp.findViewById<TextView>(R.id.tv_loading_text).text.toString())
        waitUntil("backup") { rv.adapter !== before && !backingUp.isShowing }
        assertEquals("备份成功", toast())
        val stored = File(act.filesDir, "RecordStorage/image")
        // A stored name is the MediaStore id, two underscores, and the display name.
        assertEquals(setOf("1__c.jpg", "2__a.jpg", "3__b.jpg"), stored.list()!!.toSet())
        // The returned uri ends in a.jpg's id, so the stored copy is found from it. Its content is
        // the seeded text, copied byte for byte.
        assertEquals("aaaa", File(stored, "${a.lastPathSegment}__a.jpg").readText())
        // row(1) is the first file under the first header, which is a.jpg, and it now shows the
        // backed-up tag.
        assertEquals(View.VISIBLE, rv.row(1).findViewById<View>(R.id.tv_backed_tag).visibility)

        // the document tab lists only document types, as file rows
        act.findViewById<View>(R.id.tv_tab_document).performClick()
        // The tab loads asynchronously, so the test waits for the exact list. song.mp3 must not
        // appear.
        waitUntil("documents") { rv.labels() == listOf("2024年5月3日", "notes.pdf") }
        // The document row is a file row, and it shows no uploaded tag because nothing went to the
        // cloud.
        assertEquals(View.GONE, rv.row(1).findViewById<View>(R.id.tv_uploaded_tag).visibility)
        main.finish()
    }

    /**
     * Opens the screen through the image card and returns only after the first scan's dialog has
     * closed. The controller is returned so that a test can drive the lifecycle itself.
     */
    private fun openScanned(): ActivityController<LocalBackupActivity> {
        val (_, home) = openHome()
        val intent = started { home.requireView().findViewById<View>(R.id.iv_tpbf).performClick() }
        val controller = Robolectric.buildActivity(LocalBackupActivity::class.java, intent).setup()
        val scanning = ShadowDialog.getLatestDialog() as LoadingDialog
        waitUntil("scan") { !scanning.isShowing }
        return controller
    }

    /** A scan that ends after a newer tab's, or after the screen closed, changes nothing and is no failure. */
    @Test
    fun lateScanAfterANewerTabOrTheCloseChangesNothing() {
        installMedia()
        val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        addMedia(videos, "v.mp4", "v", at(1, 9), "video/mp4")
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "s.mp3", "s", at(1, 9), "audio/mpeg")
        val controller = openScanned()
        val act = controller.get()
        val rv = act.findViewById<RecyclerView>(R.id.rv_pick)
        val audio = listOf("2024年5月1日", "s.mp3")
        // Makes the next query on the video collection block. held trips once the scan reaches the
        // query, and the returned release lets the scan go. The hook runs for every query but only
        // blocks on the video uri. Waiting on held ensures the video scan is in flight before the
        // test moves on.
        fun holdVideoScan(): CountDownLatch {
            val held = CountDownLatch(1)
            val release = CountDownLatch(1)
            TestMediaStore.beforeQuery = { if (it == videos) { held.countDown(); release.await() } }
            act.findViewById<View>(R.id.tv_tab_video).performClick()
            waitUntil("video scan held") { held.count == 0L }
            return release
        }
        // Lets the held video scan finish, then checks that it left no toast and did not replace
        // the audio list. A scan that is no longer current must be dropped.
        fun endHeldScan(release: CountDownLatch) {
            release.countDown()
            Thread.sleep(300) // the held scan ends; toast() then runs what it left on the main thread
            assertNull(toast())
            assertEquals(audio, rv.labels())
        }
        var release = holdVideoScan()
        // The audio tab is opened while the video scan is blocked, so audio's scan is the newer
        // one and finishes first.
        act.findViewById<View>(R.id.tv_tab_audio).performClick()
        waitUntil("audio") { rv.labels() == audio }
        endHeldScan(release)
        // The late scan must not close the screen either.
        assertFalse(act.isFinishing)

        // In the second round the video scan is held again, and the activity goes through pause,
        // stop and destroy before the scan is released.
        release = holdVideoScan()
        controller.pause().stop().destroy()
        endHeldScan(release)
    }

    /** A file that can no longer be read when backing up is reported as a failed backup, not as success. */
    @Test
    fun unreadableFileIsReportedAsFailedBackup() {
        installMedia()
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "gone.jpg", "g", at(1, 9), "image/jpeg")
        val act = openScanned().get()
        act.findViewById<View>(R.id.tv_select_all_label).performClick()
        // Removes the file behind the already selected row. The row stays listed, but the backup's
        // copy has nothing to read.
        File(Environment.getExternalStorageDirectory(), "DCIM/gone.jpg").delete()
        act.findViewById<View>(R.id.btn_backup_now).performClick()
        val backingUp = ShadowDialog.getLatestDialog() as LoadingDialog
        waitUntil("backup") { !backingUp.isShowing }
        assertEquals("备份失败", toast())
    }
}
