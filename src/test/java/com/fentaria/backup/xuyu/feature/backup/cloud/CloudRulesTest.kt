package com.fentaria.backup.xuyu.feature.backup.cloud

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.backup.cloud.CloudTestEnv.addMedia
import com.fentaria.backup.xuyu.feature.backup.cloud.CloudTestEnv.app
import com.fentaria.backup.xuyu.feature.backup.cloud.CloudTestEnv.click
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.row
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.started
import com.fentaria.backup.xuyu.feature.backup.cloud.CloudTestEnv.text
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.toast
import com.fentaria.backup.xuyu.feature.backup.cloud.CloudTestEnv.uploadToCloud
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.waitUntil
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreStorage
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreWorkflow
import com.fentaria.backup.xuyu.feature.backup.upload.BackupLocalFile
import com.fentaria.backup.xuyu.feature.backup.upload.BackupLocalFileKey
import com.fentaria.backup.xuyu.feature.backup.upload.BackupPickKind
import com.fentaria.backup.xuyu.feature.backup.upload.BackupRunningActivity.Companion.successfulKeysFromUploadResponse
import com.fentaria.backup.xuyu.feature.backup.upload.BackupSizeFormat
import com.fentaria.backup.xuyu.feature.backup.upload.BackupTools
import com.fentaria.backup.xuyu.feature.backup.upload.BackupUploadListItem
import com.fentaria.backup.xuyu.feature.backup.upload.BackupUploadPrepare
import com.fentaria.backup.xuyu.feature.backup.upload.SelectBackupFilesActivity
import com.fentaria.backup.xuyu.feature.backup.upload.SelectBackupFilesActivity.Companion.remainingCapacityToBytes
import com.fentaria.backup.xuyu.feature.backup.upload.getRestoreList
import com.fentaria.backup.xuyu.feature.backup.vault.CloudRecordsTools
import com.fentaria.backup.xuyu.feature.backup.vault.CloudSpaceRecordItem
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the cloud jobs rest on: quota, batching, key matching, restore outcomes, paging, paths, sizes. */
@RunWith(RobolectricTestRunner::class)
class CloudRulesTest {

    @Before
    fun setUp() = CloudTestEnv.login()

    /**
     * The name defaults to f followed by the id, so names differ whenever ids do.
     */
    private fun local(id: Long, size: Long, name: String = "f$id") = BackupLocalFile(id, "content://x/$id", name, size, 0L)

    private fun record(name: String, folder: String, size: Long) =
        CloudSpaceRecordItem("$folder$name", name, size, BackupPickKind.IMAGE, folder)

