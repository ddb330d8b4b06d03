/*
 * Checks the limits and failure cases of the image tools one screen at a time, mostly by building
 * each activity straight from a hand-made intent with Robolectric.buildActivity instead of going
 * through the tools tab. It covers the picture checks of ImageChecker, the sticker and photo caps,
 * the stitch count and width limits, watermark text length, the eraser, sticker touch handling,
 * exports that leave the shown bitmap alone, picks that survive leaving a screen, and inputs that
 * fail partway. Pictures are made and indexed with the shared Img helpers, and clickAgain moves
 * the throttle clock when a button is pressed twice within its window. setUp and tearDown are the
 * same as in the job tests.
 */
package com.fentaria.backup.xuyu.feature.imagetools

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.imagetools.Img.click
import com.fentaria.backup.xuyu.feature.imagetools.Img.clickAgain
import com.fentaria.backup.xuyu.feature.imagetools.Img.clickChild
import com.fentaria.backup.xuyu.feature.imagetools.Img.count
import com.fentaria.backup.xuyu.feature.imagetools.Img.drag
import com.fentaria.backup.xuyu.feature.imagetools.Img.opened
import com.fentaria.backup.xuyu.feature.imagetools.Img.row
import com.fentaria.backup.xuyu.feature.imagetools.Img.waitUntil
import com.fentaria.backup.xuyu.feature.imagetools.canvas.PhotoEditBaseActivity
import com.fentaria.backup.xuyu.feature.imagetools.canvas.surface.DrawPaintView
import com.fentaria.backup.xuyu.feature.imagetools.canvas.surface.EditView
import com.fentaria.backup.xuyu.feature.imagetools.canvas.surface.StickerView
import com.fentaria.backup.xuyu.feature.imagetools.mark.WatermarkAlbumActivity
import com.fentaria.backup.xuyu.feature.imagetools.mark.WatermarkCameraActivity
import com.fentaria.backup.xuyu.feature.imagetools.mark.WatermarkPreviewActivity
import com.fentaria.backup.xuyu.feature.imagetools.mark.model.WatermarkPhoto
import com.fentaria.backup.xuyu.feature.imagetools.stitch.ChoosePictureActivity
import com.fentaria.backup.xuyu.feature.imagetools.stitch.PuzzleBaseActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.ImageChecker
import unnamed.PhotoAdapter

