/*
 * Drives each image tool end to end through its real screens under Robolectric, starting from tab
 * 3 of the main screen. Img.opened follows each hop: it runs an action, takes the intent the
 * current screen started and builds the next activity from it. Solid-colour PNGs are written and
 * indexed in the in-memory MediaStore provider before a screen loads, so the pickers list them
 * newest first. Results are judged by the pixels of the files saved under the public folders,
 * counting colours close to the chosen paint, text or sticker colour. Every test relies on setUp
 * granting permissions and routing RxJava computation work to the test clock that clickAgain
 * moves, and on tearDown resetting it.
 */
package com.fentaria.backup.xuyu.feature.imagetools

import android.app.Activity
import android.graphics.Color
import android.os.Environment
import android.view.View
import android.widget.TextView
import android.widget.EditText
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.imagetools.Img.click
import com.fentaria.backup.xuyu.feature.imagetools.Img.clickAgain
import com.fentaria.backup.xuyu.feature.imagetools.Img.clickChild
import com.fentaria.backup.xuyu.feature.imagetools.Img.count
import com.fentaria.backup.xuyu.feature.imagetools.Img.drag
import com.fentaria.backup.xuyu.feature.imagetools.Img.drawOnce
import com.fentaria.backup.xuyu.feature.imagetools.Img.marked
import com.fentaria.backup.xuyu.feature.imagetools.Img.opened
import com.fentaria.backup.xuyu.feature.imagetools.Img.row
import com.fentaria.backup.xuyu.feature.imagetools.Img.waitUntil
import com.fentaria.backup.xuyu.feature.imagetools.canvas.PhotoEditBaseActivity
import com.fentaria.backup.xuyu.feature.imagetools.canvas.surface.DrawPaintView
import com.fentaria.backup.xuyu.feature.imagetools.mark.WatermarkAlbumActivity
import com.fentaria.backup.xuyu.feature.imagetools.mark.WatermarkCameraActivity
import com.fentaria.backup.xuyu.feature.imagetools.mark.WatermarkPreviewActivity
import com.fentaria.backup.xuyu.feature.imagetools.picker.SelectPictureActivity
import com.fentaria.backup.xuyu.feature.imagetools.picker.TakePictureActivity
import com.fentaria.backup.xuyu.feature.imagetools.stitch.ChoosePictureActivity
import com.fentaria.backup.xuyu.feature.imagetools.stitch.PuzzleBaseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The image tools, run from tab 3 of the app on pictures made here; each leaves a saved picture with the edit in its pixels. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageToolsJobsTest {
    /**
     * Must run before any screen is built, since it registers the MediaStore provider and swaps
     * the computation scheduler for the click clock.
     */
    @Before fun setUp() = Img.setUp()
    /**
     * Resets the RxJava plugins so the test clock does not carry over into the next test.
     */
    @After fun tearDown() = Img.tearDown()

    /**
     * Opens the picture picker from a card on the tools tab; opened throws if the click starts any
     * other screen or none.
     */
    private fun picker(tools: Activity, card: Int) = opened(tools, SelectPictureActivity::class.java) { tools.click(card) }

    /**
     * The three picker cards differ only by the camera_type extra they pass: 6, 7 and 8. A missing
     * extra reads as 0 and fails the match, while the stitch and protect cards skip the picker and
     * open their own screens.
     */
    @Test fun eachCardOpensItsTool() {
        val tools = Img.openTools()
        for ((card, mode) in listOf(R.id.card_image_paint_clear to 6, R.id.card_image_text_merge to 7, R.id.card_text_add to 8)) {
            assertEquals(mode, picker(tools, card).intent.getIntExtra("camera_type", 0))
        }
        opened(tools, ChoosePictureActivity::class.java) { tools.click(R.id.card_image_stitch) }
        opened(tools, WatermarkCameraActivity::class.java) { tools.click(R.id.card_image_protect) }
    }

    @Test fun pickerShowsPicturesTakesAPhotoAndRefusesBadFiles() {
        val blue = Img.picture("blue", Color.BLUE)
        // The file is written as a valid PNG and indexed, then overwritten with text, so its row
        // has a real path but the file cannot be decoded.
        java.io.File(Img.picture("broken", Color.RED)).writeText("not a picture")
        // Neither _data nor RELATIVE_PATH is given, so this third row gets a null path.
        Img.app.contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, android.content.ContentValues())
        val picker = picker(Img.openTools(), R.id.card_image_text_merge)
        val grid = picker.findViewById<RecyclerView>(R.id.rv_select_picture_recycler)
        assertEquals(3, grid.adapter!!.itemCount) // camera tile, then newest first; the row without a path is left out

        // Position 1 is the newest row, the broken file: it exists but fails to decode, which
        // gives the display-error message.
        grid.clickChild(1, R.id.iv_image)
        assertEquals("该图片显示错误，请选择其他图片", Img.toast())
        // With blue deleted before its tile is tapped, the picker reports a missing or damaged
        // file instead of a decode error.
        java.io.File(blue).delete()
        grid.clickChild(2, R.id.iv_image)
        assertEquals("图片不存在或已损坏", Img.toast())

        // Position 0 is the camera tile, and its button starts the camera screen.
        val camera = opened(picker, TakePictureActivity::class.java) { grid.clickChild(0, R.id.iv_image_button) }
        camera.click(R.id.take_picture_shutter)
        // The shot is saved off the main thread, so this polls the looper for up to 20 s until the
        // camera closes itself.
        waitUntil("photo") { camera.isFinishing }
        val result = shadowOf(camera).resultIntent
        val photo = result.getStringExtra("imageUri")!!
        assertTrue(photo.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path))
        // Hands the camera's result back to the picker as the system would; the idle after it lets
        // the picker reload its list.
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, result)
        Img.idle(1100)
        assertEquals(3, grid.adapter!!.itemCount) // camera tile, the new photo, the broken file; the deleted one is gone

        grid.clickChild(1, R.id.iv_image) // the new photo
        // The next button passes the selected path on with the picker's own mode, 7, and the
        // picker then finishes.
        val editor = opened(picker, PhotoEditBaseActivity::class.java) { picker.click(R.id.tv_select_picture_next) }
        assertEquals(photo, editor.intent.getStringExtra("selected_image"))
        assertEquals(7, editor.intent.getIntExtra("camera_type", 0))
        assertTrue(picker.isFinishing)
    }

    /** Picks the newest picture in the picker of [card] and goes on to the editor. */
    private fun editor(card: Int): PhotoEditBaseActivity {
        val picker = picker(Img.openTools(), card)
        // Position 1 because position 0 is always the camera tile.
        picker.findViewById<RecyclerView>(R.id.rv_select_picture_recycler).clickChild(1, R.id.iv_image)
        return opened(picker, PhotoEditBaseActivity::class.java) { picker.click(R.id.tv_select_picture_next) }
            .also { Img.idle(200) }
    }

    /**
     * Counts the saved files, saves, and requires the success toast, a closed editor and exactly
     * one new file. It then decodes the file whose name sorts last.
     */
    private fun saveAndOpen(editor: Activity): android.graphics.Bitmap {
        val before = Img.saved(Environment.DIRECTORY_PICTURES).size
        editor.click(R.id.camera_tv_save)
        assertEquals("保存成功", Img.toast())
        assertTrue(editor.isFinishing)
        val files = Img.saved(Environment.DIRECTORY_PICTURES)
        assertEquals(before + 1, files.size)
        return Img.decode(files.maxBy { it.name }.path)
    }

    @Test fun doodleTextAndStickerAreSavedIntoThePicture() {
        // This is the only picture, so position 1 in every picker below is this one.
        Img.picture("white", Color.WHITE, 200, 200)

        val doodle = editor(R.id.card_image_paint_clear)
        doodle.findViewById<SeekBar>(R.id.camera_seekbar).progress = 8
        doodle.findViewById<RecyclerView>(R.id.camera_recycler_view3).row(2).performClick() // #FF7C4A
        val paint = doodle.findViewById<DrawPaintView>(R.id.camera_draw_paint_view)
        // A 120 px stroke through the middle of the view; more than 100 pixels of the chosen
        // colour must end up in the saved file.
        paint.drag(paint.width / 2f - 60 to paint.height / 2f, paint.width / 2f + 60 to paint.height / 2f)
        assertTrue(saveAndOpen(doodle).count(Color.parseColor("#FF7C4A")) > 100)

        val text = editor(R.id.card_image_text_merge)
        text.findViewById<RecyclerView>(R.id.camera_recycler_view).row(7).performClick() // #008EC7
        text.findViewById<EditText>(R.id.camera_et_text_content).setText("水印文字ABC")
        text.click(R.id.camera_iv_sure)
        // Text is thin and anti-aliased, so the tolerance is widened to 40 from the default 24 and
        // only 20 matching pixels are needed.
        assertTrue(saveAndOpen(text).count(Color.parseColor("#008EC7"), 40) > 20)
        text.findViewById<View>(R.id.camera_crop_view).drawOnce() // the closing screen still draws, its picture released

        val sticker = editor(R.id.card_text_add)
        sticker.findViewById<RecyclerView>(R.id.camera_recycler_view2).row(0).performClick()
        // resColor samples the centre pixel of the sticker resource as the colour to look for.
        assertTrue(saveAndOpen(sticker).count(Img.resColor(R.mipmap.sticker_1)) > 100)
        sticker.findViewById<View>(R.id.camera_sticker_view).drawOnce()
    }

    @Test fun shotsArePreviewedCroppedWatermarkedAndSaved() {
        val colours = listOf(Color.RED, Color.GREEN, Color.BLUE)
        // Three one-colour pictures, inserted red, green, blue.
        colours.forEachIndexed { i, c -> Img.picture("pick$i", c) }
        val tools = Img.openTools()
        val fromAlbum = opened(tools, WatermarkCameraActivity::class.java) { tools.click(R.id.card_image_protect) }
        val album = opened(fromAlbum, WatermarkAlbumActivity::class.java) { fromAlbum.click(R.id.wm_album_button) }
        // Ticks the state icon of the first three album rows.
        for (i in 0..2) album.findViewById<RecyclerView>(R.id.wm_rv_album).clickChild(i, R.id.iv_album_state)
        album.click(R.id.wm_tv_next_step)
        // The album's result goes back to the camera screen, and that screen is what starts the
        // preview.
        val picked = opened(fromAlbum, WatermarkPreviewActivity::class.java) {
            shadowOf(fromAlbum).receiveResult(album.intent, shadowOf(album).resultCode, shadowOf(album).resultIntent)
        }
        // Page paths are decoded and their first pixels compared with the colours in the order
        // listed.
        assertEquals(colours, pagePaths(picked).map { Img.decode(it).getPixel(0, 0) }) // each pick its own copy

        // clickAgain moves the click clock 3 s, because the same card was clicked moments earlier
        // and would still be inside its throttle window.
        val single = opened(tools, WatermarkCameraActivity::class.java) { tools.clickAgain(R.id.card_image_protect) }
        // In single-shot mode the camera closes itself after one photo and starts the preview.
        val first = opened(single, WatermarkPreviewActivity::class.java) {
            single.click(R.id.wm_take_photo_button)
            waitUntil("single shot") { single.isFinishing }
        }
        assertEquals("1/1", first.findViewById<TextView>(R.id.wm_tv_photo_number).text)
        // Retaking asks for confirmation; confirming starts a fresh camera screen and closes this
        // preview.
        first.click(R.id.wm_tv_agin_shoot)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        val camera = opened(first, WatermarkCameraActivity::class.java) {}
        assertTrue(first.isFinishing)

        // In take-more mode each shutter press goes through clickAgain to clear the throttle, and
        // the loop waits for the counter to reach n before the next shot.
        camera.click(R.id.wm_rb_take_more)
        for (n in 1..3) {
            camera.clickAgain(R.id.wm_take_photo_button)
            waitUntil("shot $n") { camera.findViewById<TextView>(R.id.wm_tv_phone_number).text == "$n" }
        }
        val preview = opened(camera, WatermarkPreviewActivity::class.java) { camera.click(R.id.wm_tv_more_next) }
        val number = preview.findViewById<TextView>(R.id.wm_tv_photo_number)
        assertEquals("1/3", number.text)
        preview.click(R.id.wm_iv_next_photo)
        assertEquals("2/3", number.text)
        // Deleting page 2 of 3 leaves the former third shot as page 2 of 2.
        preview.click(R.id.wm_iv_delete)
        assertEquals("2/2", number.text)
        assertEquals(2, pagePaths(preview).size)

        // Path of page 2 before cropping, kept to compare heights afterwards.
        val shot = pagePaths(preview)[1]
        preview.click(R.id.wm_tv_corp_photo)
        Img.idle(100)
        preview.click(R.id.wm_iv_corp_complate) // the frame keeps the middle 80 % of page 2
        assertTrue(Img.decode(pagePaths(preview)[1]).height < Img.decode(shot).height) // shown at once

        // A copy of the paths before watermarking, so the wait below can tell when every page has
        // a new file.
        val plain = pagePaths(preview).toList()
        preview.click(R.id.wm_tv_wate_matermark)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.tv_content).setText("仅供办理业务使用")
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        waitUntil("watermark") { pagePaths(preview).none { it in plain } }

        preview.click(R.id.wm_ly_complte)
        waitUntil("saved") { preview.isFinishing }
        assertEquals("保存成功", Img.toast())
        // Sorted by name, two files are expected, one per remaining page; each must also be listed
        // in the MediaStore rows.
        val files = Img.saved(Environment.DIRECTORY_PICTURES).sortedBy { it.name }
        assertEquals(2, files.size)
        assertTrue(files.all { it.path in Img.indexed() })
        val cropped = Img.decode(files[1].path)
        // The second file by name must cover fewer pixels than 1080×1920.
        assertTrue(cropped.width * cropped.height < 1080 * 1920)
        files.forEach { assertTrue(Img.decode(it.path).marked() > 1000) } // the grey text over the one-colour shot
    }

    /**
     * Reads the pager adapter's current path list; the cast fails if the pager holds a different
     * adapter.
     */
    private fun pagePaths(preview: WatermarkPreviewActivity) =
        (preview.findViewById<ViewPager2>(R.id.wm_imgs_viewpager).adapter as unnamed.PhotoAdapter).data

    @Test fun twoToSixPicturesAreStitchedAndSaved() {
        // Sizes differ so the stitched result shows which pictures were joined and how.
        Img.picture("red", Color.RED, 100, 50)
        Img.picture("green", Color.GREEN, 200, 100)
        Img.picture("blue", Color.BLUE, 100, 100)
        val tools = Img.openTools()
        val chooser = opened(tools, ChoosePictureActivity::class.java) { tools.click(R.id.card_image_stitch) }
        val grid = chooser.findViewById<RecyclerView>(R.id.camera_choose_picture_recycler_list)
        for (pos in 0..2) grid.clickChild(pos, R.id.camera_item_choose_picture_pic) // blue, green, red
        // Removing the second checked entry, green, leaves blue and red, so the counter reads 2.
        chooser.findViewById<RecyclerView>(R.id.camera_choose_picture_recycler_checked).clickChild(1, R.id.tv_checked_remove)
        assertEquals("2", chooser.findViewById<TextView>(R.id.camera_choose_picture_selected_quantity).text)

        chooser.click(R.id.camera_choose_picture_start_puzzle)
        // The puzzle screen is started only after this delay, so opened is given an empty action.
        Img.idle(1300)
        val puzzle = opened(chooser, PuzzleBaseActivity::class.java) {}
        assertEquals(2, puzzle.intent.getStringArrayListExtra("imageUriList")!!.size)
        puzzle.click(R.id.camera_puzzle_save)
        waitUntil("stitched") { puzzle.isFinishing }
        assertEquals("图片保存成功", Img.toast())
        val long = Img.decode(Img.saved(Environment.DIRECTORY_DCIM).single().path)
        assertEquals(100 to 150, long.width to long.height) // blue 100x100 over red 100x50
        // Each sample sits inside one band: y = 50 within blue at rows 0–99, y = 125 within red at
        // rows 100–149.
        assertTrue(long.getPixel(50, 50).let { Color.blue(it) > 200 && Color.red(it) < 50 })
        assertTrue(long.getPixel(50, 125).let { Color.red(it) > 200 && Color.blue(it) < 50 })
        // Once the puzzle's result is passed back, the chooser closes too.
        shadowOf(chooser).receiveResult(puzzle.intent, Activity.RESULT_OK, shadowOf(puzzle).resultIntent)
        assertTrue(chooser.isFinishing)
    }
}
