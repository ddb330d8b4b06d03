/*
 * Shows a four-column grid of device images read from MediaStore, newest first, with a camera tile
 * at index 0. Tapping an image runs checkImage and, if it passes, marks it selected in the
 * adapter. The Next button reads that selection back, checks it again and, only for camera_type 6
 * to 9, opens PhotoEditBaseActivity and finishes. The camera tile asks for permissions and starts
 * TakePictureActivity; the returned path is added to MediaStore below Android Q, and the grid is
 * rebuilt a second later.
 */
package com.fentaria.backup.xuyu.feature.imagetools.picker

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.listener.GridSpanSizeLookup
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.imagetools.canvas.PhotoEditBaseActivity
import com.fentaria.backup.xuyu.feature.imagetools.kit.ImageToolsBaseActivity
import com.fentaria.backup.xuyu.feature.imagetools.picker.model.SelectPictureBean
import com.gyf.immersionbar.ImmersionBar

import java.io.File

import unnamed.ActivityNavigator
import unnamed.SelectPictureAdapter
import unnamed.ToastUtils
import unnamed.ImageChecker.checkImage
import unnamed.toolsCheckCameraAndStoragePermission

class SelectPictureActivity : ImageToolsBaseActivity() {

    private var adapter: SelectPictureAdapter? = null
    /**
     * Grid rows in display order: index 0 is the camera tile, then images newest first. Positions
     * from click callbacks index straight into this list.
     */
    private val pictures = ArrayList<SelectPictureBean>()
    /**
     * Overwritten in initView by the camera_type extra, which falls back to 1, so this 15 is never
     * read.
     */
    private var cameraType: Int = 15

    companion object {
        /**
         * Matched in onActivityResult to recognise the TakePictureActivity result.
         */
        const val REQUEST_TAKE_PHOTO = 1001
        const val EXTRA_SELECTED_IMAGE = "selected_image"
    }

    override fun getLayoutId(): Int = R.layout.activity_select_picture

    override fun initView(savedInstanceState: Bundle?) {
        val headerLayout = findViewById<RelativeLayout>(R.id.select_picture_header)
        ImmersionBar.setTitleBar(this, headerLayout)
        ImmersionBar.with(this).statusBarDarkFont(true).init()

        cameraType = intent.getIntExtra("camera_type", 1)
        // The adapter must exist before loadImages runs, or its notifyDataSetChanged call is
        // skipped through the null-safe call.
        setupRecyclerView()
        setupClickListeners()
        loadImages()
    }

    override fun initData() {}

