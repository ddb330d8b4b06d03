/*
 * Lets the user pick two to six pictures from the device's image store and sends their file paths
 * to PuzzleBaseActivity. initView sets up a four-column grid of all pictures and a horizontal
 * strip of chosen ones, then loads pictures through toolsCheckPermission. initData builds the grid
 * adapter over the shared allPictures list. selectedUrls holds the selection: grid taps add or
 * remove a path, strip removals delete by position and untick the grid entry, and both routes
 * refresh the strip and the count label. A successful result from the puzzle screen closes this
 * screen too.
 */
package com.fentaria.backup.xuyu.feature.imagetools.stitch

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.imagetools.kit.ImageToolsBaseActivity
import com.fentaria.backup.xuyu.feature.imagetools.stitch.model.ChoosePicBean
import com.gyf.immersionbar.ImmersionBar
import java.io.File
import java.util.Locale
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.CheckedPictureAdapter
import unnamed.GridPictureAdapter
import unnamed.ImageChecker
import unnamed.ThrottledClicks
import unnamed.ToastUtils
import unnamed.toolsCheckPermission

class ChoosePictureActivity : ImageToolsBaseActivity() {

    /**
     * Built in initData over allPictures; the safe call in loadImagesWithPermission skips the grid
     * refresh while this is still null.
     */
    var gridAdapter: GridPictureAdapter? = null
    var checkedAdapter: CheckedPictureAdapter = CheckedPictureAdapter()
    /**
     * Tags the puzzle-screen launch so onActivityResult can recognise its result.
     */
    val requestCode: Int = 2
    /**
     * Passed unchanged to GridPictureAdapter.
     */
    var mode: Int = 1
    /**
     * Backing list of the grid; each load clears and refills it, and each entry's isChecked flag
     * is what the grid shows as ticked.
     */
    private val allPictures = mutableListOf<ChoosePicBean>()
    /**
     * Paths in the order they were ticked; the strip shows this order, strip positions index into
     * it, and the puzzle screen receives it.
     */
    val selectedUrls: ArrayList<String> = ArrayList()

    @SuppressLint("Recycle")
    private fun loadImages(context: Context): List<String>? {
        allPictures.clear()
        val images = ArrayList<String>()
        val mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val mContentResolver = context.contentResolver
        val cursor = mContentResolver.query(
            mImageUri,
            null,
            null,
            null,
            null
        )
        if (cursor == null || cursor.count <= 0) {
            cursor?.close()
            return null
        }
        while (cursor.moveToNext()) {
            val index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val path = cursor.getString(index) ?: continue
            // The suffix is the text after the last dot, so "/d/a.JPG" gives "jpg" and is kept; a
            // path with no dot yields the whole path, which matches no case and is skipped.
            val suffix = path.substring(path.lastIndexOf(".") + 1, path.length)
                .lowercase(Locale.getDefault())
            when (suffix) {
                "jpg", "png", "jpeg", "bmp" -> {}
                else -> continue
            }
            // Drops rows that still point to a file no longer on disk.
            if (File(path).exists())
                images.add(path)
        }
        cursor.close()
        // Reversed so the rows the cursor returns last show first in the grid; with no sort order
        // passed, the cursor's own row order is what gets flipped. Pictures still in selectedUrls
        // stay ticked across a reload.
        images.reversed().forEach {
            // Type 1 gets span 1 from the lookup in initData, so each picture fills one of the
            // four columns.
            allPictures.add(ChoosePicBean(it, 1).apply { isChecked = it in selectedUrls })
        }
        return images
    }

    @SuppressLint("CheckResult")
    private fun loadImagesWithPermission() =
        toolsCheckPermission {
            loadImages(this)
            gridAdapter?.setList(allPictures)
        }

