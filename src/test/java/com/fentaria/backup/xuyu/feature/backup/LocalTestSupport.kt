package com.fentaria.backup.xuyu.feature.backup

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fentaria.backup.xuyu.activity.MainActivity
import com.fentaria.backup.xuyu.feature.cloud.CloudFragment
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** Set-up of the local-backup tests: a MediaStore over real files, the app's home tab, looper helpers. */
object LocalTestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    fun installMedia() {
        TestMediaStore.beforeQuery = {}
        Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
    }

    /** Writes a real file under external storage, inserts its MediaStore row through the ContentResolver and serves its content. */
    fun addMedia(collection: Uri, name: String, text: String, modifiedMs: Long, mime: String): Uri {
        val f = File(Environment.getExternalStorageDirectory(), "DCIM/$name")
        f.parentFile!!.mkdirs()
        f.writeText(text)
        val uri = app.contentResolver.insert(collection, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.SIZE, f.length())
            put(MediaStore.MediaColumns.DATE_MODIFIED, modifiedMs / 1000)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
        })!!
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
        return uri
    }

    /** Starts the app's main screen as the splash leaves it (home tab shown), with the storage permission granted. */
    fun openHome(): Pair<MainActivity, CloudFragment> {
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
        )
        ShadowEnvironment.addExternalDir("sdcard") // the volume Environment.isExternalStorageManager() looks at
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return main to main.supportFragmentManager.fragments.filterIsInstance<CloudFragment>().single()
    }

    /** Runs the main looper (and its clock) until [cond] holds; IO work runs on its own threads meanwhile. */
    fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    /** The intent of the activity [action] starts. */
    fun started(action: () -> Unit): Intent {
        while (shadowOf(app).nextStartedActivity != null) Unit
        action()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity!!
    }

    fun toast(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()?.toString()
    }

    fun RecyclerView.row(pos: Int): View {
        waitUntil("row $pos") { findViewHolderForAdapterPosition(pos) != null }
        return findViewHolderForAdapterPosition(pos)!!.itemView
    }
}

/** MediaStore stand-in (authority "media"): one SQLite table per collection, so the app's own selection and order run. */
class TestMediaStore : ContentProvider() {
    companion object {
        /** Runs on the querying thread before each query, so a test can hold one collection's scan. */
        @Volatile var beforeQuery: (Uri) -> Unit = {}
    }

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        for (t in listOf("images", "video", "audio", "file")) db.execSQL(
            "CREATE TABLE $t (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER, date_modified INTEGER, mime_type TEXT)"
        )
        return true
    }

    // content://media/external/images/media[/id], content://media/external/file[/id]
    private fun table(uri: Uri) = uri.pathSegments[1]

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
        beforeQuery(uri)
        return db.query(table(uri), p, s, a, null, null, o)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values))

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
