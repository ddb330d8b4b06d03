/*
 * Binds a CameraX preview and an ImageCapture use case to this activity's lifecycle, then saves
 * one JPEG per shutter press into the public DCIM/Camera folder. initView creates the capture
 * executor and starts the asynchronous camera binding. takePhoto does nothing until that binding
 * has set imageCapture. The save callback runs on the background executor and moves to the main
 * thread to register the file, set the result and finish.
 */
package com.fentaria.backup.xuyu.feature.imagetools.picker

import android.content.ContentValues
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.TextView

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.feature.imagetools.kit.ImageToolsBaseActivity
import com.gyf.immersionbar.ImmersionBar

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import unnamed.ThrottledClicks
import unnamed.ToastUtils

/**
 * Takes one photo with the back camera into DCIM/Camera and returns its path as "imageUri" with
 * RESULT_OK (the picker then shows it in its grid). Back returns RESULT_CANCELED.
 */
class TakePictureActivity : ImageToolsBaseActivity() {

    private var imageCapture: ImageCapture? = null
    private lateinit var cameraExecutor: ExecutorService

    override fun getLayoutId() = R.layout.activity_take_picture

    override fun initView(savedInstanceState: Bundle?) {
        ImmersionBar.with(this).statusBarDarkFont(false).init()
        // Created before startCamera and the shutter listener, because takePhoto passes it to
        // takePicture for the capture callbacks.
        cameraExecutor = Executors.newSingleThreadExecutor()
        findViewById<TextView>(R.id.take_picture_back).setOnClickListener { finish() }
        // The shutter goes through ThrottledClicks to takePhoto. Taps that come before the camera
        // is bound are ignored by takePhoto's null check.
        ThrottledClicks.setOnClickThrottledLong(findViewById<TextView>(R.id.take_picture_shutter),
            object : ThrottledClicks.ClickListener {
                override fun onClick() {
                    takePhoto()
                }
            })
        startCamera()
    }

    override fun initData() {}

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The provider arrives asynchronously; the listener runs on the main executor, where
        // binding to the lifecycle and reaching views is done.
        future.addListener({
            val provider = future.get()
            val preview = Preview.Builder().build()
            val capture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build()
            // Clearing any earlier binding leaves preview and capture as the only use cases bound
            // to the back camera.
            provider.unbindAll()
            provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
            preview.setSurfaceProvider(findViewById<PreviewView>(R.id.take_picture_preview).surfaceProvider)
            // Assigned last, so takePhoto sees null until both use cases are bound.
            imageCapture = capture
        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePhoto() {
        val capture = imageCapture ?: return
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        if (!dir.exists()) dir.mkdirs()
        // Named from the millisecond clock, so successive photos get distinct names.
        val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
        val options = ImageCapture.OutputFileOptions.Builder(file).build()
        capture.takePicture(options, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                // The callback arrives on cameraExecutor; registering the file, setting the result
                // and finishing all happen on the main thread.
                runOnUiThread {
                    addToGallery(file)
                    // The extra holds the absolute file path, not a content URI, even though the
                    // key is "imageUri".
                    setResult(RESULT_OK, Intent().putExtra("imageUri", file.absolutePath))
                    finish()
                }
            }

            override fun onError(exception: ImageCaptureException) {
                // On error the activity stays open, so the user can press the shutter again.
                runOnUiThread { ToastUtils.showShort("拍照失败，请重试") }
            }
        })
    }

    /** From Android Q the picker no longer registers the photo itself, so it is added to MediaStore here. */
    private fun addToGallery(file: File) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DATA, file.absolutePath)
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // A failed insert is only logged, so the photo still goes back to the caller.
        try {
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown stops the executor from accepting new capture work once the screen is gone.
        cameraExecutor.shutdown()
    }
}