    override fun initData() {
        gridAdapter = GridPictureAdapter(allPictures, mode)
        gridAdapter?.run {
            // Spans are counted out of the grid's four columns: a type 2 item takes three of them,
            // and every other type takes one.
            setGridSpanSizeLookup { _, viewType, _ ->
                /**根据需求来判断返回值，这里我根据 item type返回的，也可以根据 position*/
                when (viewType) {
                    1 -> 1
                    2 -> 3
                    else -> 1 //默认占一个位置
                }
            }
            // Only taps on the picture child view toggle selection. The image check runs only when
            // ticking, so unticking is never blocked by it.
            setOnItemChildClickListener { adapter, view, position ->
                val item = adapter.data[position] as ChoosePicBean
                if (view.id == R.id.camera_item_choose_picture_pic) {
                    if (!item.isChecked) {
                        val error = ImageChecker.checkImage(item.url, 3000)
                        if (error != null) {
                            ToastUtils.showShort(error)
                            return@setOnItemChildClickListener
                        }
                    }
                    item.isChecked = !item.isChecked
                    if (item.isChecked) {
                        selectedUrls.add(item.url)
                    } else {
                        selectedUrls.remove(item.url)
                    }
                    // Only this cell is redrawn; the grid's item animator is null, so the change
                    // shows without animation.
                    gridAdapter!!.notifyItemChanged(position)
                    checkedAdapter.setList(selectedUrls)
                    if (selectedUrls.isNotEmpty()) {
                        // size - 1 is the path just appended, so the strip scrolls to the newest
                        // choice.
                        findViewById<RecyclerView>(R.id.camera_choose_picture_recycler_checked).scrollToPosition(
                            selectedUrls.size - 1
                        )
                    }
                    findViewById<TextView>(R.id.camera_choose_picture_selected_quantity).text =
                        selectedUrls.size.toString()
                }
            }
        }
        findViewById<RecyclerView>(R.id.camera_choose_picture_recycler_list).adapter = gridAdapter

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // this.requestCode names the field, because the parameter has the same name; an OK result
        // from the puzzle screen closes the picker as well.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            finish()
        }
    }


    override fun onRestart() {
        super.onRestart()
        // Reloads when the screen comes back, so the grid reflects pictures added or removed
        // meanwhile; ticks survive because loadImages re-marks paths still in selectedUrls.
        loadImagesWithPermission()
    }

    override fun initView(savedInstanceState: Bundle?) {
        ImmersionBar.setTitleBar(
            this,
            findViewById<RelativeLayout>(R.id.camera_choose_picture_rl)
        )
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        findViewById<RecyclerView>(R.id.camera_choose_picture_recycler_list).layoutManager =
            GridLayoutManager(this, 4).apply { orientation = LinearLayoutManager.VERTICAL }
        findViewById<RecyclerView>(R.id.camera_choose_picture_recycler_list).itemAnimator = null

        findViewById<RecyclerView>(R.id.camera_choose_picture_recycler_checked).layoutManager =
            LinearLayoutManager(this).apply { orientation = LinearLayoutManager.HORIZONTAL }
        findViewById<RecyclerView>(R.id.camera_choose_picture_recycler_checked).itemAnimator = null
        findViewById<RecyclerView>(R.id.camera_choose_picture_recycler_checked).adapter =
            checkedAdapter

        loadImagesWithPermission()
        ThrottledClicks.setOnClickThrottledLong(
            findViewById<ImageView>(R.id.camera_choose_picture_close),
            object : ThrottledClicks.ClickListener {
                override fun onClick() {
                    finish()
                }
            })
        ThrottledClicks.setOnClickThrottledLong(
            findViewById<TextView>(R.id.camera_choose_picture_start_puzzle),
            object : ThrottledClicks.ClickListener {
                @OptIn(DelicateCoroutinesApi::class)
                override fun onClick() {
                    // Accepts 2 to 6 pictures inclusive; 1 or 7 shows a toast and stops.
                    if (selectedUrls.size < 2) {
                        ToastUtils.showShort("请选择至少2张图片")
                        return
                    } else if (selectedUrls.size > 6) {
                        ToastUtils.showShort("图片不能超过6张")
                        return
                    }
                    // Every chosen picture is checked again before starting. The first error is
                    // shown and the launch stops, with no dialog opened.
                    selectedUrls.forEach {
                        ImageChecker.checkImage(it, 3000)?.run {
                            ToastUtils.showShort(this)
                            return
                        }
                    }
                    showProgressDialog(messageResId = R.string.processing);
                    // On the main thread: it closes a dialog and starts the puzzle screen.
                    GlobalScope.launch(Dispatchers.Main) {
                        // Keeps the processing dialog up for 1200 ms before leaving for the puzzle
                        // screen.
                        delay(1200)
                        dismissProgressDialog()

                        val intent =
                            Intent(
                                this@ChoosePictureActivity,
                                PuzzleBaseActivity::class.java
                            )
                        // The paths from the DATA column travel under this key in selection order.
                        intent.putStringArrayListExtra("imageUriList", selectedUrls)
                        startActivityForResult(intent, requestCode)
                    }
                }
            })

        checkedAdapter.setOnRemoveListener(object : CheckedPictureAdapter.OnRemoveListener {
            override fun onRemove(position: Int) {
                // the picture may be gone from the reloaded list
                allPictures.firstOrNull {
                    it.url == selectedUrls[position]
                }?.isChecked = false
                // The grid index of the unticked picture isn't tracked, so the whole grid is
                // refreshed.
                gridAdapter!!.notifyDataSetChanged()
                selectedUrls.removeAt(position)
                checkedAdapter.setList(selectedUrls)
                findViewById<TextView>(R.id.camera_choose_picture_selected_quantity).text =
                    selectedUrls.size.toString()
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.qt_activity_choose_picture
    }
}
