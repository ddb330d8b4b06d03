/*
 * Shows the photo paths passed in the launching intent in a ViewPager2 and lets the user page
 * through them, delete one, crop one, stamp tiled watermark text on all of them, and copy the
 * result into a public folder registered with MediaStore. Two WatermarkPhoto fields hold the
 * state. photo is the list from the intent. editedPhoto, created when a watermark run starts, is a
 * copy whose entries are replaced by watermarked cache files. getCurrentPaths prefers editedPhoto,
 * so paging, cropping and saving follow the edited list whenever it exists. Watermarking and
 * saving run on background threads behind a progress dialog and report back through runOnUiThread.
 */
package com.fentaria.backup.xuyu.feature.imagetools.mark

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.graphics.BitmapFactory

import androidx.viewpager2.widget.ViewPager2

import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.imagetools.kit.ImageToolsBaseActivity
import com.fentaria.backup.xuyu.feature.imagetools.mark.model.WatermarkPhoto
import com.fentaria.backup.xuyu.feature.imagetools.mark.surface.FrameOverlayView
import com.fentaria.backup.xuyu.feature.imagetools.mark.surface.PhotoCropView
import com.gyf.immersionbar.ImmersionBar

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import kotlin.concurrent.thread

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

import unnamed.ConfirmDialog
import unnamed.DensityUtil
import unnamed.ImageSaver
import unnamed.PhotoAdapter
import unnamed.ThrottledClicks
import unnamed.ToastUtils
import unnamed.WatermarkDialog

class WatermarkPreviewActivity : ImageToolsBaseActivity() {

    /**
     * Photos handed over by the caller; delete and crop change its paths list in place.
     */
    private var photo: WatermarkPhoto? = null
    /**
     * Null until startWatermark runs, and null again after empty watermark text; while set, its
     * paths are shown and saved, one slot for each slot of photo.paths.
     */
    private var editedPhoto: WatermarkPhoto? = null
    private val adapter by lazy { PhotoAdapter(this) }

    /**
     * Both dialogs are built once and reused. confirmDialog serves both the re-shoot and the exit
     * prompt, so each use resets its text and its confirm action before show.
     */
    private var inputDialog: WatermarkDialog? = null
    private var confirmDialog: ConfirmDialog? = null

    override fun getLayoutId() = R.layout.activity_watermark_preview

    override fun initData() {}

