package com.fentaria.backup.xuyu.feature.backup

import android.Manifest
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import com.fentaria.backup.xuyu.activity.MainActivity
import com.fentaria.backup.xuyu.feature.backup.cloud.FakeMediaStore
import com.fentaria.backup.xuyu.feature.cloud.CloudFragment
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Set-up of the local-backup tests (J04–J07): the MediaStore stand-in of the cloud tests, and the app's home tab. */
object LocalTestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    fun installMedia() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
    }

    /** Writes a real file under external storage and inserts its MediaStore row through the ContentResolver. */
    fun addMedia(collection: Uri, name: String, text: String, modifiedMs: Long, mime: String): Uri {
        val f = File(Environment.getExternalStorageDirectory(), "DCIM/$name")
        f.parentFile!!.mkdirs()
        f.writeText(text)
        return app.contentResolver.insert(collection, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.SIZE, f.length())
            put(MediaStore.MediaColumns.DATE_MODIFIED, modifiedMs / 1000)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.DATA, f.path)
        })!!
    }

    /** Starts the app's main screen as the splash leaves it (home tab shown), with the storage permission granted. */
    fun openHome(): Pair<MainActivity, CloudFragment> {
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
        )
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return main to main.supportFragmentManager.fragments.filterIsInstance<CloudFragment>().single()
    }
}
