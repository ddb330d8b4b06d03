/*
 * Hosts one of three image editors (text over an image, stickers, or freehand painting), chosen by
 * the "camera_type" intent extra, and hands off to the watermark preview when that extra is 9.
 * initView reads the extras and validates the image path. It then shows the matching canvas view
 * and bottom panel, hides the other two, and wires that panel's adapter. Each canvas gets the
 * image path through post, so loading waits until the view is attached. The save button later
 * calls saveEditedImage, which asks the visible canvas for a bitmap, writes it through ImageSaver,
 * announces the file to the media scanner and closes the screen.
 */
package com.fentaria.backup.xuyu.feature.imagetools.canvas

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.imagetools.canvas.model.TextColorBean
import com.fentaria.backup.xuyu.feature.imagetools.canvas.surface.DrawPaintView
import com.fentaria.backup.xuyu.feature.imagetools.canvas.surface.EditView
import com.fentaria.backup.xuyu.feature.imagetools.canvas.surface.StickerView
import com.fentaria.backup.xuyu.feature.imagetools.kit.ImageToolsBaseActivity
import com.fentaria.backup.xuyu.feature.imagetools.mark.WatermarkPreviewActivity
import com.fentaria.backup.xuyu.feature.imagetools.mark.model.WatermarkPhoto
import com.fentaria.backup.xuyu.feature.imagetools.portal.ImageToolsFragment
import com.fentaria.backup.xuyu.feature.imagetools.round.RoundTextView
import com.gyf.immersionbar.ImmersionBar

import unnamed.ColorAdapter
import unnamed.ImageSaver
import unnamed.PaintColorAdapter
import unnamed.StickerAdapter
import unnamed.ThrottledClicks
import unnamed.TimeFormatter
import unnamed.ToastUtils
import unnamed.ImageChecker.checkImage
import unnamed.onSeekBarChangeListener
import unnamed.toolsCheckPermission

class PhotoEditBaseActivity : ImageToolsBaseActivity() {

    // 6: doodle, 7: text on image, 8: sticker, 9: watermark
    private var cameraType = 1
    /**
     * Filled from the "selected_image" extra in initView and handed unchanged to whichever canvas
     * view is shown.
     */
    private var imagePath = ""

    override fun initData() {
    }

    override fun getLayoutId(): Int {
        return R.layout.qt_activity_photo_edit
    }

    /**
     * Serves as the item list for both the text-color and paint-color pickers. Click handlers flip
     * each bean's isSelect flag in place, clearing all flags before setting one, so at most one
     * entry is marked selected at a time.
     */
    private val textColors = ArrayList<TextColorBean>()

    //初始化颜色
    init {
        // Property initializers and init blocks run in declaration order, so this block has to
        // stay below the textColors declaration. Only the first entry starts out selected.
        textColors.add(TextColorBean(true, "#ffffff"))
        textColors.add(TextColorBean(false, "#FF9C8D"))
        textColors.add(TextColorBean(false, "#FF7C4A"))
        textColors.add(TextColorBean(false, "#71C297"))
        textColors.add(TextColorBean(false, "#5FCAF9"))
        textColors.add(TextColorBean(false, "#BF87A7"))
        textColors.add(TextColorBean(false, "#C3528C"))
        textColors.add(TextColorBean(false, "#008EC7"))
        textColors.add(TextColorBean(false, "#7BB7D2"))
        textColors.add(TextColorBean(false, "#FF9E6B"))
        textColors.add(TextColorBean(false, "#6CC5BD"))
        textColors.add(TextColorBean(false, "#DFB9CB"))
        textColors.add(TextColorBean(false, "#FFC7A6"))
        textColors.add(TextColorBean(false, "#D2A351"))
        textColors.add(TextColorBean(false, "#ABE5E5"))
        textColors.add(TextColorBean(false, "#F0E8D6"))
        textColors.add(TextColorBean(false, "#007E81"))
        textColors.add(TextColorBean(false, "#7B83D2"))
    }

