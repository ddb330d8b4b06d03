/*
 * Calls LocalBackupStorage directly, with no screen involved. The tests cover how a stored name is
 * built from an id and a display name and split back, how a free name is picked in a folder, how
 * many files a delete reports, and that a copy failing partway leaves no target behind. The record
 * page and the backup screen both name and clean up files by these rules.
 */
package com.fentaria.backup.xuyu.feature.backup.offline

import android.net.Uri
import com.fentaria.backup.xuyu.feature.backup.LocalTestSupport.app
import com.fentaria.backup.xuyu.feature.backup.upload.BackupLocalFile
import com.fentaria.backup.xuyu.feature.backup.upload.BackupPickKind
import java.io.File
import java.io.IOException
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.LocalBackupStorage

/** The rules the local backup and its records rest on. */
@RunWith(RobolectricTestRunner::class)
class LocalBackupStorageTest {

    @Test
    fun storedNamesSplitBackIntoIdAndName() {
        // Slash, colon and question mark each become an underscore, and the id and the name are
        // joined by two underscores. For example, 42 with "a/b:c?.txt" gives "42__a_b_c_.txt".
        assertEquals("42__a_b_c_.txt", LocalBackupStorage.buildFileName(BackupLocalFile(42, "", "a/b:c?.txt", 1, 0)))
        // An empty display name is replaced by "file".
        assertEquals("7__file", LocalBackupStorage.buildFileName(BackupLocalFile(7, "", "", 1, 0)))
        val dir = LocalBackupStorage.getKindDir(app, BackupPickKind.DOCUMENT)
        // The name is split only at the first double underscore, so the later double underscore
        // stays in the display name.
        File(dir, "42__my__x.txt").writeText("doc")
        File(dir, "x__foreign.txt").writeText("?")
        File(dir, "__noid.txt").writeText("?")
        File(dir, "9__folder").mkdirs()
        // A non-numeric id, a missing id and a directory are all skipped, which leaves exactly one
        // entry.
        val entry = LocalBackupStorage.listLocalFiles(app, BackupPickKind.DOCUMENT).single()
        assertEquals(42L to "my__x.txt", entry.id to entry.displayName)
        val local = entry.toBackupLocalFile()
        // The converted file's uri string is a file uri whose path is the stored copy.
        assertEquals(File(dir, "42__my__x.txt"), File(Uri.parse(local.uriString).path!!))
        // The size is the stored copy's 3 bytes of "doc", and the date is that copy's
        // lastModified.
        assertEquals(3L to entry.file.lastModified(), local.sizeBytes to local.dateModified)
    }

    @Test
    fun uniqueNamesAndDeleteCounts() {
        val dir = File(app.cacheDir, "u").apply { mkdirs() }
        listOf("a.jpg", "a_1.jpg", "README").forEach { File(dir, it).writeText("x") }
        // The suffix _n goes before the extension and counts up past taken names. Because a.jpg
        // and a_1.jpg are taken, the result is a_2.jpg.
        assertEquals("a_2.jpg", LocalBackupStorage.uniqueFile(dir, "a.jpg").name)
        // A name without an extension gets the suffix at the end. A name that is free comes back
        // unchanged.
        assertEquals("README_1", LocalBackupStorage.uniqueFile(dir, "README").name)
        assertEquals("b.jpg", LocalBackupStorage.uniqueFile(dir, "b.jpg").name)
        val sub = File(dir, "sub").apply { mkdirs() }
        // Only files that were really deleted are counted. The missing file and the directory add
        // nothing, so the count is 2.
        assertEquals(2, LocalBackupStorage.deleteFiles(listOf(File(dir, "a.jpg"), File(dir, "README"), File(dir, "gone"), sub)))
        assertEquals(setOf("a_1.jpg", "sub"), dir.list()!!.toSet())
    }

    @Test
    fun failedCopiesLeaveNothingBehind() {
        val uri = Uri.parse("content://broken/1")
        shadowOf(app.contentResolver).registerInputStream(uri, object : InputStream() {
            var n = 0
            // Delivers three bytes of 'A' and then throws, like a source cut off in the middle of
            // a copy.
            override fun read(): Int = if (n++ < 3) 65 else throw IOException("unplugged")
        })
        val dest = File(app.cacheDir, "part.bin")
        assertFalse(LocalBackupStorage.copyUriToFile(app, uri, dest))
        // The partly written target with its 3 bytes is deleted, not left behind.
        assertFalse(dest.exists())
        // A missing source yields null rather than a file.
        assertNull(LocalBackupStorage.copyFileToDir(File(app.cacheDir, "missing"), app.cacheDir))
    }
}