/** The rules the image tools rest on: picture checks, the caps, the stitch range, watermark text, eraser, sticker touches. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageToolsRulesTest {
    @Before fun setUp() = Img.setUp()
    @After fun tearDown() = Img.tearDown()

    @Test fun imageChecker_refusesMissingEmptyUnreadableAndOversizedPictures() {
        val dir = Img.app.cacheDir
        // A blank path gives the plain not-found message; a missing file and an existing empty
        // file share the missing-or-damaged message.
        assertEquals("图片不存在", ImageChecker.checkImage(" "))
        assertEquals("图片不存在或已损坏", ImageChecker.checkImage(File(dir, "none.png").path))
        assertEquals("图片不存在或已损坏", ImageChecker.checkImage(File(dir, "empty.png").apply { writeBytes(ByteArray(0)) }.path))
        // A file that exists but holds text gets the display-error message instead.
        assertEquals("该图片显示错误，请选择其他图片", ImageChecker.checkImage(File(dir, "junk.png").apply { writeText("x") }.path))
        // 8001 px wide is refused and 8000 px passes, so the default width limit includes 8000.
        val wide = Img.picture("wide", Color.GRAY, 8001, 2)
        assertEquals("该图片过大，请选择其他图片", ImageChecker.checkImage(wide))
        // With -1 as the second argument the same 8001 px picture returns null, meaning no
        // message.
        assertNull(ImageChecker.checkImage(wide, -1))
        assertNull(ImageChecker.checkImage(Img.picture("edge", Color.GRAY, 8000, 2)))
    }

    /**
     * Opens the editor straight on a path in the given mode, skipping the picker.
     */
    private fun editor(mode: Int, path: String): PhotoEditBaseActivity {
        val intent = Intent(Img.app, PhotoEditBaseActivity::class.java).putExtra("camera_type", mode).putExtra("selected_image", path)
        return Robolectric.buildActivity(PhotoEditBaseActivity::class.java, intent).setup().get().also { Img.idle(200) }
    }

    @Test fun stickers_theEleventhIsRefused() {
        val editor = editor(8, Img.picture("p", Color.WHITE))
        val list = editor.findViewById<RecyclerView>(R.id.camera_recycler_view2)
        // Rows 0–3 taken in turn, so repeated stickers count toward the ten; none of these ten
        // gives a toast.
        repeat(10) { list.row(it % 4).performClick() }
        assertNull(Img.toast())
        list.row(4).performClick()
        assertEquals("最多添加10张贴图", Img.toast())
        // The refused eleventh leaves the view with exactly ten stickers.
        assertEquals(10, editor.findViewById<StickerView>(R.id.camera_sticker_view).lists.size)
    }

    @Test fun photos_atMostTwentyFromCameraOrAlbum() {
        val camera = Robolectric.buildActivity(WatermarkCameraActivity::class.java).setup().get().also { Img.idle() }
        camera.click(R.id.wm_rb_take_more)
        repeat(20) { n ->
            camera.clickAgain(R.id.wm_take_photo_button)
            // The condition also accepts a finished screen, because after the 20th shot the camera
            // moves on rather than showing 20.
            waitUntil("shot ${n + 1}") { camera.isFinishing || camera.findViewById<TextView>(R.id.wm_tv_phone_number).text == "${n + 1}" }
        }
        assertTrue(camera.isFinishing) // the 20th shot goes straight on to the preview
        val shots = shadowOf(camera).nextStartedActivity.getParcelableExtra<WatermarkPhoto>("watermark_photos")!!
        assertEquals(20, shots.paths!!.size)

        // 21 small pictures, each with its own red level from 0 to 200, one more than the album
        // allows.
        repeat(21) { Img.picture("a$it", Color.rgb(it * 10, 0, 0), 8, 8) }
        val again = Robolectric.buildActivity(WatermarkCameraActivity::class.java).setup().get().also { Img.idle() }
        val album = opened(again, WatermarkAlbumActivity::class.java) { again.click(R.id.wm_album_button) }
        val grid = album.findViewById<RecyclerView>(R.id.wm_rv_album)
        for (i in 0 until 20) grid.clickChild(i, R.id.iv_album_state)
        // The 21st tick is refused with a toast, and the counter still reads 20.
        grid.clickChild(20, R.id.iv_album_state)
        assertEquals("最多支持选择20张", Img.toast())
        assertEquals("已选择图片20张", album.findViewById<TextView>(R.id.wm_tv_selector_number).text)
        album.click(R.id.wm_tv_next_step)
        // The album's next step returns result code 701 with the picks attached.
        assertEquals(701, shadowOf(album).resultCode)
        val picked = shadowOf(album).resultIntent.getParcelableExtra<WatermarkPhoto>("watermark_photos")!!
        assertEquals(20, picked.paths!!.toSet().size) // each pick its own copy
    }

    @Test fun stitch_takesTwoToSixPicturesOfAtMost3000px() {
        // Inserted first, so with seven newer pictures it sits last, at position 7.
        Img.picture("big", Color.GRAY, 3001, 4)
        repeat(7) { Img.picture("s$it", Color.rgb(0, it * 30, 0), 8, 8) }
        val chooser = Robolectric.buildActivity(ChoosePictureActivity::class.java).setup().get().also { Img.idle() }
        val grid = chooser.findViewById<RecyclerView>(R.id.camera_choose_picture_recycler_list)
        grid.clickChild(7, R.id.camera_item_choose_picture_pic) // the oldest: 3001 px wide
        assertEquals("该图片过大，请选择其他图片", Img.toast())
        // With only one picture picked, starting the stitch is refused.
        grid.clickChild(0, R.id.camera_item_choose_picture_pic)
        chooser.click(R.id.camera_choose_picture_start_puzzle)
        assertEquals("请选择至少2张图片", Img.toast())
        // Six more picks make seven, one over the limit; clickAgain clears the start button's
        // throttle from the refused try.
        for (i in 1..6) grid.clickChild(i, R.id.camera_item_choose_picture_pic)
        chooser.clickAgain(R.id.camera_choose_picture_start_puzzle)
        assertEquals("图片不能超过6张", Img.toast())
        // Removing one checked entry leaves six, which the stitch accepts; the 1300 ms idle lets
        // it start the next screen.
        chooser.findViewById<RecyclerView>(R.id.camera_choose_picture_recycler_checked).clickChild(0, R.id.tv_checked_remove)
        chooser.clickAgain(R.id.camera_choose_picture_start_puzzle)
        Img.idle(1300)
        assertEquals(6, shadowOf(chooser).nextStartedActivity.getStringArrayListExtra("imageUriList")!!.size)
    }

    @Test fun watermark_textIsCutAt30AndEmptyTextRestoresThePhotos() {
        val photos = arrayListOf(Img.picture("w1", Color.BLUE, 300, 300), Img.picture("w2", Color.RED, 300, 300))
        val intent = Intent(Img.app, WatermarkPreviewActivity::class.java)
            .putExtra("watermark_photos", WatermarkPhoto(ArrayList(photos), "t", 0))
        val preview = Robolectric.buildActivity(WatermarkPreviewActivity::class.java, intent).setup().get().also { Img.idle() }
        val pages = { (preview.findViewById<ViewPager2>(R.id.wm_imgs_viewpager).adapter as PhotoAdapter).data.toList() }
        fun submit(text: String) {
            preview.clickAgain(R.id.wm_tv_wate_matermark)
            val dialog = ShadowDialog.getLatestDialog()
            val field = dialog.findViewById<EditText>(R.id.tv_content)
            field.setText(text)
            // The field itself stops input at 30 characters, so 40 characters become 30 and empty
            // text stays empty.
            assertEquals(minOf(text.length, 30), field.text.length)
            dialog.findViewById<TextView>(R.id.tv_confirm).performClick()
            // Moves the click clock 3 s after confirming, so the next submit starts outside any
            // throttle window.
            Img.clicks.advanceTimeBy(3, java.util.concurrent.TimeUnit.SECONDS)
        }
        submit("水".repeat(40))
        // A watermarked page is written to a new file, so no page may keep an original path.
        waitUntil("watermarked") { pages().none { it in photos } }
        submit("")
        Img.idle()
        // Empty text puts back the original paths in their original order.
        assertEquals(photos, pages())
    }

    @Test fun eraser_labelTogglesAndErasesStrokes() {
        val editor = editor(6, Img.picture("d", Color.WHITE, 200, 200))
        editor.findViewById<android.widget.SeekBar>(R.id.camera_seekbar).progress = 10
        val view = editor.findViewById<DrawPaintView>(R.id.camera_draw_paint_view)
        val label = editor.findViewById<TextView>(R.id.camera_tv_eraser)
        val y = view.height / 2f
        val line = arrayOf(view.width / 2f - 50 to y, view.width / 2f + 50 to y)
        view.drag(*line)
        // Sampled at the centre of the drawing bitmap, which the horizontal stroke through the
        // view's middle crosses.
        val mid = view.bitmap1.width / 2 to view.bitmap1.height / 2
        assertEquals(255, Color.alpha(view.bitmap1.getPixel(mid.first, mid.second)))
        // The label doubles as the toggle: it reads as exit-erase while erasing and as erase
        // otherwise.
        label.performClick()
        assertEquals("退出擦除", label.text)
        view.drag(*line)
        // The same stroke in erase mode leaves the sampled pixel fully transparent.
        assertEquals(0, Color.alpha(view.bitmap1.getPixel(mid.first, mid.second)))
        label.performClick()
        assertEquals("擦除", label.text)
        view.drag(*line)
        // With erasing off, the stroke paints the pixel opaque again.
        assertEquals(255, Color.alpha(view.bitmap1.getPixel(mid.first, mid.second)))
    }

    @Test fun stickerView_touchSelectsAnotherAndDeleteRemovesTheSelected() {
        val editor = editor(8, Img.picture("s", Color.WHITE, 300, 300))
        val view = editor.findViewById<StickerView>(R.id.camera_sticker_view)
        view.addResouceId(R.mipmap.sticker_1)
        view.addResouceId(R.mipmap.sticker_2)
        // Both stickers start at the same centre, and the one added last is the selected one.
        val (first, second) = view.lists
        val cx = view.width / 2f
        val cy = view.height / 2f
        view.drag(cx to cy, cx + 60 to cy) // drags the selected (second) sticker off the first
        // Only the second sticker moved, so the centres are exactly the 60 px drag apart.
        assertEquals(60f, view.lists[1].rectF!!.centerX() - first.rectF!!.centerX())
        view.drag(cx to cy) // a touch on the first one's body selects it
        assertTrue(view.lists[0].select!! && !view.lists[1].select!!)
        // Tapping the centre of the selected sticker's delete box removes it.
        val del = view.lists[0].deleteDst!!
        view.drag(del.exactCenterX() to del.exactCenterY())
        assertEquals(1, view.lists.size)
        // The remaining sticker is the second one, and it becomes the selected one.
        assertTrue(view.lists[0].resId == second.resId && view.lists[0].select!!)
    }

    @Test fun export_leavesTheShownPictureAsItWas() {
        val text = editor(7, Img.picture("t", Color.WHITE, 200, 200)).findViewById<EditView>(R.id.camera_crop_view)
        text.setTextColor("#008EC7")
        text.setText("ABC")
        // The exported bitmap holds the text colour, while the view's own bitmap must have none of
        // it afterwards.
        assertTrue(text.getCropBitmap().count(Color.parseColor("#008EC7"), 40) > 0)
        assertEquals(0, text.bitmap.count(Color.parseColor("#008EC7"), 40))
        val sticker = editor(8, Img.picture("s", Color.WHITE, 200, 200)).findViewById<StickerView>(R.id.camera_sticker_view)
        sticker.addResouceId(R.mipmap.sticker_1)
        // Same check for stickers: the sticker's colour appears only in the exported bitmap.
        assertTrue(sticker.getCropBitmap().count(Img.resColor(R.mipmap.sticker_1)) > 0)
        assertEquals(0, sticker.bitmap.count(Img.resColor(R.mipmap.sticker_1)))
    }

    @Test fun picks_stayPickedWhenTheUserLeavesAndComesBack() {
        repeat(2) { Img.picture("k$it", Color.RED) }
        val albumRun = Robolectric.buildActivity(WatermarkAlbumActivity::class.java).setup()
        val album = albumRun.get().also { Img.idle() }
        for (i in 0..1) album.findViewById<RecyclerView>(R.id.wm_rv_album).clickChild(i, R.id.iv_album_state)
        // A pause and resume must keep both album ticks.
        albumRun.pause().resume()
        album.click(R.id.wm_tv_next_step)
        assertEquals(2, shadowOf(album).resultIntent.getParcelableExtra<WatermarkPhoto>("watermark_photos")!!.paths!!.size)

        val chooserRun = Robolectric.buildActivity(ChoosePictureActivity::class.java).setup()
        val chooser = chooserRun.get().also { Img.idle() }
        val grid = chooser.findViewById<RecyclerView>(R.id.camera_choose_picture_recycler_list)
        for (i in 0..1) grid.clickChild(i, R.id.camera_item_choose_picture_pic)
        // A full stop and restart of the chooser; the picks must survive it, so tapping position 0
        // again removes it and the counter drops to 1.
        chooserRun.pause().stop().restart().resume()
        Img.idle()
        grid.clickChild(0, R.id.camera_item_choose_picture_pic) // unpicks it
        assertEquals("1", chooser.findViewById<TextView>(R.id.camera_choose_picture_selected_quantity).text)
    }

    @Test fun watermark_aPhotoThatFailsKeepsItsPathAndTheRestAreShown() {
        // One file of a single text byte that cannot be decoded, and one of 200000 zero bytes.
        val unreadable = File(Img.app.cacheDir, "small.jpg").apply { writeText("x") }.path
        val uncompressible = File(Img.app.cacheDir, "big.jpg").apply { writeBytes(ByteArray(200_000)) }.path
        val photos = arrayListOf(Img.picture("ok", Color.BLUE, 300, 300), unreadable, uncompressible)
        val intent = Intent(Img.app, WatermarkPreviewActivity::class.java)
            .putExtra("watermark_photos", WatermarkPhoto(ArrayList(photos), "t", 0))
        val preview = Robolectric.buildActivity(WatermarkPreviewActivity::class.java, intent).setup().get().also { Img.idle() }
        val pages = { (preview.findViewById<ViewPager2>(R.id.wm_imgs_viewpager).adapter as PhotoAdapter).data.toList() }
        preview.click(R.id.wm_tv_wate_matermark)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.tv_content).setText("水印")
        dialog.findViewById<TextView>(R.id.tv_confirm).performClick()
        // Only the readable first photo gets a new watermarked path.
        waitUntil("watermarked") { pages()[0] != photos[0] }
        // Both failing photos keep their paths, in the same order.
        assertEquals(photos.drop(1), pages().drop(1))
    }

    @Test fun stitch_aPictureThatCannotBeReadIsNotReportedAsSaved() {
        val unreadable = File(Img.app.cacheDir, "bad.png").apply { writeText("x") }.path
        val intent = Intent(Img.app, PuzzleBaseActivity::class.java)
            .putStringArrayListExtra("imageUriList", arrayListOf(Img.picture("p", Color.BLUE), unreadable))
        val puzzle = Robolectric.buildActivity(PuzzleBaseActivity::class.java, intent).setup().get().also { Img.idle() }
        puzzle.click(R.id.camera_puzzle_save)
        // The stitch ends off the main thread, so this polls until any toast is shown.
        waitUntil("stitch ends") { ShadowToast.shownToastCount() > 0 }
        Img.idle(200)
        assertEquals("图片过大，请重新选择图片", Img.toast())
        // Because one picture could not be read, the puzzle screen shows the too-large message and
        // stays open.
        assertFalse(puzzle.isFinishing)
    }
}