    private fun setupRecyclerView() {
        val gridLayoutManager = GridLayoutManager(this, 4)
        findViewById<RecyclerView>(R.id.rv_select_picture_recycler).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.rv_select_picture_recycler).itemAnimator = null
        adapter = SelectPictureAdapter(pictures)
        findViewById<RecyclerView>(R.id.rv_select_picture_recycler).adapter = adapter
        // Every row, camera tile included, takes exactly one of the four columns.
        adapter?.gridSpanSizeLookup = object : GridSpanSizeLookup {
            override fun getSpanSize(gridLayoutManager: GridLayoutManager, viewType: Int, position: Int): Int {
                return 1
            }
        }
        // Clicks on child views are routed by view id and then by the row type, so the camera tile
        // and image tiles cannot trigger each other's action.
        adapter?.setOnItemChildClickListener { adapter, view, i ->
            val selectPictureBean = adapter.data[i] as SelectPictureBean
            when (view.id) {
                R.id.iv_image_button -> {
                    if (selectPictureBean.type == SelectPictureBean.TYPE_CAMERA) {
                        // takePhoto runs only from the permission callback.
                        toolsCheckCameraAndStoragePermission {
                            takePhoto()
                        }
                    }
                }
                R.id.iv_image, R.id.iv_image_selected -> {
                    if (selectPictureBean.type == SelectPictureBean.TYPE_IMAGE) {
                        selectItem(i)
                    }
                }
            }
        }
    }

    private fun loadImages() {
        // Clearing first keeps a reload from duplicating rows; the camera tile is re-added with an
        // empty path.
        pictures.clear()
        pictures.add(SelectPictureBean("", SelectPictureBean.TYPE_CAMERA, false))

        val sortOrder = "${MediaStore.Images.ImageColumns.DATE_ADDED} DESC"

        val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // A null projection returns every column; only DATA is read below.
        val cursor = contentResolver.query(imageUri, null, null, null, sortOrder)

        cursor?.use {
            // Throws if the provider has no DATA column.
            val colIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            while (it.moveToNext()) {
                // DATA may be null on newer Android versions; such a row is skipped.
                val path = it.getString(colIndex) ?: continue
                // With no dot, lastIndexOf gives -1, so the whole path becomes the extension and
                // fails the check. For "/dcim/a.JPG" it gives "JPG", which lowercases to "jpg" and
                // passes.
                val extName = path.substring((path.lastIndexOf(".") + 1))
                val extNameList = listOf("jpg", "png", "jpeg", "bmp")
                // The existence check drops rows whose file has since been removed.
                if (extName.lowercase() in extNameList && File(path).exists()) {
                    pictures.add(SelectPictureBean(path, SelectPictureBean.TYPE_IMAGE, false))
                }
            }
        }

        adapter?.notifyDataSetChanged()
    }

    private fun setupClickListeners() {
        findViewById<android.widget.ImageView>(R.id.iv_select_picture_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.tv_select_picture_next).setOnClickListener {
            confirmSelection()
        }
    }

    private fun takePhoto() {
        startActivityForResult(Intent(this, TakePictureActivity::class.java), REQUEST_TAKE_PHOTO)
    }

    private fun confirmSelection() {
        // The selection comes from the adapter, not from the pictures list.
        val selectedPath = adapter?.getSelectedPath()
        if (selectedPath.isNullOrEmpty()) {
            ToastUtils.showShort("请选择一张图片")
            return
        }

        // checkImage returns an error message, or null when the image is acceptable.
        val checkError = checkImage(selectedPath)
        if (checkError != null) {
            ToastUtils.showShort(checkError)
            return
        }

        when (cameraType) {
            6, 7, 8, 9 -> {
                ActivityNavigator.internalStartActivity(
                    this,
                    com.fentaria.backup.xuyu.feature.imagetools.canvas.PhotoEditBaseActivity::class.java,
                    Pair(EXTRA_SELECTED_IMAGE, selectedPath),
                    Pair("camera_type", cameraType)
                )
                // Finishing here means Back from the editor skips the picker.
                finish()
            }
            else -> {
                ToastUtils.showShort("暂不支持该功能")
            }
        }
    }

    private fun selectItem(position: Int) {
        // An index past the list's end is ignored.
        val bean = pictures.getOrNull(position) ?: return
        if (bean.type != SelectPictureBean.TYPE_IMAGE) return

        val checkError = checkImage(bean.path)
        if (checkError != null) {
            ToastUtils.showShort(checkError)
            return
        }

        adapter?.setSelectedPosition(position)
        // Next is enabled only while the adapter reports a selection.
        findViewById<TextView>(R.id.tv_select_picture_next).isEnabled = adapter?.hasSelection() == true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without data are ignored.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK && data != null) {
            // The "imageUri" extra is used as a plain file path.
            val path = data.getStringExtra("imageUri")
            if (path != null) {
                saveToGallery(path)
            }
        }
    }

    private fun saveToGallery(path: String) {
        // Only below Android Q is a MediaStore row inserted, pointing DATA at the file; on Q and
        // later nothing is inserted here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                val values = android.content.ContentValues()
                values.put(MediaStore.Images.Media.DATA, path)
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // loadImages is posted to the main thread 1000 ms later and rebuilds the whole grid from
        // MediaStore.
        Handler(Looper.getMainLooper()).postDelayed({
            loadImages()
        }, 1000)
    }
}
