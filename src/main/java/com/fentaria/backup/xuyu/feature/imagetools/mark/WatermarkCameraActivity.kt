/*
 * Runs a custom CameraX screen that binds a preview, a still capture and a frame analysis use case
 * to the back camera, and saves each shot as a JPEG in the cache photo directory while collecting
 * its path in capturedPaths. With the single toggle selected, the first saved shot opens
 * WatermarkPreviewActivity. Otherwise shots pile up until 20 or the next button, then goEdit hands
 * them on and this activity finishes. The camera starts from onResume when camera permission is
 * already held, or on a tap through requireCamera. onPause unbinds it and clears imageCapture, so
 * the next onResume binds it again.
 */
package com.fentaria.backup.xuyu.feature.imagetools.mark

import android.annotation.SuppressLint
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.imagetools.kit.ImageToolsBaseActivity
import com.fentaria.backup.xuyu.feature.imagetools.mark.model.WatermarkPhoto
import com.gyf.immersionbar.ImmersionBar

import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.properties.Delegates

import unnamed.ConfirmDialog
import unnamed.ImageSaver
import unnamed.PermissionChecker
import unnamed.ThrottledClicks
import unnamed.TimeFormatter
import unnamed.ToastUtils

/**
 * 添加水印 - 自定义相机页, 布局 activity_watermark_camera.
 *
 * 单张模式拍一张后直接进入预览页; 多张模式最多拍 20 张,
 * 点击下一步或达到上限后进入预览页。
 * 左上角返回(有照片时弹确认)仅作用于相机页本身。
 */
class WatermarkCameraActivity : ImageToolsBaseActivity() {

    /**
     * Null means no camera is bound, and several paths test this. onResume and requireCamera call
     * startCamera when it is null, and takePhoto does nothing while it is null.
     */
    private var imageCapture: ImageCapture? = null
    private var preview: Preview? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Set before the storage permission check. If the grant callback has not cleared it by the
     * next onResume and storage permission is held by then, onResume opens the album instead.
     */
    private var pendingAlbumReturn = false

    // 返回确认弹窗(仅有照片时弹)
    private var exitDialog: ConfirmDialog? = null

    // 相机是否因 onPause 而解绑
    private var isPaused = false

    // 多张拍摄临时数据
    private var capturedPaths = mutableListOf<String>()
    // 多次拍摄最多 20 张
    private val maxPhotos = 20