    /**
     * Resource ids used as StickerAdapter's item list; a tapped item is cast back to Int and
     * passed to addSticker.
     */
    private val stickerResIds = ArrayList<Int>()

    //初始化贴图
    init {
        // Thirty entries, added in numeric order, which is the order they appear in the sticker
        // strip.
        stickerResIds.add(R.mipmap.sticker_1)
        stickerResIds.add(R.mipmap.sticker_2)
        stickerResIds.add(R.mipmap.sticker_3)
        stickerResIds.add(R.mipmap.sticker_4)
        stickerResIds.add(R.mipmap.sticker_5)
        stickerResIds.add(R.mipmap.sticker_6)
        stickerResIds.add(R.mipmap.sticker_7)
        stickerResIds.add(R.mipmap.sticker_8)
        stickerResIds.add(R.mipmap.sticker_9)
        stickerResIds.add(R.mipmap.sticker_10)
        stickerResIds.add(R.mipmap.sticker_11)
        stickerResIds.add(R.mipmap.sticker_12)
        stickerResIds.add(R.mipmap.sticker_13)
        stickerResIds.add(R.mipmap.sticker_14)
        stickerResIds.add(R.mipmap.sticker_15)
        stickerResIds.add(R.mipmap.sticker_16)
        stickerResIds.add(R.mipmap.sticker_17)
        stickerResIds.add(R.mipmap.sticker_18)
        stickerResIds.add(R.mipmap.sticker_19)
        stickerResIds.add(R.mipmap.sticker_20)
        stickerResIds.add(R.mipmap.sticker_21)
        stickerResIds.add(R.mipmap.sticker_22)
        stickerResIds.add(R.mipmap.sticker_23)
        stickerResIds.add(R.mipmap.sticker_24)
        stickerResIds.add(R.mipmap.sticker_25)
        stickerResIds.add(R.mipmap.sticker_26)
        stickerResIds.add(R.mipmap.sticker_27)
        stickerResIds.add(R.mipmap.sticker_28)
        stickerResIds.add(R.mipmap.sticker_29)
        stickerResIds.add(R.mipmap.sticker_30)
    }

