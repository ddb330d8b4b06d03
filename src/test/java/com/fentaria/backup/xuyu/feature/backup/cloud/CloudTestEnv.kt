package com.fentaria.backup.xuyu.feature.backup.cloud

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import apistub.ApiServerStub
import com.fentaria.backup.xuyu.feature.backup.upload.BackupLocalFile
import com.fentaria.backup.xuyu.feature.backup.upload.BackupPickKind
import com.fentaria.backup.xuyu.feature.backup.upload.BackupTools
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import unnamed.ApiService
import unnamed.IS_LOGIN
import unnamed.TOKEN
import unnamed.setMmkv
import unnamed.setUserBean

/** Set-up shared by the cloud tests: the API stand-in, a fresh logged-in user, MediaStore rows over real files. */
object CloudTestEnv {
    val app get() = RuntimeEnvironment.getApplication()

    /** Starts the stand-in, logs in as a new user and keeps the login the way WxAuthHelper.wxAuth keeps it. */
    fun login() {
        ApiServerStub.start()
        val user = runBlocking { ApiService.login("cloud-" + System.nanoTime()) }!!.data!!
        setUserBean(user)
        setMmkv(IS_LOGIN, true)
        setMmkv(TOKEN, user.token)
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
        )
        // Environment.isExternalStorageManager (the all-files check on R+) reads the first external dir.
        ShadowEnvironment.addExternalDir("emulated0")
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
    }

    fun bytes(name: String, size: Int) = ByteArray(size) { (it * 31 + name.hashCode()).toByte() }

    /** A file of [size] bytes on the device, indexed in MediaStore under [kind]. */
    fun addMedia(kind: BackupPickKind, name: String, size: Int, mime: String): BackupLocalFile {
        val file = File(app.filesDir, "media/${System.nanoTime()}/$name")
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes(name, size))
        val collection = when (kind) {
            BackupPickKind.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            BackupPickKind.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            BackupPickKind.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            BackupPickKind.DOCUMENT -> MediaStore.Files.getContentUri("external")
        }
        val uri = app.contentResolver.insert(collection, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.SIZE, size)
            put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
        })!!
        // The row's content is the file (closing a ParcelFileDescriptor under Robolectric needs java.io opened on JDK 17).
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return BackupLocalFile(ContentUris.parseId(uri), uri.toString(), name, size.toLong(), file.lastModified())
    }

    /** Puts files of these names and sizes in the cloud through the app's upload call; returns their contents. */
    fun uploadToCloud(vararg files: Pair<String, Int>): Map<String, ByteArray> {
        val dir = File(app.cacheDir, "seed/${System.nanoTime()}").apply { mkdirs() }
        val out = files.associate { (name, size) -> name to bytes(name, size) }
        val parts = out.map { (name, b) -> File(dir, name).apply { writeBytes(b) } }
        assertEquals(200, runBlocking { BackupTools.uploadBackupFileList(parts) }!!.code)
        return out
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
}

/** MediaStore stand-in for the tests: rows in SQLite; a row without registered content has no file. */
class FakeMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE media(_id INTEGER PRIMARY KEY, vol TEXT, _display_name TEXT, _size INTEGER," +
                " date_modified INTEGER, mime_type TEXT)"
        )
        return true
    }

    private fun vol(uri: Uri) = uri.pathSegments[1]

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val all = vol(uri) == "file"
        val where = (if (all) "1" else "vol = ?") + (selection?.let { " AND ($it)" } ?: "")
        val whereArgs = (if (all) emptyArray() else arrayOf(vol(uri))) + (args ?: emptyArray())
        return db.query("media", projection, where, whereArgs, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        values!!.put("vol", vol(uri))
        return ContentUris.withAppendedId(uri, db.insert("media", null, values))
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