    // 屏幕旋转监听
    private var displayId: Int = -1
    /**
     * Lazy, so the system service is looked up on first use in initCamera, and onDestroy uses the
     * same instance to unregister.
     */
    private val displayManager by lazy { getSystemService(DISPLAY_SERVICE) as DisplayManager }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        override fun onDisplayChanged(displayId: Int) {
            // Runs for any display change. If the preview view or its display is missing, the
            // elvis return leaves the method without touching the rotation.
            imageCapture?.targetRotation =
                findViewById<PreviewView>(R.id.wm_camera_view)?.display?.rotation ?: return
        }
    }

    /**
     * Created on first access in onStart, enabled there and disabled in onDestroy. It shares
     * targetRotation with the display listener, and whichever fires last wins.
     */
    private val orientationListener by lazy {
        object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                // Readings near flat, where the device reports no orientation, keep the previous
                // rotation.
                if (orientation == ORIENTATION_UNKNOWN) return
                // The device angle grows clockwise while Surface rotations count the other way, so
                // the ranges map inversely. For example, 100° falls in 45..134 and gives
                // ROTATION_270, 200° gives ROTATION_180, and 10° or 330° give ROTATION_0.
                val rotation = when (orientation) {
                    in 45..134 -> Surface.ROTATION_270
                    in 135..224 -> Surface.ROTATION_180
                    in 225..314 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                // Sets only the capture rotation, so saved JPEGs follow how the phone is held. The
                // preview keeps the rotation it was built with.
                imageCapture?.targetRotation = rotation
            }
        }
    }

    // 闪光灯模式, 变化时刷新按钮图标
    private var flashMode by Delegates.observable(ImageCapture.FLASH_MODE_OFF) { _, _, newValue ->
        findViewById<ImageView>(R.id.wm_iv_cameta_light)?.setImageResource(
            if (newValue == ImageCapture.FLASH_MODE_ON) R.mipmap.ic_camera_light
            else R.mipmap.ic_camera_light_close
        )
    }

    /**
     * The base class inflates this layout. All the findViewById calls below depend on its ids.
     */
    override fun getLayoutId() = R.layout.activity_watermark_camera

    override fun initView(savedInstanceState: Bundle?) {
        ImmersionBar.setTitleBar(this, findViewById<RelativeLayout>(R.id.wm_rl_top))
        ImmersionBar.with(this).statusBarDarkFont(false).init()

        // Creates the executor and registers the display listener but does not bind the camera.
        // Binding waits for onResume or a tap.
        initCamera()
        // Shows both mode toggles with the single toggle selected, so single mode is the default.
        showMultiModeUi()

        findViewById<ImageView>(R.id.wm_iv_back).setOnClickListener { confirmExit() }
        // The first tap without a bound camera only starts it, because requireCamera calls
        // startCamera without passing the action on. The toggle runs on a later tap once
        // imageCapture exists.
        findViewById<ImageView>(R.id.wm_iv_cameta_light).setOnClickListener { requireCamera { toggleFlash() } }
        findViewById<TextView>(R.id.wm_rb_take_single).setOnClickListener { setSingleMode() }
        findViewById<TextView>(R.id.wm_rb_take_more).setOnClickListener { setMoreMode() }

        ThrottledClicks.setOnClickThrottledLong(
            findViewById<TextView>(R.id.wm_album_button),
            object : ThrottledClicks.ClickListener {
                override fun onClick() {
                    pendingAlbumReturn = true
                    // The request codes 1 here and 2 in requireCamera are handed to
                    // PermissionChecker. The lambda is the grant callback.
                    PermissionChecker.checkPermissions(
                        this@WatermarkCameraActivity, PermissionChecker.storagePermissions(), 1
                    ) {
                        pendingAlbumReturn = false
                        startActivityForResult(
                            Intent(this@WatermarkCameraActivity, WatermarkAlbumActivity::class.java),
                            CODE_WATERMARK_ALBUM
                        )
                    }
                }
            }
        )

        ThrottledClicks.setOnClickThrottledLong(
            findViewById<TextView>(R.id.wm_tv_more_next),
            object : ThrottledClicks.ClickListener {
                override fun onClick() {
                    goEdit()
                }
            }
        )

        ThrottledClicks.setOnClickThrottledLong(
            findViewById<ImageView>(R.id.wm_take_photo_button),
            object : ThrottledClicks.ClickListener {
                override fun onClick() {
                    // The mode is read from the toggle's selected state, not from a field.
                    // setCaptureModeUi keeps the two toggles mutually exclusive.
                    val multi = findViewById<TextView>(R.id.wm_rb_take_more).isSelected
                    // In multi mode, once 20 shots are stored, further taps only show the toast.
                    // Single mode skips the check because its first saved shot leaves the screen.
                    if (multi && capturedPaths.size >= maxPhotos) {
                        ToastUtils.showShort("最多拍摄${maxPhotos}张")
                        return
                    }
                    requireCamera { takePhoto() }
                }
            }
        )
    }

    override fun initData() {
        // 相机由 onResume 或 requireCamera 按权限启动
    }

    /** 无照片直接退出; 有照片弹确认 */
    private fun confirmExit() {
        if (capturedPaths.isEmpty()) { finish(); return }
        // One dialog is kept and reused. The text and the confirm action are set again before each
        // show.
        if (exitDialog == null) {
            exitDialog = ConfirmDialog(this, "提示", "返回将放弃已拍摄页面，确认返回吗？")
        }
        exitDialog!!.setContent("提示", "返回将放弃已拍摄页面，确认返回吗？")
        exitDialog!!.setOnConfirmListener { finish() }
        exitDialog!!.show()
    }

    private fun initCamera() {
        // Single background thread shared by the analyzer and the takePicture callbacks. It is
        // shut down in onDestroy.
        cameraExecutor = Executors.newSingleThreadExecutor()
        displayManager.registerDisplayListener(displayListener, null)
        // 闪光灯状态由委托同步(赋值即刷新图标)
        flashMode = ImageCapture.FLASH_MODE_OFF

        // The preview view has no display until it is attached, so the id is read in a posted
        // task.
        findViewById<PreviewView>(R.id.wm_camera_view).post {
            updateDisplayId()
        }
    }

    private fun toggleFlash() {
        flashMode = if (flashMode == ImageCapture.FLASH_MODE_OFF)
            ImageCapture.FLASH_MODE_ON
        else ImageCapture.FLASH_MODE_OFF
        // Updates the live use case so the next capture uses the new mode. startCamera reads
        // flashMode too, so the choice survives a rebind after pause.
        imageCapture?.flashMode = flashMode
    }

    private fun updateDisplayId() {
        findViewById<PreviewView>(R.id.wm_camera_view).display?.let {
            displayId = it.displayId
        }
    }

    // 申请相机权限; 相机未启动则启动相机, 否则执行后续操作
    private fun requireCamera(then: (() -> Unit)? = null) {
        PermissionChecker.checkPermissions(
            this, PermissionChecker.cameraPermissions(), 2
        ) {
            // If the camera is not bound yet, the action is dropped and only the camera is
            // started.
            if (imageCapture == null) startCamera() else then?.invoke()
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun startCamera(then: (() -> Unit)? = null) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so the view lookups, toasts and field writes
        // below happen on the UI thread.
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
            } catch (e: InterruptedException) {
                Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show()
                return@addListener
            } catch (e: ExecutionException) {
                Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show()
                return@addListener
            }

            // Falls back to ROTATION_0 when the view is not attached yet.
            val rotation = findViewById<PreviewView>(R.id.wm_camera_view).display?.rotation
                ?: Surface.ROTATION_0
            val provider = cameraProvider!!

            // All three use cases ask for 1080×1920, a portrait size. CameraX may pick the closest
            // size the device supports.
            preview = Preview.Builder()
                .setTargetRotation(rotation)
                .setTargetResolution(Size(1080, 1920))
                .build()

            imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setFlashMode(flashMode)
                .setTargetRotation(rotation)
                .setTargetResolution(Size(1080, 1920))
                .build()

            val imageAnalysis = ImageAnalysis.Builder()
                .setTargetResolution(Size(1080, 1920))
                .setTargetRotation(rotation)
                .build()
            // Each frame is closed at once. CameraX stops delivering frames to an analyzer until
            // the previous ImageProxy is closed.
            imageAnalysis.setAnalyzer(cameraExecutor) { image -> closeImageProxy(image) }

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            try {
                // Clears earlier bindings so rebinding after onPause does not conflict with use
                // cases already bound to this lifecycle.
                provider.unbindAll()
                provider.bindToLifecycle(this, cameraSelector, preview, imageCapture, imageAnalysis)
                // The surface provider is attached after binding, so frames go to the on-screen
                // PreviewView.
                preview?.setSurfaceProvider(findViewById<PreviewView>(R.id.wm_camera_view).surfaceProvider)
                then?.invoke()
            } catch (e: Exception) {
                e.printStackTrace()
                // Nothing is bound, so the next tap starts the camera again.
                imageCapture = null
            }
        }, ContextCompat.getMainExecutor(this))
    }

    // 切换单张/多张拍摄模式
    private fun setSingleMode() {
        setCaptureModeUi(true)
        ToastUtils.showShort("启用单张拍摄")
    }

    private fun setMoreMode() {
        setCaptureModeUi(false)
        ToastUtils.showShort("启用多张拍摄")
    }

    /**
     * true selects the single toggle and false selects the multi toggle. The selected one gets
     * dark text on a white shape and the other gets white text on a transparent background.
     */
    private fun setCaptureModeUi(single: Boolean) {
        if (single) {
            findViewById<TextView>(R.id.wm_rb_take_single).isSelected = true
            findViewById<TextView>(R.id.wm_rb_take_more).isSelected = false
            findViewById<TextView>(R.id.wm_rb_take_single).setTextColor(resources.getColor(R.color.color_333333))
            findViewById<TextView>(R.id.wm_rb_take_single).setBackgroundResource(R.drawable.shape_fff_15)
            findViewById<TextView>(R.id.wm_rb_take_more).setTextColor(resources.getColor(R.color.color_white))
            findViewById<TextView>(R.id.wm_rb_take_more).setBackgroundResource(R.color.transparent)
        } else {
            findViewById<TextView>(R.id.wm_rb_take_more).isSelected = true
            findViewById<TextView>(R.id.wm_rb_take_single).isSelected = false
            findViewById<TextView>(R.id.wm_rb_take_more).setTextColor(resources.getColor(R.color.color_333333))
            findViewById<TextView>(R.id.wm_rb_take_more).setBackgroundResource(R.drawable.shape_fff_15)
            findViewById<TextView>(R.id.wm_rb_take_single).setTextColor(resources.getColor(R.color.color_white))
            findViewById<TextView>(R.id.wm_rb_take_single).setBackgroundResource(R.color.transparent)
        }
    }

    private fun closeImageProxy(image: ImageProxy) {
        image.close()
    }

    /** 用已拍照片构造模型并跳转预览页 */
    private fun goEdit() {
        if (capturedPaths.isEmpty()) {
            ToastUtils.showShort("请先拍摄照片")
            return
        }
        val currentTime = System.currentTimeMillis()
        // ArrayList(capturedPaths) makes a separate list for the model. The title is the fixed
        // prefix plus the formatted capture time, and the same millisecond value is stored
        // alongside.
        val model = WatermarkPhoto(
            ArrayList(capturedPaths),
            "添加水印" + TimeFormatter.format(currentTime),
            currentTime
        )
        startActivity(
            Intent(this, WatermarkPreviewActivity::class.java)
                .putExtra("watermark_photos", model)
        )
        // Finishes so returning from the preview does not land back on the camera.
        finish()
    }

    private fun takePhoto() {
        val imageCapture = imageCapture ?: return
        val photoDir = ImageSaver.getCachePhotoDir(this)
        if (!photoDir.exists()) photoDir.mkdirs()
        // Named by the current millisecond. Two captures in the same millisecond would share a
        // file.
        val photoFile = File(photoDir, "${System.currentTimeMillis()}.jpg")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
        // Callbacks arrive on cameraExecutor, so list changes and view updates are posted to the
        // UI thread. That keeps capturedPaths touched only there.
        imageCapture.takePicture(outputOptions, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onError(exc: ImageCaptureException) {
                runOnUiThread { ToastUtils.showShort("拍照失败，请重试") }
            }
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                runOnUiThread {
                    capturedPaths.add(photoFile.absolutePath)
                    // For example, in multi mode the 20th saved shot makes the size 20 and goes
                    // straight to preview. In single mode the first shot does.
                    if (capturedPaths.size >= maxPhotos || findViewById<TextView>(R.id.wm_rb_take_single).isSelected) {
                        // 单张模式或达上限: 直接进入预览页
                        goEdit()
                    } else {
                        updateMoreCountUi()
                    }
                }
            }
        })
    }

    /**
     * Shows the count and a thumbnail of the latest shot. It also hides both mode toggles, so the
     * mode cannot change once a multi-mode batch has started.
     */
    private fun updateMoreCountUi() {
        findViewById<TextView>(R.id.wm_tv_phone_number).text = capturedPaths.size.toString()
        if (capturedPaths.isNotEmpty()) {
            Glide.with(this).load(capturedPaths.last()).into(findViewById<ImageView>(R.id.wm_iv_top_phone))
        }
        findViewById<FrameLayout>(R.id.wm_fy_more).visibility = View.VISIBLE
        findViewById<TextView>(R.id.wm_tv_take_more_tip).visibility = View.VISIBLE
        findViewById<TextView>(R.id.wm_rb_take_single).visibility = View.GONE
        findViewById<TextView>(R.id.wm_rb_take_more).visibility = View.GONE
    }

    private fun showMultiModeUi() {
        setCaptureModeUi(true)
        findViewById<TextView>(R.id.wm_rb_take_single).visibility = View.VISIBLE
        findViewById<TextView>(R.id.wm_rb_take_more).visibility = View.VISIBLE
        findViewById<TextView>(R.id.wm_tv_take_more_tip).visibility = View.GONE
        findViewById<LinearLayout>(R.id.wm_rg_single_more).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.wm_fy_more).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.wm_album_button).visibility = View.VISIBLE
    }

    private fun resetPhotos() {
        // Replaces the list rather than clearing it, then restores the default toggle UI.
        capturedPaths = mutableListOf()
        showMultiModeUi()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the album request is handled, and only with the album's own done code 701. Any
        // other result leaves the user on the camera.
        if (requestCode != CODE_WATERMARK_ALBUM) return
        if (resultCode != CODE_ALBUM_DONE_FOR_WATERMARK) return
        // 相册选择完成后带回的照片模型
        val model = data?.getParcelableExtra<WatermarkPhoto>("watermark_photos") ?: return
        startActivity(
            Intent(this, WatermarkPreviewActivity::class.java)
                .putExtra("watermark_photos", model)
        )
        finish()
    }

    override fun onResume() {
        super.onResume()
        // 已有相机权限且相机未启动时启动相机
        if (PermissionChecker.hasPermissions(*PermissionChecker.cameraPermissions())) {
            // Starts the camera after the first resume, and rebinds after each pause because
            // onPause cleared imageCapture.
            if (imageCapture == null) startCamera()
        }
        // 待打开相册且已获相册权限时进入相册
        if (pendingAlbumReturn && PermissionChecker.hasStoragePermission()) {
            pendingAlbumReturn = false
            startActivityForResult(
                Intent(this, WatermarkAlbumActivity::class.java),
                CODE_WATERMARK_ALBUM
            )
        }
        if (isPaused) { isPaused = false }
    }

    override fun onPause() {
        super.onPause()
        val cp = cameraProvider
        if (cp != null) {
            // Only unbinds when a provider was obtained. The fields below are cleared in any case,
            // so onResume sees the camera as not started.
            isPaused = true
            cp.unbindAll()
        }
        imageCapture = null
        preview = null
    }

    override fun onStart() {
        super.onStart()
        orientationListener.enable()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the shared executor. A capture callback still pending at this point may not be
        // delivered.
        cameraExecutor.shutdown()
        displayManager.unregisterDisplayListener(displayListener)
        orientationListener.disable()
    }

    // 物理返回键 = 顶部返回(统一走 confirmExit, 有照片才确认)
    override fun onBackPressed() {
        confirmExit()
    }

    companion object {
        /**
         * Request code for the album screen, checked in onActivityResult.
         */
        private const val CODE_WATERMARK_ALBUM = 700
        /**
         * Result code the album screen must return for its photos to be forwarded to the preview.
         */
        private const val CODE_ALBUM_DONE_FOR_WATERMARK = 701
    }
}
