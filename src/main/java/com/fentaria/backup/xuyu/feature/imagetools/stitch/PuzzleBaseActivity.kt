/*
 * Combines the image paths passed in the intent into one puzzle bitmap and saves it to the
 * gallery. initView reads the path list and wires the close and save buttons. initData shows the
 * paths in a vertical list. The save click hands createPuzzleBitmap to AsyncRunner. In
 * PuzzleComposer's success callback, the SDK level picks where the image goes: a PNG file under
 * the public DCIM folder before Q, or a JPEG row in MediaStore from Q on. A finished save closes
 * the screen with RESULT_OK, and any error shows a toast.
 */
package com.fentaria.backup.xuyu.feature.imagetools.stitch

import android.app.Activity
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.imagetools.kit.ImageToolsBaseActivity
import com.gyf.immersionbar.ImmersionBar

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import unnamed.AsyncRunner
import unnamed.GalleryUtils
import unnamed.PuzzleAdapter
import unnamed.PuzzleCallback
import unnamed.PuzzleComposer
import androidx.annotation.RequiresApi
import unnamed.ThrottledClicks
import unnamed.ToastUtils

class PuzzleBaseActivity : ImageToolsBaseActivity() {
    /**
     * Paths read from the "imageUriList" extra. The field is null when the extra is missing, and
     * then an empty list goes to the composer.
     */
    private var imageUris: ArrayList<String>? = null
    private var puzzleAdapter = PuzzleAdapter()

    /**
     * RELATIVE_PATH exists in MediaStore only from Q, so callers below Q use saveBitmapToFile
     * instead.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun saveBitmapToMediaStore(activity: Activity, appName: String?, bitmap: Bitmap) {
        val fileName = "IMG_" + System.currentTimeMillis() + ".jpg"
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        values.put(
            MediaStore.Images.Media.RELATIVE_PATH,
            Environment.DIRECTORY_DCIM + "/" + appName
        )
        val resolver = activity.contentResolver
        var uri: Uri? = null
        // Inserts into the external images collection when shared storage is mounted, otherwise
        // into the internal one. If insert returns a null uri, nothing is written and the method
        // returns without an exception.
        uri = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } else {
            resolver.insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values)
        }
        if (uri != null) {
            try {
                val fos = resolver.openOutputStream(uri)
                // Quality 100 is the top JPEG setting. compress returns false when it cannot
                // encode, and the next lines turn that into an IOException so the inserted row
                // gets removed.
                val written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos?.flush()
                fos?.close()
                if (!written) throw IOException("cannot write $uri")
            } catch (e: IOException) {
                e.printStackTrace()
                // The empty row is dropped and the failure goes on to the composer's onFailure.
                resolver.delete(uri, null, null)
                throw e
            }
        }
    }

    private fun saveBitmapToFile(appName: String, bitmap: Bitmap) {
        val fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            .toString() + File.separator + appName
        val file = File(fileDir)
        // A plain file at this path also reaches mkdirs, which then fails, and the save fails
        // without writing.
        if (!file.exists() || !file.isDirectory) {  // 判断文件目录是否存在
            if (!file.mkdirs()) {
                throw IOException("cannot create $file")
            }
        }
        try {
            // createTempFile puts a random part between IMG_ and .png, so repeated saves never
            // overwrite each other.
            val targetFile = File.createTempFile("IMG_", ".png", file)
            val outStream = FileOutputStream(targetFile)
            // This route writes PNG while the MediaStore route writes JPEG. The quality argument
            // has no effect for lossless PNG.
            val written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream)
            outStream.flush()
            outStream.close()
            if (!written) throw IOException("cannot write $targetFile")
            // 最后通知图库更新
            GalleryUtils.refresh(applicationContext, targetFile)
        } catch (e: IOException) {
            // The failure goes on to the composer's onFailure.
            throw e
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.qt_activity_puzzle
    }

    private fun savePuzzle() {
        composePuzzle()
    }

    /**
     * The progress dialog is shown before the task starts, so every outcome route must dismiss it,
     * and onComposeFinished and onComposeError both do.
     */
    private fun composePuzzle() {
        showProgressDialog(R.string.processing)
        AsyncRunner.runAsync(this::createPuzzleBitmap)
            .onSuccess(this::onSaveSuccess)
            .onComplete(this::onComposeFinished)
            .onError(this::onComposeError)
    }