    override fun initView(savedInstanceState: Bundle?) {
        val relativeLayout = findViewById<RelativeLayout>(R.id.wm_rl_top)
        ImmersionBar.setTitleBar(this, relativeLayout)
        ImmersionBar.with(this).navigationBarDarkIcon(true).init()

        // 1. 初始化数据
        photo = intent?.getParcelableExtra("watermark_photos")
        // The extra key read above has the same value as EXTRA_PHOTOS. Without a photo the pager
        // gets no adapter and the page label is never filled in.
        photo?.let { p ->
            findViewById<ViewPager2>(R.id.wm_imgs_viewpager).adapter = adapter
            // The adapter receives a new ArrayList, so removing items from p.paths later leaves
            // that list as it is; onDeleteClick hands over a fresh list instead.
            adapter.setNewInstance(ArrayList(p.paths ?: emptyList()))
            // The label starts at 1/N, e.g. 1/3 for three paths; with no paths it reads 1/0.
            updatePageNumber(0, p.paths?.size ?: 0)
            updateArrows(0, p.paths?.size ?: 0)
        }

        // 2. 监听滑动
        findViewById<ViewPager2>(R.id.wm_imgs_viewpager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Reads the current list, edited or original, so the counts stay right after
                // watermarking or a deletion.
                val paths = getCurrentPaths()
                updatePageNumber(position, paths.size)
                updateArrows(position, paths.size)
            }
        })

        // 3. 顶部栏点击事件
        findViewById<ImageView>(R.id.wm_iv_back).setOnClickListener { onBackClick(it) }
        findViewById<ImageView>(R.id.wm_iv_back_photo).setOnClickListener { onPrevPhotoClick(it) }
        findViewById<ImageView>(R.id.wm_iv_next_photo).setOnClickListener { onNextPhotoClick(it) }
        findViewById<ImageView>(R.id.wm_iv_delete).setOnClickListener { onDeleteClick(it) }
        ThrottledClicks.setOnClickThrottledLong(findViewById<TextView>(R.id.wm_tv_corp_photo),
            object : ThrottledClicks.ClickListener {
                override fun onClick() {
                    // Crop mode loads the path of the current page into the crop view.
                    setCropMode(true)
                }
            })
        findViewById<ImageView>(R.id.wm_iv_corp_colse).setOnClickListener { onCropCloseClick(it) }
        findViewById<ImageView>(R.id.wm_iv_corp_complate).setOnClickListener {
            onCropConfirmClick(it)
        }

        // 4. 底部栏点击事件 — agin_shoot 弹窗确认
        ThrottledClicks.setOnClickThrottledLong(findViewById<TextView>(R.id.wm_tv_agin_shoot),
            object : ThrottledClicks.ClickListener {
                override fun onClick() {
                    // The dialog may last have been set up by showExitDialog, so its title, text
                    // and confirm action are set again on every tap.
                    if (confirmDialog == null) {
                        confirmDialog = ConfirmDialog(
                            this@WatermarkPreviewActivity,
                            "重拍替换",
                            "重拍替换将删除当前图片，确定重拍吗？"
                        )
                    }
                    confirmDialog!!.setContent(
                        "重拍替换",
                        "重拍替换将删除当前图片，确定重拍吗？"
                    )
                    confirmDialog!!.setOnConfirmListener {
                        // Confirming opens the camera screen and finishes this one, dropping both
                        // the original and the edited list.
                        startActivity(Intent(this@WatermarkPreviewActivity, WatermarkCameraActivity::class.java))
                        finish()
                    }
                    confirmDialog!!.show()
                }
            })

        // tv_wate_matermark — 弹出输入框输入水印文字
        ThrottledClicks.setOnClickThrottledLong(findViewById<TextView>(R.id.wm_tv_wate_matermark),
            object : ThrottledClicks.ClickListener {
                override fun onClick() {
                    showInputDialog()
                }
            })

        // ly_complte — 保存全部
        ThrottledClicks.setOnClickThrottledLong(findViewById<LinearLayout>(R.id.wm_ly_complte),
            object : ThrottledClicks.ClickListener {
                override fun onClick() {
                    // Saves the watermarked list when a run has produced one, otherwise the
                    // original paths.
                    saveAll(getCurrentPaths())
                }
            })
    }

    // ========== 水印输入弹窗 ==========

    private fun showInputDialog() {
        if (inputDialog == null) {
            inputDialog = WatermarkDialog(this)
        }
        // The listener is replaced on every show, which keeps a reused dialog bound to this
        // activity's current state.
        inputDialog!!.setListener(object : WatermarkDialog.OnSubmitListener {
            override fun onSubmit(content: String) {
                // Empty text throws away any earlier watermark run and shows the original photos
                // again.
                if (content.isEmpty()) {
                    refreshAdapterData()
                    return
                }
                startWatermark(content)
            }
        })
        inputDialog!!.show()
    }

    // ========== 开始加水印 ==========

    private fun startWatermark(content: String) {
        // Does nothing when there is no photo or no paths.
        val pt = photo ?: return
        val rawPaths = pt.paths ?: return

        // oldPaths is the snapshot the worker thread reads. editedPhoto gets its own copy, which
        // saveWatermarkedBitmap overwrites by index, so a slot keeps its original path until its
        // watermarked file is written.
        val oldPaths = ArrayList(rawPaths)
        editedPhoto = WatermarkPhoto(
            ArrayList(oldPaths),
            pt.title,
            pt.creatTime
        )

        showProgressDialog(R.string.app_name)

        // Counts finished photos. When it reaches total the dialog closes and the adapter reloads,
        // e.g. after the third callback for three paths.
        var processed = 0
        val total = oldPaths.size

        val ref = this
        // One Luban compression is launched for each path in order; its index ties the result back
        // to the matching slot in editedPhoto.
        thread {
            oldPaths.forEachIndexed { index, path ->
                try {
                    Luban.with(ref)
                        .load(path)
                        .ignoreBy(100)
                        .setCompressListener(object : OnCompressListener {
                            override fun onStart() {}

                            override fun onSuccess(file: File) {
                                try {
                                    // decodeFile ignores the EXIF orientation tag, so the decoded
                                    // bitmap is turned here. ORIENTATION_ROTATE_90 gives 90, which
                                    // rotates the image clockwise before the text is drawn.
                                    var bitmap: Bitmap? =
                                        BitmapFactory.decodeFile(file.absolutePath)
                                    if (bitmap != null) {
                                        val rotation = getExifRotation(file.absolutePath)
                                        if (rotation != 0) {
                                            bitmap = rotateBitmap(bitmap, rotation)
                                        }
                                    }
                                    if (bitmap != null) {
                                        saveWatermarkedBitmap(bitmap, content, index)
                                    }
                                } catch (e: Exception) {
                                    Log.e("WMPreview", "水印处理失败", e)
                                }
                                // A photo that fails still counts and keeps its original path,
                                // so the dialog closes once every photo has been tried.
                                processed++
                                runOnUiThread { refreshIfAllDone(processed, total, ref) }
                            }

                            // A failed compression also counts toward total, and that slot keeps
                            // its original path.
                            override fun onError(e: Throwable) {
                                Log.e("WMPreview", "压缩失败", e)
                                processed++
                                runOnUiThread { refreshIfAllDone(processed, total, ref) }
                            }

                            // Takes the activity explicitly because it is called from inside the
                            // listener object.
                            private fun refreshIfAllDone(
                                processed: Int,
                                total: Int,
                                ref: WatermarkPreviewActivity
                            ) {
                                if (processed == total) {
                                    ref.dismissProgressDialog()
                                    ref.adapter.setNewInstance(
                                        ArrayList(ref.editedPhoto?.paths ?: emptyList())
                                    )
                                }
                            }
                        })
                        .launch()
                } catch (e: Exception) {
                    // A failure while setting up one photo is only logged, and the loop moves on
                    // to the next path.
                    Log.e("WMPreview", "处理失败", e)
                }
            }
        }
    }

    // ========== 重置编辑数据（水印内容为空时调用） ==========

    private fun refreshAdapterData() {
        // With editedPhoto cleared, getCurrentPaths falls back to photo.
        editedPhoto = null
        val p = photo
        if (p != null) {
            adapter.setNewInstance(ArrayList(p.paths ?: emptyList()))
        }
    }

    // ========== onClick handlers ==========

    fun onBackClick(view: View) {
        showExitDialog()
    }

    fun onPrevPhotoClick(view: View) {
        val pager = findViewById<ViewPager2>(R.id.wm_imgs_viewpager)
        // Stays on the first page rather than moving below index 0.
        if (pager.currentItem > 0) {
            pager.currentItem = pager.currentItem - 1
        }
    }

    fun onNextPhotoClick(view: View) {
        val paths = getCurrentPaths()
        val pager = findViewById<ViewPager2>(R.id.wm_imgs_viewpager)
        // Stops at the last index of the current list, e.g. index 2 of three paths.
        if (pager.currentItem < paths.size - 1) {
            pager.currentItem = pager.currentItem + 1
        }
    }

    fun onDeleteClick(view: View) {
        val pager = findViewById<ViewPager2>(R.id.wm_imgs_viewpager)
        val position = pager.currentItem
        val p = photo ?: return
        val pathList = p.paths ?: return

        // The same index is removed from photo.paths and, when it exists there, from
        // editedPhoto.paths, so the two lists stay aligned slot for slot.
        if (position < pathList.size) {
            pathList.removeAt(position)
            editedPhoto?.paths?.let { ep ->
                if (position < ep.size) ep.removeAt(position)
            }

            val newPaths = ArrayList(getCurrentPaths())
            adapter.setNewInstance(newPaths)
            if (newPaths.isEmpty()) {
                // Deleting the only remaining photo closes the screen.
                finish()
            } else {
                // Deleting the last page moves the label back one. Removing index 2 of three
                // leaves two paths, min(2, 1) is 1, and the label shows 2/2.
                val idx = Math.min(position, newPaths.size - 1)
                updatePageNumber(idx, newPaths.size)
                updateArrows(idx, newPaths.size)
            }
        }
    }

    fun onCropConfirmClick(view: View) {
        val overlay = findViewById<FrameOverlayView>(R.id.wm_overlay_view)
        val cropRect = overlay.getFrameRect()
        val crop = findViewById<PhotoCropView>(R.id.wm_crop_view)
        // The crop view cuts out the region framed by the overlay. When it returns null, nothing
        // is stored and crop mode just closes.
        val croppedBitmap = crop.crop(cropRect)
        if (croppedBitmap != null) {
            val cacheDir = ImageSaver.getCachePhotoDir(this)
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            // Names the file after the current time in milliseconds.
            val fileName = System.currentTimeMillis().toString() + ".jpg"
            val newFile = File(cacheDir, fileName)
            val saved = saveBitmap(croppedBitmap, newFile)
            if (saved) {
                // The cropped bitmap is recycled only after a successful write.
                croppedBitmap.recycle()
                val pager = findViewById<ViewPager2>(R.id.wm_imgs_viewpager)
                val position = pager.currentItem
                // The new file replaces the current page's path in the original list and, when the
                // index is in range, in the edited list.
                photo?.paths?.let { p ->
                    p[position] = newFile.absolutePath
                }
                editedPhoto?.paths?.let { ep ->
                    if (position < ep.size) {
                        ep[position] = newFile.absolutePath
                    }
                }
                // Only the current position in the adapter is updated.
                adapter.setData(position, newFile.absolutePath)
            }
        }
        // Crop mode closes whether or not the crop was saved.
        setCropMode(false)
    }

    fun onCropCloseClick(view: View) {
        setCropMode(false)
    }

    /**
     * The back key asks for the same confirmation as the back icon.
     */
    override fun onBackPressed() {
        showExitDialog()
    }

    // ========== Private helpers ==========

    private fun showExitDialog() {
        // The shared dialog is reset, because the re-shoot button may have left its own text and
        // action on it.
        if (confirmDialog == null) {
            confirmDialog = ConfirmDialog(this, "提示", "返回将放弃已编辑内容，确认返回吗？")
        }
        confirmDialog!!.setContent("提示", "返回将放弃已编辑内容，确认返回吗？")
        confirmDialog!!.setOnConfirmListener { finish() }
        confirmDialog!!.show()
    }

    private fun getCurrentPaths(): List<String> {
        // The edited list wins when it is set; with neither list present the result is empty.
        val currentPhoto = editedPhoto ?: photo
        return currentPhoto?.paths ?: emptyList()
    }

    private fun updatePageNumber(current: Int, total: Int) {
        // The page label is 1-based, e.g. position 0 of 4 shows 1/4.
        findViewById<TextView>(R.id.wm_tv_photo_number).text = (current + 1).toString() + "/" + total
    }

    private fun updateArrows(current: Int, total: Int) {
        // The arrows turn grey and disabled at either end. With one photo, position 0 matches both
        // ends, so both arrows are grey.
        findViewById<ImageView>(R.id.wm_iv_back_photo).setImageResource(
            if (current == 0) R.mipmap.ic_back_photo_grey else R.mipmap.ic_back_photo
        )
        findViewById<ImageView>(R.id.wm_iv_back_photo).isEnabled = current > 0

        findViewById<ImageView>(R.id.wm_iv_next_photo).setImageResource(
            if (current == total - 1) R.mipmap.ic_next_photo_grey else R.mipmap.ic_next_photo
        )
        findViewById<ImageView>(R.id.wm_iv_next_photo).isEnabled = current < total - 1
    }

    /**
     * Crop mode hides the pager, the index bar and the bottom bar and shows the crop frame and
     * crop toolbar. Leaving it restores them and clears the crop view's path.
     */
    private fun setCropMode(crop: Boolean) {
        if (crop) {
            findViewById<FrameLayout>(R.id.wm_fy_imags).visibility = View.GONE
            findViewById<LinearLayout>(R.id.wm_ly_selector_index).visibility = View.GONE
            findViewById<LinearLayout>(R.id.wm_ly_buttom).visibility = View.GONE
            findViewById<FrameLayout>(R.id.wm_fl_crop).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.wm_ry_corp).visibility = View.VISIBLE

            val pager = findViewById<ViewPager2>(R.id.wm_imgs_viewpager)
            val position = pager.currentItem
            val paths = getCurrentPaths()
            // getOrNull passes null to the crop view when the page index is outside the list.
            val currentPath = paths.getOrNull(position)
            findViewById<PhotoCropView>(R.id.wm_crop_view).setFilePath(currentPath)
        } else {
            findViewById<FrameLayout>(R.id.wm_fy_imags).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.wm_ly_selector_index).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.wm_ly_buttom).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.wm_fl_crop).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.wm_ry_corp).visibility = View.GONE
            findViewById<PhotoCropView>(R.id.wm_crop_view).setFilePath(null)
        }
    }

    /**
     * Turns the EXIF orientation into degrees. Mirrored orientations, a missing tag and read
     * errors all give 0.
     */
    private fun getExifRotation(path: String): Int {
        try {
            val exif = ExifInterface(path)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            return when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: IOException) {
            return 0
        }
    }

    fun rotateBitmap(bitmap: Bitmap?, angle: Int): Bitmap? {
        if (bitmap == null) return null
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        // The filter flag smooths the rotated pixels. The result is a new bitmap, and the source
        // is not recycled here.
        return Bitmap.createBitmap(
            bitmap, 0, 0,
            bitmap.width, bitmap.height,
            matrix, true
        )
    }

    /**
     * Returns 0 on success and -1 on any exception. Data moves in 1024-byte chunks until read
     * returns -1 at end of stream.
     */
    private fun copyFile(srcPath: String, dstPath: String): Int {
        try {
            // use closes both streams, also when a read or write fails.
            FileInputStream(srcPath).use { input ->
                FileOutputStream(dstPath).use { output ->
                    val buffer = ByteArray(1024)
                    var len: Int
                    while (input.read(buffer).also { len = it } > 0) {
                        output.write(buffer, 0, len)
                    }
                }
            }
        } catch (e: Exception) {
            return -1
        }
        return 0
    }

    /**
     * Writes a JPEG at quality 100; any exception turns into false.
     */
    fun saveBitmap(bm: Bitmap, f: File): Boolean {
        try {
            FileOutputStream(f).use { fos ->
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            }
        } catch (e: Exception) {
            return false
        }
        return true
    }

    private fun saveWatermarkedBitmap(
        bitmap: Bitmap,
        content: String,
        index: Int
    ): Boolean {
        // drawWatermark returns a separate, mutable copy with the text on it; returns false
        // without writing anything when that fails.
        val watermarked = drawWatermark(this, bitmap, content) ?: return false
        bitmap.recycle()

        val cacheDir = ImageSaver.getCachePhotoDir(this)
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        val fileName = System.currentTimeMillis().toString() + ".jpg"
        val newFile = File(cacheDir, fileName)
        val saved = saveBitmap(watermarked, newFile)

        if (saved) {
            // Only this photo's slot changes; the other slots are written by their own compression
            // callbacks.
            editedPhoto?.paths?.let { ep ->
                ep[index] = newFile.absolutePath
            }
            watermarked.recycle()
            return true
        }

        watermarked.recycle()
        return false
    }

    // Tiles the text diagonally over a copy of the bitmap, shifting every other row by one text width
    private fun drawWatermark(
        context: Context,
        originalBitmap: Bitmap,
        text: String
    ): Bitmap? {
        val width = originalBitmap.width
        val height = originalBitmap.height
        // Falls back to ARGB_8888 when the source reports no config, since copy needs one.
        val config = originalBitmap.config ?: Bitmap.Config.ARGB_8888
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.parseColor("#BFBFBF")
        paint.textSize = DensityUtil.dp2px(14f).toFloat()
        paint.isAntiAlias = true
        // A mutable copy is needed because a Canvas can only draw into a mutable bitmap.
        val watermarkedBitmap = originalBitmap.copy(config, true)
        val canvas = Canvas(watermarkedBitmap)
        canvas.save()
        // The canvas is turned 30 degrees counter-clockwise around the top-left corner, so x
        // starts at -width to cover the corners that the rotation moves away from the row origins.
        canvas.rotate(-30f)
        val textWidth = paint.measureText(text)
        // The first row sits at height/10, and rows follow every gapY + 80 pixels. For height
        // 1000, rows fall at 100, 280, 460, 640, 820 and 1000 while h is 1000.
        val gapY = height / 10
        val textGap = 80
        // Rows continue to the larger side, so rotated text still reaches the corners of wide
        // images.
        val h = if (height > width) height else width
        var i = gapY
        var row = 0
        while (true) {
            if (i > h) break
            // Odd rows start one text width later. With textWidth 50 and width 800, even rows draw
            // at -800, -700, … and odd rows at -750, -650, …, giving a brick pattern.
            if (row % 2 == 1) {
                var x = -width + textWidth
                while (x < width) {
                    canvas.drawText(text, x, i.toFloat(), paint)
                    x += textWidth * 2
                }
            } else {
                var x = -width.toFloat()
                while (x < width) {
                    canvas.drawText(text, x, i.toFloat(), paint)
                    x += textWidth * 2
                }
            }
            i += gapY + textGap
            row++
        }
        // The source bitmap is recycled here, once the copy holds everything drawn.
        originalBitmap.recycle()
        // Removes the rotation that save pushed onto the canvas.
        canvas.restore()
        return watermarkedBitmap
    }

    private fun saveAll(paths: List<String>) {
        // With no paths there is only a toast; no thread or progress dialog starts.
        if (paths.isEmpty()) {
            ToastUtils.showShort("没有可保存的照片")
            return
        }
        showProgressDialog(R.string.app_name)

        thread {
            try {
                val rootPath = ImageSaver.getRootPath()
                val folderName = getResources().getString(R.string.app_name)
                // Copies go into a folder named after the app string under ImageSaver's root path.
                val outputDir = File(rootPath, folderName)
                if (!outputDir.exists()) outputDir.mkdirs()

                var successCount = 0
                for (sourcePath in paths) {
                    // The 10 ms pause makes successive millisecond-based file names differ from
                    // one file to the next.
                    Thread.sleep(10L)
                    val fileName = System.currentTimeMillis().toString() + ".jpg"
                    val newFile = File(outputDir, fileName)
                    val result = copyFile(sourcePath, newFile.absolutePath)
                    // Only copies that return 0 are registered with the gallery and counted.
                    if (result == 0) {
                        addToGallery(newFile, folderName)
                        successCount++
                    }
                }

                // A failed copy only lowers successCount. The failure toast comes from exceptions
                // outside copyFile, such as building the folder or the sleep.
                runOnUiThread { showSaveResult(successCount, paths) }
            } catch (e: Exception) {
                runOnUiThread { showSaveFailure() }
            }
        }
    }

    private fun showSaveResult(success: Int, paths: List<String>) {
        dismissProgressDialog()
        // Three of three gives "保存成功"; two of three gives "部分保存成功 2/3". The screen closes when at
        // least one file was saved and stays open when none was.
        val msg = if (success == paths.size) "保存成功" else "部分保存成功 $success/${paths.size}"
        ToastUtils.showShort(msg)
        if (success > 0) {
            finish()
        }
    }

    private fun showSaveFailure() {
        dismissProgressDialog()
        ToastUtils.showShort("保存失败")
    }

    /**
     * Inserts a MediaStore row with the absolute path. On Android Q and later it also sets
     * RELATIVE_PATH under Pictures; earlier versions get a media-scan broadcast. Any exception
     * falls back to that broadcast.
     */
    private fun addToGallery(file: File, folderName: String) {
        try {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/$folderName")
            }
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
            }
        } catch (e: Exception) {
            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
        }
    }

    companion object {
        /**
         * Intent extra key; initView reads the same string literal.
         */
        const val EXTRA_PHOTOS = "watermark_photos"
    }
}
