/*
 * Shows every JPG, PNG, JPEG or BMP image that MediaStore reports and that still exists on disk,
 * lets the user tick up to maxSelectable of them, and returns copies of the ticked files to the
 * caller. initView sets up the bars, fills albums through loadAlbums and binds the adapter.
 * onResume refills albums whenever storage permission is granted and keeps earlier ticks. Clicks
 * on an item's state icon go through onItemChildClick, which keeps selectedCount in step with the
 * ticked items. The throttled next-step button then runs finishWithSelection, which copies the
 * files into the cache directory and finishes with result code 701.
 */
package com.fentaria.backup.xuyu.feature.imagetools.mark

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.imagetools.kit.ImageToolsBaseActivity
import com.fentaria.backup.xuyu.feature.imagetools.mark.model.WatermarkAlbumBean
import com.fentaria.backup.xuyu.feature.imagetools.mark.model.WatermarkPhoto
import com.gyf.immersionbar.ImmersionBar
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import unnamed.ImageChecker
import unnamed.ImageSaver
import unnamed.PermissionChecker
import unnamed.ThrottledClicks
import unnamed.TimeFormatter
import unnamed.ToastUtils
import unnamed.WatermarkAlbumAdapter

class WatermarkAlbumActivity : ImageToolsBaseActivity() {

    companion object {
        const val EXTRA_PHOTOS = "watermark_photos"
    }

    /**
     * Shared backing list: loadAlbums fills it and hands it to the adapter, and the selection
     * count and finishWithSelection both read the isChoose flags from it.
     */
    private val albums = ArrayList<WatermarkAlbumBean>()

    private val adapter by lazy {
        WatermarkAlbumAdapter(this)
    }

    /**
     * Mirrors the number of ticked albums; the limit check and the next-step guard both read it.
     */
    private var selectedCount = 0
    private val maxSelectable = 20


    private val wmTvSelectorNumber by lazy {
        findViewById<TextView>(R.id.wm_tv_selector_number)
    }

    @SuppressLint("SuspiciousIndentation")
    private fun finishWithSelection() {
        // Builds one cache copy per ticked album, in list order. Albums with an empty path, a
        // missing source file or a failed copy drop out as null.
        val selectedPaths = albums
            .filter { it.isChoose }
            .mapNotNull { album ->
                if (album.path.isNullOrEmpty()) return@mapNotNull null
                // mapNotNull is inline, so this return leaves finishWithSelection itself: one
                // image that fails the check stops the whole hand-off after a toast.
                val errorMsg = ImageChecker.checkImage(album.path)
                errorMsg?.let {
                    ToastUtils.showShort(it)
                    return
                }
                File(album.path!!).takeIf { it.exists() }?.let { sourceFile ->
                    val cacheDir = ImageSaver.getCachePhotoDir(this)
                    if (!cacheDir.exists()) cacheDir.mkdirs()

                    // The current millis become the name prefix, and createTempFile adds a unique
                    // suffix, so two copies made in the same millisecond do not collide.
                    val destFile = File.createTempFile(
                       System.currentTimeMillis().toString(), ".jpg", cacheDir
                    )

                    // A failed copy is dropped like a missing file.
                    if (copyFile(sourceFile.absolutePath, destFile.absolutePath) != 0) {
                        destFile.delete()
                        return@let null
                    }

                    destFile.absolutePath
                }
            }
        // Reached when every ticked album was dropped, for example when each file was deleted
        // after the list was loaded.
        if (selectedPaths.isEmpty()) {
            ToastUtils.showShort("图片不存在")
            return
        }

        // The same timestamp feeds both the title text and the stored time, so the two always
        // match.
        val currentTimeMillis = System.currentTimeMillis()
        val photo = WatermarkPhoto(
            selectedPaths.toMutableList(), "添加水印" + TimeFormatter.format(currentTimeMillis),
            currentTimeMillis
        )
        val resultIntent = Intent().apply {
            putExtra(EXTRA_PHOTOS, photo)
        }

        // The caller receives code 701 and reads the WatermarkPhoto back under EXTRA_PHOTOS.
        setResult(701, resultIntent)
        finish()
    }

    fun onBackClick(view: View) {
        finish()
    }

    fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val item = adapter.data[position] as WatermarkAlbumBean
        // The image check and the limit apply only when ticking. Unticking always goes through, so
        // a full selection of 20 can still be reduced.
        if (!item.isChoose) {
            val errorMsg = ImageChecker.checkImage(item.path)
            errorMsg?.let {
                ToastUtils.showShort(it)
                return
            }

            if (selectedCount >= maxSelectable) {
                ToastUtils.showShort("最多支持选择${maxSelectable}张")
                return
            }
        }
        this.adapter.toggleSelect(position)
        // The count is recomputed from albums rather than moved up or down by one, so it cannot
        // drift from the flags.
        selectedCount = albums.count { it.isChoose }
        wmTvSelectorNumber.text = "已选择图片${selectedCount}张"
    }

    private fun loadAlbums() {
        // Cleared first because onResume reloads after initView already has; the ticks are kept.
        val chosen = albums.filter { it.isChoose }.map { it.path }
        albums.clear()
        // A null cursor leaves albums empty, and the adapter then shows an empty list.
        contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val path =
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) ?: continue
                // For "/DCIM/a.JPG" this gives "jpg", which is accepted. A path without a dot
                // yields the whole lowercased path, which matches no extension.
                val extension = path.substringAfterLast(".").lowercase(Locale.ROOT)
                if (listOf("jpg", "png", "jpeg", "bmp").contains(extension) && File(path).exists()) {
                    // Ticks are restored by path, so an image that moved or was removed since the
                    // last load loses its tick.
                    albums.add(WatermarkAlbumBean(path, path in chosen))
                }
            }
        }

        // The adapter is handed albums itself, so the position in onItemChildClick indexes the
        // same items that the count reads.
        adapter.setNewInstance(albums)
        adapter.notifyDataSetChanged()
        selectedCount = albums.count { it.isChoose }
        wmTvSelectorNumber.text = "已选择图片${selectedCount}张"
    }

    // Returns 0 on success, -1 if the copy failed
    private fun copyFile(sourcePath: String, destinationPath: String): Int {
        return try {
            // use closes both streams, also when a read or write fails.
            FileInputStream(sourcePath).use { inputStream: InputStream ->
                FileOutputStream(destinationPath).use { outputStream: OutputStream ->
                    val buffer = ByteArray(1024)
                    var bytesRead: Int
                    // read returns -1 at end of stream, which ends the loop. Any exception,
                    // including a source that cannot be opened, ends in the -1 branch.
                    while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                }
            }

            0
        } catch (e: Exception) {
            -1
        }
    }

    override fun onResume() {
        super.onResume()
        // Without permission the list stays as it was last loaded.
        if (PermissionChecker.hasStoragePermission()) {
            loadAlbums()
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        ImmersionBar.setTitleBar(
            this@WatermarkAlbumActivity, this@WatermarkAlbumActivity.findViewById<RelativeLayout>(
                R.id.wm_ly_top_title
            )
        )
        ImmersionBar.with(this@WatermarkAlbumActivity).statusBarDarkFont(true).init()
        this@WatermarkAlbumActivity.findViewById<ImageView>(R.id.wm_iv_back).setOnClickListener {
            onBackClick(it)
        }
        // This runs before the adapter is attached, so the first layout already has data.
        loadAlbums()

        findViewById<RecyclerView>(R.id.wm_rv_album).adapter = adapter
        // Only taps on the state icon reach onItemChildClick. Taps elsewhere on a row change
        // nothing.
        adapter.addChildClickViewIds(R.id.iv_album_state)
        adapter.setOnItemChildClickListener { adapter, view, position ->
            onItemChildClick(adapter, view, position)
        }

        val tvButton = findViewById<TextView>(R.id.wm_tv_next_step)
        ThrottledClicks.setOnClickThrottledLong(tvButton, object : ThrottledClicks.ClickListener {
            override fun onClick() {
                // The guard relies on selectedCount, so it blocks the hand-off until at least one
                // image is ticked.
                if (selectedCount == 0) {
                    ToastUtils.showShort("请选择图片")
                    return
                }
                finishWithSelection()
            }

        })
    }


    override fun initData() {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_watermark_album
    }

}