    /**
     * The Unit parameter only matches the result type of createPuzzleBitmap.
     */
    private fun onSaveSuccess(unit: Unit) {
        dismissProgressDialog()
        ToastUtils.showShort("图片保存成功")
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun onComposeFinished() {
        dismissProgressDialog()
    }

    /**
     * Every failure shows the same too-large message, whatever th holds, and the throwable is not
     * logged.
     */
    private fun onComposeError(th: Throwable) {
        dismissProgressDialog()
        ToastUtils.showShort("图片过大，请重新选择图片")
    }

    private fun createPuzzleBitmap() {
        val list: MutableList<Uri> = ArrayList()
        if (imageUris != null) {
            for (path in imageUris!!) {
                val file = File(path)
                list.add(Uri.fromFile(file))
            }
        }
        PuzzleComposer.puzzleUri(this, list, object : PuzzleCallback() {
            override fun onSuccess(bitmap: Bitmap?) {
                super.onSuccess(bitmap)
                if (bitmap != null) {
                    val pm = packageManager
                    try {
                        val appInfo =
                            pm.getApplicationInfo(packageName, 0)
                        // The app label becomes the DCIM subfolder, so saved images land in
                        // DCIM/<label>.
                        val appName = pm.getApplicationLabel(appInfo) as String
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            saveBitmapToFile(appName, bitmap)
                        } else {
                            saveBitmapToMediaStore(this@PuzzleBaseActivity, appName, bitmap)
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        // A missing package is only logged: nothing is saved and onSuccess returns
                        // normally.
                        e.printStackTrace()
                    }
                }
            }

            // A composer failure fails the async task, so onComposeError closes the progress
            // dialog and shows its "too large" toast instead of the success path running.
            override fun onFailure(e: Exception?) {
                super.onFailure(e)
                throw e ?: IOException("puzzle failed")
            }
        })
    }

    /**
     * The path list is read here, and initData passes it to the adapter, so this must run first.
     */
    override fun initView(savedInstanceState: Bundle?) {
        imageUris = intent?.getStringArrayListExtra("imageUriList")
        val rl = findViewById<LinearLayout>(R.id.camera_puzzle_rl)
        ImmersionBar.setTitleBar(this, rl)
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        val imgClose = findViewById<ImageView>(R.id.camera_puzzle_close)
        // Long-throttled clicks keep a quick double tap on save from starting two compositions.
        ThrottledClicks.setOnClickThrottledLong(imgClose, object : ThrottledClicks.ClickListener {
            override fun onClick() {
                finish()
            }
        })
        val tvSave = findViewById<TextView>(R.id.camera_puzzle_save)
        ThrottledClicks.setOnClickThrottledLong(tvSave, object : ThrottledClicks.ClickListener {
            override fun onClick() {
                savePuzzle()
            }
        })
    }

    override fun initData() {
        findViewById<RecyclerView>(R.id.camera_puzzle_recycler).layoutManager =
            LinearLayoutManager(this)
        // With no item animator, setList shows the rows without change animations.
        findViewById<RecyclerView>(R.id.camera_puzzle_recycler).itemAnimator = null
        findViewById<RecyclerView>(R.id.camera_puzzle_recycler).adapter = puzzleAdapter
        puzzleAdapter.setList(imageUris)
    }

    /**
     * Closes the screen without setting a result, unlike a finished save, which sets RESULT_OK.
     */
    override fun onBackPressed() {
        finish()
    }
}