    private fun saveAndScan(bitmap: android.graphics.Bitmap) {
        val newPath = ImageSaver.saveBitmap(bitmap, this)
        try {
            val broadcastIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://$newPath"))
            this.sendBroadcast(broadcastIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Picks the canvas matching cameraType and asks it for the composed bitmap. A null bitmap
     * shows the failure toast and keeps the screen open. If cameraType matches none of the three
     * constants, nothing happens at all.
     */
    private fun saveEditedImage() {
        if (cameraType == ImageToolsFragment.TEXT_CLEAR) {
            val cropBitmap = findViewById<EditView>(R.id.camera_crop_view).getCropBitmap()
            if (cropBitmap != null) {
                saveAndScan(cropBitmap)
                // The bitmap is recycled only after saveAndScan has written it; the canvas view is
                // then recycled too, just before finish, because the screen is closing.
                cropBitmap.recycle()
                findViewById<EditView>(R.id.camera_crop_view).recycle()
                ToastUtils.showLong("保存成功")
                finish()
            } else {
                ToastUtils.showLong("保存失败了")
            }
        } else if (cameraType == ImageToolsFragment.TEXT_ADD) {
            val cropBitmap = findViewById<StickerView>(R.id.camera_sticker_view).getCropBitmap()
            if (cropBitmap != null) {
                saveAndScan(cropBitmap)
                cropBitmap.recycle()
                findViewById<StickerView>(R.id.camera_sticker_view).recycle()
                ToastUtils.showLong("保存成功")
                finish()
            } else {
                ToastUtils.showLong("保存失败了")
            }
        } else if (cameraType == ImageToolsFragment.PAINT_CLEAR) {
            val cropBitmap = findViewById<DrawPaintView>(R.id.camera_draw_paint_view).getCropBitmap()
            if (cropBitmap != null) {
                saveAndScan(cropBitmap)
                cropBitmap.recycle()
                findViewById<DrawPaintView>(R.id.camera_draw_paint_view).recycle()
                ToastUtils.showLong("保存成功")
                finish()
            } else {
                ToastUtils.showLong("保存失败了")
            }
        }
    }

    /**
     * addResouceId returns false when the sticker view refuses another sticker; the toast text
     * cites a limit of ten, which StickerView itself enforces.
     */
    private fun addSticker(resId: Int) {
        val added = findViewById<StickerView>(R.id.camera_sticker_view).addResouceId(resId)
        if (!added) {
            ToastUtils.showLong("最多添加10张贴图")
        }
    }

    /**
     * Order matters here. The extras are read and validated first, then the watermark case leaves
     * early, and only after that are click listeners and the mode-specific panel set up.
     */
    override fun initView(savedInstanceState: Bundle?) {
        ImmersionBar.setTitleBar(this, findViewById(R.id.camera_rl_top))
        ImmersionBar.with(this).statusBarDarkFont(true).init()

        // A missing extra falls back to 1, which is not any of the values this screen acts on by
        // name here.
        cameraType = intent.getIntExtra("camera_type", 1)
        // A missing extra becomes an empty string so that checkImage always receives a non-null
        // path.
        imagePath = intent.getStringExtra("selected_image").orEmpty()
        // Any non-null result from checkImage is treated as an error message: it is shown as a
        // toast and the activity ends before any view is configured.
        val imageError = checkImage(imagePath)
        if (imageError != null) {
            ToastUtils.showShort(imageError)
            finish()
            return
        }
        // Watermark mode does no editing here. It wraps the single path in a list, titles it
        // "添加水印" plus the formatted current time, starts WatermarkPreviewActivity with that
        // WatermarkPhoto and finishes. The return keeps the listeners below from being registered.
        if (cameraType == 9) {
            val time = System.currentTimeMillis()
            val photo = WatermarkPhoto(
                arrayListOf(imagePath),
                "添加水印" + TimeFormatter.format(time),
                time
            )
            startActivity(Intent(this, WatermarkPreviewActivity::class.java).putExtra("watermark_photos", photo))
            finish()
            return
        }
        // Saving is wrapped in toolsCheckPermission, so saveEditedImage runs through that helper's
        // lambda rather than directly from the click.
        ThrottledClicks.setOnClickThrottledLong(findViewById<RoundTextView>(R.id.camera_tv_save), object : ThrottledClicks.ClickListener {
            override fun onClick() {
                toolsCheckPermission {
                    saveEditedImage()
                }
            }
        })

        // Acts only in TEXT_CLEAR mode and ignores an empty input field, so confirming with
        // nothing typed leaves the canvas text unchanged.
        ThrottledClicks.setOnClickThrottledLong(findViewById<ImageView>(R.id.camera_iv_sure), object : ThrottledClicks.ClickListener {
            override fun onClick() {
                if (cameraType == ImageToolsFragment.TEXT_CLEAR) {
                    val content = findViewById<EditText>(R.id.camera_et_text_content).text.toString()
                    if (content.isNotEmpty()) {
                        findViewById<EditView>(R.id.camera_crop_view).setText(content)
                    }
                }
            }
        })

        // Also limited to TEXT_CLEAR mode, and it clears the canvas only when the input field is
        // non-empty. The field's own contents are not cleared here.
        ThrottledClicks.setOnClickThrottledLong(findViewById<ImageView>(R.id.camera_iv_clear), object : ThrottledClicks.ClickListener {
            override fun onClick() {
                if (cameraType == ImageToolsFragment.TEXT_CLEAR) {
                    val content = findViewById<EditText>(R.id.camera_et_text_content).text.toString()
                    if (content.isNotEmpty()) {
                        findViewById<EditView>(R.id.camera_crop_view).clearAll()
                    }
                }
            }
        })

        findViewById<ImageView>(R.id.camera_iv_back).setOnClickListener {
            finish()
        }

        // Each branch makes exactly one canvas and its bottom panel visible and hides the other
        // two pairs, so only the canvas that saveEditedImage reads for this mode is on screen.
        when (cameraType) {
            ImageToolsFragment.TEXT_CLEAR -> {
                //图文合体
                findViewById<RelativeLayout>(R.id.camera_rl_bottom_1).setVisibility(View.VISIBLE)
                findViewById<EditView>(R.id.camera_crop_view).setVisibility(View.VISIBLE)
                findViewById<StickerView>(R.id.camera_sticker_view).setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.camera_rl_bottom_2).setVisibility(View.GONE)
                findViewById<DrawPaintView>(R.id.camera_draw_paint_view).setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.camera_rl_bottom_3).setVisibility(View.GONE)
                findViewById<TextView>(R.id.camera_tv_title).setText("图文合体")

                // The edit type is set before the image path inside the same posted block, so the
                // view knows its mode when the image arrives.
                findViewById<EditView>(R.id.camera_crop_view).post {
                    findViewById<EditView>(R.id.camera_crop_view).setEditType(cameraType)
                    findViewById<EditView>(R.id.camera_crop_view).setImgUris(imagePath)
                }

                val linearLayoutManager = LinearLayoutManager(this)
                linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
                findViewById<RecyclerView>(R.id.camera_recycler_view).layoutManager = linearLayoutManager
                val colorAdapter = ColorAdapter()
                findViewById<RecyclerView>(R.id.camera_recycler_view).adapter = colorAdapter
                // The handler keeps a single selection. For example, with index 0 selected,
                // tapping index 3 clears every flag, marks index 3, applies "#71C297" to the
                // canvas text and redraws the list. Tapping the already selected color does
                // nothing. The isSelect!! throws if a bean's flag is null.
                colorAdapter.setOnItemClickListener { baseQuickAdapter, _, i ->
                    val textColorBean = baseQuickAdapter.data[i] as TextColorBean
                    if (!textColorBean.isSelect!!) {
                        for (item in baseQuickAdapter.data) {
                            (item as TextColorBean).isSelect = false
                        }
                        textColorBean.isSelect = true
                        findViewById<EditView>(R.id.camera_crop_view).setTextColor(textColorBean.colorStr)
                        baseQuickAdapter.notifyDataSetChanged()
                    }
                }
                colorAdapter.setNewInstance(textColors)
            }
            ImageToolsFragment.TEXT_ADD -> {
                //图片贴图
                findViewById<RelativeLayout>(R.id.camera_rl_bottom_1).setVisibility(View.GONE)
                findViewById<EditView>(R.id.camera_crop_view).setVisibility(View.GONE)
                findViewById<StickerView>(R.id.camera_sticker_view).setVisibility(View.VISIBLE)
                findViewById<RelativeLayout>(R.id.camera_rl_bottom_2).setVisibility(View.VISIBLE)
                findViewById<DrawPaintView>(R.id.camera_draw_paint_view).setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.camera_rl_bottom_3).setVisibility(View.GONE)
                findViewById<TextView>(R.id.camera_tv_title).setText("图片贴图")

                // Deferred with post like the other canvases, so the image is set only once the
                // view is attached.
                findViewById<StickerView>(R.id.camera_sticker_view).post {
                    findViewById<StickerView>(R.id.camera_sticker_view).setImgUris(imagePath)
                }

                val linearLayoutManager = LinearLayoutManager(this)
                linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
                findViewById<RecyclerView>(R.id.camera_recycler_view2).layoutManager = linearLayoutManager
                val stickerAdapter = StickerAdapter()
                findViewById<RecyclerView>(R.id.camera_recycler_view2).adapter = stickerAdapter
                stickerAdapter.setOnItemClickListener { baseQuickAdapter, _, i ->
                    addSticker(baseQuickAdapter.data[i] as Int)
                }
                stickerAdapter.setNewInstance(stickerResIds)
            }
            ImageToolsFragment.PAINT_CLEAR -> {
                //图片涂鸦
                findViewById<RelativeLayout>(R.id.camera_rl_bottom_1).setVisibility(View.GONE)
                findViewById<EditView>(R.id.camera_crop_view).setVisibility(View.GONE)
                findViewById<StickerView>(R.id.camera_sticker_view).setVisibility(View.GONE)
                findViewById<RelativeLayout>(R.id.camera_rl_bottom_2).setVisibility(View.GONE)
                findViewById<DrawPaintView>(R.id.camera_draw_paint_view).setVisibility(View.VISIBLE)
                findViewById<RelativeLayout>(R.id.camera_rl_bottom_3).setVisibility(View.VISIBLE)
                findViewById<TextView>(R.id.camera_tv_title).setText("图片涂鸦")

                findViewById<DrawPaintView>(R.id.camera_draw_paint_view).post {
                    findViewById<DrawPaintView>(R.id.camera_draw_paint_view).setImgUris(imagePath)
                }

                // The SeekBar progress value is passed straight through as the stroke width, with
                // no scaling.
                val seekBar = findViewById<SeekBar>(R.id.camera_seekbar)
                seekBar.onSeekBarChangeListener {
                    onProgressChanged { _, progress, _ ->
                        findViewById<DrawPaintView>(R.id.camera_draw_paint_view).setStrokeWidth(progress)
                    }
                }

                // The button's label doubles as the eraser state. "擦除" switches to eraser mode and
                // relabels it "退出擦除", and the reverse restores normal painting. Any other label
                // text makes a tap do nothing, so both strings must match the layout's initial
                // text.
                findViewById<TextView>(R.id.camera_tv_eraser).setOnClickListener {
                    if (findViewById<TextView>(R.id.camera_tv_eraser).text == "擦除") {
                        findViewById<DrawPaintView>(R.id.camera_draw_paint_view).setEraser()
                        findViewById<TextView>(R.id.camera_tv_eraser).text = "退出擦除"
                    } else if (findViewById<TextView>(R.id.camera_tv_eraser).text == "退出擦除") {
                        findViewById<DrawPaintView>(R.id.camera_draw_paint_view).setUnEraser()
                        findViewById<TextView>(R.id.camera_tv_eraser).text = "擦除"
                    }
                }

                // Two spans with horizontal orientation lay the colors out in two rows that scroll
                // sideways, so the eighteen colors fill nine columns.
                val gridLayoutManager = GridLayoutManager(this, 2)
                gridLayoutManager.orientation = GridLayoutManager.HORIZONTAL
                findViewById<RecyclerView>(R.id.camera_recycler_view3).layoutManager = gridLayoutManager
                val paintColorAdapter = PaintColorAdapter()
                findViewById<RecyclerView>(R.id.camera_recycler_view3).adapter = paintColorAdapter
                // Same single-selection logic as the text picker, but the chosen color goes to the
                // paint view's brush.
                paintColorAdapter.setOnItemClickListener { baseQuickAdapter, _, i ->
                    val textColorBean = baseQuickAdapter.data[i] as TextColorBean
                    if (!textColorBean.isSelect!!) {
                        for (item in baseQuickAdapter.data) {
                            (item as TextColorBean).isSelect = false
                        }
                        textColorBean.isSelect = true
                        findViewById<DrawPaintView>(R.id.camera_draw_paint_view).setTextColor(textColorBean.colorStr)
                        baseQuickAdapter.notifyDataSetChanged()
                    }
                }
                // The same textColors list backs this picker, so its initial selection is the
                // first entry, as in text mode.
                paintColorAdapter.setNewInstance(textColors)
            }
        }
    }
}
