package com.fentaria.backup.xuyu.feature.imagetools

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.activity.MainActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Set-up of the image-tool tests: pictures on the phone with MediaStore rows, tab 3 of the app, waiting. */
object Img {
    val app get() = RuntimeEnvironment.getApplication()

    /** The clock of the 1–2 s click throttles; [clickAgain] moves it on. */
    val clicks = TestScheduler()

    /** Grants storage and camera, puts in the MediaStore stand-in and takes over the click throttles' clock. */
    fun setUp() {
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )
        Robolectric.setupContentProvider(ImageMediaStore::class.java, MediaStore.AUTHORITY)
        RxJavaPlugins.setComputationSchedulerHandler { clicks }
    }

    fun tearDown() = RxJavaPlugins.reset()

    /** A solid [color] picture of w×h written as PNG under DCIM and indexed in MediaStore. */
    fun picture(name: String, color: Int, w: Int = 120, h: Int = 90): String {
        val file = File(Environment.getExternalStorageDirectory(), "DCIM/$name.png").apply { parentFile!!.mkdirs() }
        val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        FileOutputStream(file).use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
        index(file)
        return file.path
    }

    private fun index(file: File) = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply { put(MediaStore.MediaColumns.DATA, file.path) })

    /** The running app's main screen, switched to tab 3 (image tools). */
    fun openTools(): Activity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.click(R.id.tab_3)
        idle()
        return main
    }

    /** Starts the screen [action] opens (as the system would) and returns it. */
    fun <T : Activity> opened(from: Activity, cls: Class<T>, action: () -> Unit): T {
        action()
        idle()
        val intent = shadowOf(from).nextStartedActivity ?: error("nothing started")
        check(intent.component!!.className == cls.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle(20)
            Thread.sleep(10)
        }
    }

    /** The latest toast, forgotten once read. */
    fun toast(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()?.toString().also { ShadowToast.reset() }
    }

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** Clicks [id] once its 2 s throttle window has passed. */
    fun Activity.clickAgain(id: Int): Boolean {
        clicks.advanceTimeBy(3, TimeUnit.SECONDS)
        return click(id)
    }

    fun RecyclerView.row(pos: Int): View {
        scrollToPosition(pos)
        waitUntil("row $pos") { findViewHolderForAdapterPosition(pos) != null }
        return findViewHolderForAdapterPosition(pos)!!.itemView
    }

    fun RecyclerView.clickChild(pos: Int, id: Int) = row(pos).findViewById<View>(id).performClick()

    /** A finger down, moving through [points], up; the view is drawn before and after each step as the screen would. */
    fun View.drag(vararg points: Pair<Float, Float>) {
        val canvas = android.graphics.Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
        draw(canvas)
        points.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
            draw(canvas)
        }
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, points.last().first, points.last().second, 0))
    }

    /** Draws the view once, as the screen would. */
    fun View.drawOnce() = draw(android.graphics.Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))

    /** Files saved under a public folder of the phone. */
    fun saved(dir: String) = File(Environment.getExternalStoragePublicDirectory(dir), app.getString(R.string.app_name))
        .listFiles().orEmpty().toList()

    fun decode(path: String): Bitmap = BitmapFactory.decodeFile(path)!!

    /** The colour in the middle of a picture resource. */
    fun resColor(id: Int) = BitmapFactory.decodeResource(app.resources, id).let { it.getPixel(it.width / 2, it.height / 2) }

    /** The _data paths MediaStore holds. */
    fun indexed(): List<String> = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList() }

    /** How many pixels are within [tol] of [color] in each channel. */
    fun Bitmap.count(color: Int, tol: Int = 24): Int = pixels().count { near(it, color, tol) }

    /** How many pixels stand out (by more than 40 in a channel) from the picture's most common colour. */
    fun Bitmap.marked(): Int {
        val px = pixels()
        val ground = px.filterIndexed { i, _ -> i % 101 == 0 }.groupingBy { it }.eachCount().maxBy { it.value }.key
        return px.count { !near(it, ground, 40) }
    }

    private fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

    private fun near(a: Int, b: Int, tol: Int) = Math.abs(Color.red(a) - Color.red(b)) <= tol &&
        Math.abs(Color.green(a) - Color.green(b)) <= tol && Math.abs(Color.blue(a) - Color.blue(b)) <= tol
}

/**
 * MediaStore stand-in: image rows in memory (_id, _data, date_added); a row given no _data is written under its public
 * RELATIVE_PATH, one given neither has a null _data, as newer Android may.
 */
class ImageMediaStore : ContentProvider() {
    private val rows = ArrayList<Pair<Long, String?>>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val c = MatrixCursor(arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED))
        val list = if (sort?.contains("DESC") == true) rows.reversed() else rows
        list.forEach { (id, path) -> c.addRow(arrayOf<Any?>(id, path, id)) }
        return c
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val path = values!!.getAsString(MediaStore.MediaColumns.DATA) ?: values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)?.let {
            File(Environment.getExternalStoragePublicDirectory(it.substringBefore('/')), it.substringAfter('/') + "/" +
                values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).path
        }
        val id = rows.size + 1L
        rows.add(id to path)
        val item = ContentUris.withAppendedId(uri, id)
        if (path != null) shadowOf(context!!.contentResolver).registerOutputStreamSupplier(item) {
            File(path).parentFile!!.mkdirs()
            FileOutputStream(path)
        }
        return item
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
