/*
 * Runs the cloud backup flows as a user would, end to end: each test logs in through
 * CloudTestEnv.login, seeds local media or cloud files, then drives the screens. Screens are
 * chained by hand: started captures the intent a click fires, open builds the next activity from
 * it, and picker results go back with receiveResult. Work off the main thread is awaited with
 * waitUntil, which also advances the main looper clock. The tests cover the hub shortcuts, picking
 * and uploading images, the records hub with paged restore history, deleting and restoring cloud
 * files, and a restore whose screen closes before the restore runs.
 */
package com.fentaria.backup.xuyu.feature.backup.cloud

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.activity.MainActivity
import com.fentaria.backup.xuyu.feature.backup.cloud.CloudTestEnv.addMedia
import com.fentaria.backup.xuyu.feature.backup.cloud.CloudTestEnv.app
import com.fentaria.backup.xuyu.feature.backup.cloud.CloudTestEnv.click
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.row
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.started
import com.fentaria.backup.xuyu.feature.backup.cloud.CloudTestEnv.text
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.toast
import com.fentaria.backup.xuyu.feature.backup.cloud.CloudTestEnv.uploadToCloud
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.waitUntil
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreExportFilePayload
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreReportItemPayload
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreResultActivity
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreRunningActivity
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreStorage
import com.fentaria.backup.xuyu.feature.backup.upload.BackupKindProgressAdapter
import com.fentaria.backup.xuyu.feature.backup.upload.BackupKindRowState
import com.fentaria.backup.xuyu.feature.backup.upload.BackupPickKind
import com.fentaria.backup.xuyu.feature.backup.upload.BackupResultActivity
import com.fentaria.backup.xuyu.feature.backup.upload.BackupRunningActivity
import com.fentaria.backup.xuyu.feature.backup.upload.BackupTools
import com.fentaria.backup.xuyu.feature.backup.upload.CategoryBackupActivity
import com.fentaria.backup.xuyu.feature.backup.upload.CloudBackupActivity
import com.fentaria.backup.xuyu.feature.backup.upload.SelectBackupFilesActivity
import com.fentaria.backup.xuyu.feature.backup.upload.getRestoreList
import com.fentaria.backup.xuyu.feature.backup.upload.restoreReport
import com.fentaria.backup.xuyu.feature.backup.vault.CloudRecordsHubActivity
import com.fentaria.backup.xuyu.feature.backup.vault.CloudSpaceFilesActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The cloud backup jobs, each run from its screen as a logged-in user against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudJobsTest {

    @Before
    fun setUp() = CloudTestEnv.login()

    /**
     * Builds the activity from the given intent and takes it through setup; without an intent, a
     * plain one for cls is used.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Opens the cloud file list with cloud_space_kind 0, the same extra the records hub fills with
     * a kind's ordinal.
     */
    private fun imageFiles(): CloudSpaceFilesActivity =
        open(CloudSpaceFilesActivity::class.java, Intent(app, CloudSpaceFilesActivity::class.java).putExtra("cloud_space_kind", 0))

    @Test
    fun homeShortcutOpensHubWhoseCardsOpenUploadAndRecords() {
        val main = open(MainActivity::class.java)
        // The home tab's iv_wdykj shortcut leads to CloudBackupActivity, whose two cards are
        // checked next.
        val hubIntent = started { main.click(R.id.iv_wdykj) }
        assertEquals(CloudBackupActivity::class.java.name, hubIntent.component!!.className)
        val hub = open(CloudBackupActivity::class.java, hubIntent)
        assertEquals(SelectBackupFilesActivity::class.java.name, started { hub.click(R.id.iv_cloud_upload_card) }.component!!.className)
        assertEquals(CloudRecordsHubActivity::class.java.name, started { hub.click(R.id.iv_cloud_records_card) }.component!!.className)
    }

    @Test
    fun pickImagesUploadThemAndSeeResultAndTrimmedSelection() {
        addMedia(BackupPickKind.IMAGE, "cat.jpg", 3000, "image/jpeg")
        addMedia(BackupPickKind.IMAGE, "dog.png", 5000, "image/png")
        val controller = Robolectric.buildActivity(SelectBackupFilesActivity::class.java).setup()
        val select = controller.get()
        // Waits for the quota fetched from the server to reach the label before anything is
        // selected.
        waitUntil("quota") { select.text(R.id.tv_remaining_size) == "剩余空间：200MB" }
        val rows = select.findViewById<RecyclerView>(R.id.rv_categories)
        assertEquals(4, rows.adapter!!.itemCount)

        // Row 0's select button opens the category picker, titled for images below.
        val pickIntent = started { rows.row(0).findViewById<View>(R.id.ll_go_select).performClick() }
        val pick = open(CategoryBackupActivity::class.java, pickIntent)
        waitUntil("file list") { pick.listLoaded }
        assertEquals("选择图片", pick.text(R.id.tv_title))
        assertEquals(3, pick.findViewById<RecyclerView>(R.id.rv_pick).adapter!!.itemCount) // today's header + 2 files
        pick.click(R.id.cb_select_all)
        assertEquals(2, pick.pickAdapter.selectedFiles().size)
        pick.click(R.id.btn_complete)
        // The picker's result is handed to the select screen with receiveResult. 3000 + 5000 =
        // 8000 bytes, about 7.8 KB, shows as 8KB.
        shadowOf(select).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).resultIntent)
        assertEquals("已选择：8KB", select.text(R.id.tv_selection_size))

        // Starting the backup opens BackupRunningActivity with a progress row per selected kind,
        // here only IMAGE.
        val running = open(BackupRunningActivity::class.java, started { select.click(R.id.btn_start_backup) })
        val progress = running.findViewById<RecyclerView>(R.id.rv_kind_progress).adapter as BackupKindProgressAdapter
        assertEquals(listOf(BackupPickKind.IMAGE), progress.data.map { it.kind })
        // The running screen finishes itself when the upload ends and starts the result screen,
        // which is read from nextStartedActivity below.
        waitUntil("upload") { running.isFinishing }
        assertEquals(BackupKindRowState.DONE, progress.data[0].rowState)

        val result = open(BackupResultActivity::class.java, shadowOf(app).nextStartedActivity)
        assertEquals("备份完成", result.text(R.id.tv_result_headline))
        assertEquals("8KB", result.text(R.id.tv_success_size))
        assertEquals("0KB", result.text(R.id.tv_fail_size))
        // Lists the /image/ folder on the server directly to confirm that both names were stored.
        val stored = runBlocking { BackupTools.getBackupFileList("/image/", "1") }.list.map { it.fileName }
        assertEquals(setOf("cat.jpg", "dog.png"), stored.toSet())

        // A pause and resume of the select screen after the finished backup clears its selection:
        // size 0KB and row 0 unchecked.
        controller.pause().resume()
        assertEquals("已选择：0KB", select.text(R.id.tv_selection_size))
        assertTrue(!rows.row(0).findViewById<CheckBox>(R.id.cb_category).isChecked)
    }

    @Test
    fun recordsHubOpensCategoryListsRestoreRecordsByDayPagedAndDeletesAll() {
        uploadToCloud("r.jpg" to 100)
        // Makes 21 restore records directly through the export and report calls. The first page
        // then shows one date header plus 20 rows (21 items), and scrolling loads the last record
        // (22).
        repeat(21) {
            runBlocking {
                val task = BackupTools.restoreExport(listOf(RestoreExportFilePayload("/image/", "r.jpg")))!!.data!!.taskId
                assertTrue(restoreReport(task, listOf(RestoreReportItemPayload("/image/", "r.jpg", true, ""))))
            }
        }
        val hub = open(CloudRecordsHubActivity::class.java)
        val categories = hub.findViewById<RecyclerView>(R.id.rv_categories)
        assertEquals(4, categories.adapter!!.itemCount)
        // Row 1 opens the cloud file list with VIDEO's ordinal as cloud_space_kind.
        val kindIntent = started { categories.row(1).performClick() }
        assertEquals(CloudSpaceFilesActivity::class.java.name, kindIntent.component!!.className)
        assertEquals(BackupPickKind.VIDEO.ordinal, kindIntent.getIntExtra("cloud_space_kind", -1))

        hub.click(R.id.tv_tab_recovery)
        val records = hub.findViewById<RecyclerView>(R.id.rv_recovery)
        waitUntil("first page") { records.adapter!!.itemCount == 21 }
        // Every record was made just now, so the header is today's date in the yyyy年M月d日 pattern
        // under Locale.CHINA.
        val today = SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date())
        assertEquals(today, (records.row(0) as TextView).text.toString())
        // The 100-byte record shows as 1KB, as BackupSizeFormat turns any size from 1 byte upward
        // into at least 1KB.
        assertEquals("1KB · 恢复成功", records.row(1).findViewById<TextView>(R.id.tv_recovery_file_meta).text.toString())
        // Scrolling far past the last row makes the list load its next page.
        records.scrollBy(0, 10_000)
        waitUntil("second page") { records.adapter!!.itemCount == 22 }

        // Deleting all records needs the dialog's bt_confirm. The list then empties, its empty
        // view shows, and a toast follows.
        hub.click(R.id.iv_recovery_delete)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_confirm).performClick()
        waitUntil("cleared") { records.adapter!!.itemCount == 0 && hub.findViewById<View>(R.id.tv_recovery_empty).visibility == View.VISIBLE }
        assertEquals("已删除全部恢复记录", toast())
    }

    @Test
    fun cloudFilesSelectFirstThenDeleteTheCheckedOne() {
        uploadToCloud("a.jpg" to 2000, "b.jpg" to 3000)
        val screen = imageFiles()
        val list = screen.findViewById<RecyclerView>(R.id.rv_files)
        waitUntil("list") { list.adapter!!.itemCount == 2 }
        assertEquals("图片", screen.text(R.id.tv_title))
        // With nothing checked, delete is refused with a toast.
        screen.click(R.id.btn_delete)
        assertEquals("请先选择文件", toast())

        val first = list.row(0)
        // Row order is not assumed: row 0's name is read, so the file left behind can be derived
        // from it.
        val name = first.findViewById<TextView>(R.id.tv_file_name).text.toString()
        first.findViewById<CheckBox>(R.id.cb_select).performClick()
        screen.click(R.id.btn_delete)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_confirm).performClick()
        waitUntil("reload") { list.adapter!!.itemCount == 1 }
        assertEquals("删除成功", toast())
        val left = runBlocking { BackupTools.getBackupFileList("/image/", "1") }.list.map { it.fileName }
        // Only the unchecked file remains on the server.
        assertEquals(listOf(setOf("a.jpg", "b.jpg").minus(name).single()), left)
    }

    @Test
    fun restoreSelectedFilesToPhoneAndSeeTheTaskInRecords() {
        // uploadToCloud returns each name with its bytes, which are compared with the restored
        // files below.
        val contents = uploadToCloud("p.jpg" to 4000, "q.jpg" to 6000)
        val screen = imageFiles()
        val list = screen.findViewById<RecyclerView>(R.id.rv_files)
        waitUntil("list") { list.adapter!!.itemCount == 2 }
        list.row(0).findViewById<CheckBox>(R.id.cb_select).performClick()
        list.row(1).findViewById<CheckBox>(R.id.cb_select).performClick()

        // The restore button starts RestoreRunningActivity for the two checked files.
        val running = open(RestoreRunningActivity::class.java, started { screen.click(R.id.btn_restore) })
        assertEquals("正在恢复", running.text(R.id.tv_title))
        waitUntil("restore") { running.isFinishing }
        val result = open(RestoreResultActivity::class.java, shadowOf(app).nextStartedActivity)
        assertEquals("恢复完成", result.text(R.id.tv_result_headline))
        // 4000 + 6000 = 10000 bytes, about 9.8 KB, shows as 10KB.
        assertEquals("10KB", result.text(R.id.tv_success_size))
        assertEquals("0KB", result.text(R.id.tv_fail_size))
        // Each file is written under the restore root in an image folder, with exactly the
        // uploaded bytes.
        val root = RestoreStorage.restoreRoot(app)
        contents.forEach { (name, bytes) -> assertArrayEquals(bytes, File(root, "image/$name").readBytes()) }

        // The task report reaches the server asynchronously, so its single record is polled for
        // SUCCESS before the hub is opened.
        waitUntil("report") { runBlocking { getRestoreList("1", "20") }!!.singleOrNull()?.taskStatus == "SUCCESS" }
        val hub = open(CloudRecordsHubActivity::class.java)
        hub.click(R.id.tv_tab_recovery)
        val records = hub.findViewById<RecyclerView>(R.id.rv_recovery)
        // Three items: one date header, then the two files at rows 1 and 2 in the order p.jpg,
        // q.jpg.
        waitUntil("records") { records.adapter!!.itemCount == 3 }
        val names = (1..2).map { records.row(it).findViewById<TextView>(R.id.tv_recovery_file_name).text.toString() }
        assertEquals(listOf("p.jpg", "q.jpg"), names)
    }

    @Test
    fun restoreScreenClosedBeforeTheRestoreRanShowsItFailed() {
        uploadToCloud("p.jpg" to 4000)
        val screen = imageFiles()
        val list = screen.findViewById<RecyclerView>(R.id.rv_files)
        waitUntil("list") { list.adapter!!.itemCount == 1 }
        list.row(0).findViewById<CheckBox>(R.id.cb_select).performClick()
        val intent = started { screen.click(R.id.btn_restore) }
        // Every IO worker (Dispatchers.IO allows max(64, cores)) is kept busy, so the restore can't start before the close.
        val workers = maxOf(64, Runtime.getRuntime().availableProcessors())
        val busy = CountDownLatch(workers)
        val release = CountDownLatch(1)
        // Each coroutine counts down and then blocks on release, so busy.await returns only once
        // every IO thread is held.
        repeat(workers) { CoroutineScope(Dispatchers.IO).launch { busy.countDown(); release.await() } }
        busy.await()
        // The running screen is built while every IO thread is held, so its restore can only
        // queue.
        val running = Robolectric.buildActivity(RestoreRunningActivity::class.java, intent).setup()
        // The screen is destroyed before its restore has run; releasing the workers afterwards
        // lets the restore proceed.
        running.pause().stop().destroy()
        release.countDown()
        // Even after destroy, the run ends with the running screen finishing and the result screen
        // starting. That screen reports all 4000 bytes (4KB) as failed.
        waitUntil("result") { running.get().isFinishing }
        val result = open(RestoreResultActivity::class.java, shadowOf(app).nextStartedActivity)
        assertEquals("恢复失败", result.text(R.id.tv_result_headline))
        assertEquals("4KB", result.text(R.id.tv_fail_size))
    }
}