    @Test
    fun quotaConvertsTheServerUnitAndRefusesEmptyOrOversizedSelections() {
        val mb = 1024L * 1024L
        // 1.5 GB is 1.5 × 1024³ = 1610612736 bytes. Units match regardless of case and surrounding
        // spaces, as " KB " shows.
        assertEquals(1610612736L, remainingCapacityToBytes(1.5, "gb"))
        assertEquals(2048L, remainingCapacityToBytes(2.0, " KB "))
        assertEquals(7L, remainingCapacityToBytes(7.0, "bytes"))
        assertEquals(3L * 1024 * 1024 * mb, remainingCapacityToBytes(3.0, "TB"))
        // A null or unknown unit is read as megabytes, and a negative amount gives 0.
        assertEquals(5 * mb, remainingCapacityToBytes(5.0, null))
        assertEquals(5 * mb, remainingCapacityToBytes(5.0, "parsecs"))
        assertEquals(0L, remainingCapacityToBytes(-1.0, "MB"))

        // One run with nothing selected and one with 300 MB against the 200 MB quota, each on a
        // fresh select screen.
        for (selectionBytes in listOf(0L, 300 * mb)) {
            val select = Robolectric.buildActivity(SelectBackupFilesActivity::class.java).setup().get()
            waitUntil("quota") { select.text(R.id.tv_remaining_size) == "剩余空间：200MB" }
            if (selectionBytes > 0) {
                val rows = select.findViewById<RecyclerView>(R.id.rv_categories)
                val ask = started { rows.row(1).findViewById<View>(R.id.ll_go_select).performClick() }
                // A picker result is built by hand: kind 1 with one local file of selectionBytes.
                val picked = Intent().putExtra("extra_kind_out", 1).putExtra("extra_files", arrayListOf(local(1, selectionBytes)))
                shadowOf(select).receiveResult(ask, Activity.RESULT_OK, picked)
            }
            select.click(R.id.btn_start_backup)
            assertEquals(if (selectionBytes == 0L) "请先选择要备份的文件" else "所选文件超出云端剩余空间", toast())
            // Both refusals show a toast only and start no running screen.
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun uploadBatchesStayUnder50MbAndCopyAllOrNothing() {
        // With a 100-byte limit, 60 and 50 cannot share a batch (110). 120 exceeds the limit on
        // its own and still gets a batch to itself. -5 and 40 fit together.
        val batches = BackupUploadPrepare.splitIntoUploadBatches(
            listOf(local(1, 60), local(2, 50), local(3, 120), local(4, -5), local(5, 40)), 100,
        )
        assertEquals(listOf(listOf(1L), listOf(2L), listOf(3L), listOf(4L, 5L)), batches.map { b -> b.map { it.id } })
        assertTrue(BackupUploadPrepare.splitIntoUploadBatches(emptyList(), 100).isEmpty())

        // Two media entries with the same display name and different sizes, 10 and 20 bytes.
        val a = addMedia(BackupPickKind.IMAGE, "same.jpg", 10, "image/jpeg")
        val b = addMedia(BackupPickKind.IMAGE, "same.jpg", 20, "image/jpeg")
        // The duplicate name gets a _1 suffix before its extension, and that copy holds the second
        // file's 20 bytes.
        val copies = runBlocking { BackupUploadPrepare.prepareBatch(app, listOf(a, b)) }!!.cacheFiles
        assertEquals(listOf("same.jpg", "same_1.jpg"), copies.map { it.name })
        assertArrayEquals(CloudTestEnv.bytes("same.jpg", 20), copies[1].readBytes())
        copies.forEach { it.delete() }

        // Points a copy of a's URI at id 999, which was never inserted, so one file in the batch
        // cannot be read.
        val gone = a.copy(uriString = a.uriString.substringBeforeLast('/') + "/999")
        assertNull(runBlocking { BackupUploadPrepare.prepareBatch(app, listOf(a, gone)) })
        // The earlier copies were deleted above, so an empty cache folder shows that the failed
        // batch kept none of its copies.
        assertEquals(0, File(app.cacheDir, BackupUploadPrepare.CACHE_SUBDIR).list()!!.size)
    }

    @Test
    fun uploadedKeysMatchByNameAndSizeThenByPositionAndOnlyWhenSucceeded() {
        val locals = listOf(local(1, 10), local(2, 20), local(3, 30), local(4, 40))
        val cache = listOf("a.jpg", "b.jpg", "c.jpg", "d.jpg").map { File(it) }
        fun item(name: String, size: Long, ok: Boolean) = BackupUploadListItem("u", name, size, "/image/", "image", ok, null)
        // b.jpg matches local 2 by name and size, and renamed.jpg is taken for local 1 by its
        // position. c.jpg's size 31 differs from local 3's 30, and d.jpg did not succeed, so the
        // result is {1, 2}.
        val items = listOf(item("renamed.jpg", 10, true), item("b.jpg", 20, true), item("c.jpg", 31, true), item("d.jpg", 40, false))
        assertEquals(setOf(1L, 2L), successfulKeysFromUploadResponse(locals, cache, items, 1, 3).map { it.id }.toSet())

        // With no items, the arguments 0 and 4 yield every local key, while 1 and 3 yield none.
        assertEquals(locals.map { BackupLocalFileKey(it) }.toSet(), successfulKeysFromUploadResponse(locals, cache, emptyList(), 0, 4))
        assertTrue(successfulKeysFromUploadResponse(locals, cache, emptyList(), 1, 3).isEmpty())
        // A cache list shorter than the local list yields no keys at all.
        assertTrue(successfulKeysFromUploadResponse(locals, cache.take(3), items, 0, 4).isEmpty())
    }

    @Test
    fun restoreMatchesExportResultsAndCountsEachFailure() {
        uploadToCloud("ok.jpg" to 500, "v.mp4" to 900)
        // gone.jpg was never uploaded, and v.mp4 is recorded under folder "video".
        val items = listOf(record("ok.jpg", "/image/", 500), record("gone.jpg", "/image/", 700), record("v.mp4", "video", 900))
        val progress = RestoreWorkflow.ProgressSnapshot()
        assertFalse(runBlocking { RestoreWorkflow.run(app, items, progress) }.userCancelled)
        assertEquals(500L, progress.successSize)
        // Failures are 700 (gone.jpg) + 900 (v.mp4) = 1600 bytes over two files; only ok.jpg's 500
        // bytes succeed.
        assertEquals(1600L, progress.failSize)
        assertEquals(2, progress.failCount)
        assertArrayEquals(CloudTestEnv.bytes("ok.jpg", 500), File(RestoreStorage.restoreRoot(app), "image/ok.jpg").readBytes())
        // The failed video leaves no file under the restore root.
        assertFalse(File(RestoreStorage.restoreRoot(app), "video/v.mp4").exists())
        // The report reaches the server: ok.jpg restored, v.mp4 (export result under another folder key) failed.
        waitUntil("report") { runBlocking { getRestoreList("1", "20") }!!.single().taskStatus == "PART_SUCCESS" }
        assertEquals(900L, runBlocking { getRestoreList("1", "20") }!!.single().failSize)
    }

    @Test
    fun restoreInterruptCountsTheRestAsFailedAndReportsThem() {
        val before = RestoreWorkflow.ProgressSnapshot()
        var early: RestoreWorkflow.RunResult? = null
        // cancel() comes first, so run starts already cancelled, returns userCancelled and counts
        // the single 5-byte file as failed. runCatching absorbs the cancellation that
        // coroutineScope rethrows.
        runCatching { runBlocking { coroutineScope { cancel(); early = RestoreWorkflow.run(app, listOf(record("x.jpg", "/image/", 5)), before) } } }
        assertTrue(early!!.userCancelled)
        assertEquals(5L, before.failSize)

        val names = (1..40).map { "i$it.jpg" }
        uploadToCloud(*names.map { it to 64 }.toTypedArray())
        val progress = RestoreWorkflow.ProgressSnapshot()
        var result: RestoreWorkflow.RunResult? = null
        runBlocking(Dispatchers.IO) {
            val job = launch { result = RestoreWorkflow.run(app, names.map { record(it, "/image/", 64) }, progress) }
            // Spins until the first file has been restored, then cancels the run partway through
            // the 40 files.
            while (progress.successSize == 0L && job.isActive) Thread.onSpinWait()
            job.cancel()
        }
        assertTrue(result!!.userCancelled)
        // At least one file and fewer than all 40 succeeded. Every one of the 40 × 64 = 2560 bytes
        // counts once, as success or as failure.
        assertTrue(progress.successSize in 64L until 40 * 64L)
        assertEquals(40 * 64L, progress.successSize + progress.failSize)
        // The interrupted task is reported as PART_SUCCESS with the same fail size the local
        // snapshot holds.
        waitUntil("report") { runBlocking { getRestoreList("1", "20") }!!.first().taskStatus == "PART_SUCCESS" }
        assertEquals(progress.failSize, runBlocking { getRestoreList("1", "20") }!!.first().failSize)
    }

    @Test
    fun downloadBrokenOffMidBodyKeepsTheEarlierFile() {
        val dest = File(RestoreStorage.restoreRoot(app), "image/kept.jpg").apply { parentFile!!.mkdirs(); writeText("old") }
        // A one-connection server on a loopback port picked by the system (port 0).
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            server.accept().use { s ->
                val request = s.getInputStream().bufferedReader()
                // Reads the request headers up to the blank line before answering.
                while (request.readLine().isNotEmpty()) Unit
                // 1000 bytes announced, 3 sent, then the connection drops
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nnew".toByteArray())
            }
        }
        // The cut-off body makes downloadToFile return false. The old content stays, and no
        // partial or temporary file is left beside it.
        assertFalse(runBlocking { BackupTools.downloadToFile("http://127.0.0.1:${server.localPort}/kept.jpg", dest) })
        server.close()
        assertEquals("old", dest.readText())
        assertEquals(listOf("kept.jpg"), dest.parentFile!!.list()!!.toList())
    }

    @Test
    fun pagingEndsAtTheServerTotalOrAtAShortPage() {
        uploadToCloud("1.jpg" to 10, "2.jpg" to 10, "3.jpg" to 10)
        // Three files in pages of 2: page 1 holds 2 with more to come, and page 2 holds 1 and is
        // the end.
        val first = runBlocking { CloudRecordsTools.fetchCloudFileListPage(BackupPickKind.IMAGE, 1, 2) }
        val last = runBlocking { CloudRecordsTools.fetchCloudFileListPage(BackupPickKind.IMAGE, 2, 2) }
        assertEquals(listOf(2, 1), listOf(first.items.size, last.items.size))
        assertEquals(listOf(true, false), listOf(first.hasMore, last.hasMore))
        // With total 0, the page size decides: a full page of 2 implies more, and a short page of
        // 1 does not.
        val noTotal = CloudRecordsTools.CloudFileListPage(first.items, total = 0, pageNo = 1, pageSize = 2)
        assertTrue(noTotal.hasMore)
        assertFalse(noTotal.copy(items = last.items).hasMore)
        // The first page of restore records reports no more pages in this test.
        assertFalse(runBlocking { CloudRecordsTools.fetchRestoreListPage(1) }.hasMore)
    }

    @Test
    fun restorePathsStayInsideTheRestoreRoot() {
        val root = RestoreStorage.restoreRoot(app)
        // Slashes around the folder are dropped, and outputFile creates the folder, as the
        // isDirectory check shows.
        assertEquals(File(root, "image/a.jpg").canonicalFile, RestoreStorage.outputFile(root, "/image/", "a.jpg").canonicalFile)
        assertTrue(File(root, "image").isDirectory)
        // An empty folder puts the file directly under the root.
        assertEquals(File(root, "b.txt"), RestoreStorage.outputFile(root, "", "b.txt"))
        // A ../ in either the name or the folder is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { RestoreStorage.outputFile(root, "/image/", "../../x.txt") }
        assertThrows(IllegalArgumentException::class.java) { RestoreStorage.outputFile(root, "/../../etc/", "x") }
    }

    @Test
    fun sizesShowAsWholeKbOrMb() {
        val kb = 1024L
        // Below 1 MB sizes show in whole KB, and from 1 MB on in whole MB; in these cases any
        // fraction rounds up. So 1 byte gives 1KB, 1536 gives 2KB and 1536 KB gives 2MB, while
        // zero and negative sizes give 0KB.
        val shown = listOf(0L, -3L, 1L, 1536L, 1023 * kb, 1024 * kb, 1536 * kb).map { BackupSizeFormat.format(it) }
        assertEquals(listOf("0KB", "0KB", "1KB", "2KB", "1023KB", "1MB", "2MB"), shown)
    }
}
