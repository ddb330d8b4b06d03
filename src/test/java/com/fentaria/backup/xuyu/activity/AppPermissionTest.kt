/*
 * Robolectric tests that drive MainActivity through two permission paths: missing all-files
 * access, and a camera request first refused and then granted. setUp starts the API stub and calls
 * setAgree(true) before each test. idle() drains the main looper so posted dialogs and activity
 * starts happen before the assertions, and dialogs are read through ShadowDialog's latest dialog.
 */
package com.fentaria.backup.xuyu.activity

import android.Manifest
import android.app.AppOpsManager
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import apistub.ApiServerStub
import com.fentaria.backup.xuyu.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import unnamed.PermissionDeniedDialog
import unnamed.checkPermisssion
import unnamed.setAgree

/** X1, the permission requests every job with files or the camera goes through. */
@RunWith(RobolectricTestRunner::class)
class AppPermissionTest {

    @Before
    fun setUp() {
        ApiServerStub.start()
        setAgree(true)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun allFilesAccessMissingOpensItsSettingsPageInsteadOfTheAction() {
        ShadowEnvironment.addExternalDir("sdcard") // the volume the all-files check looks at
        val app = RuntimeEnvironment.getApplication()
        // MODE_ERRORED for MANAGE_EXTERNAL_STORAGE makes all-files access read as not granted.
        app.getSystemService(AppOpsManager::class.java).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED
        )
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The click on iv_tpbf is expected to end in the tips dialog, not the feature screen.
        main.findViewById<TextView>(R.id.iv_tpbf).performClick()
        idle()
        val tips = ShadowDialog.getLatestDialog()
        assertTrue(tips.isShowing)
        tips.findViewById<TextView>(R.id.tips_confirm).performClick()
        assertFalse(tips.isShowing)
        // Confirming is expected to start the all-files settings page for result with request code
        // 1111.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, started.intent.action)
        assertEquals(1111, started.requestCode)
        // Only the settings page opens: the backup screen is not started.
        assertEquals(started.intent, shadowOf(main).nextStartedActivity)
        // The queue is then empty, so no second activity was started.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun runtimePermissionAnswerRunsTheActionOrExplainsTheRefusal() {
        var ran = 0
        // Each screen answers one request, as the system does.
        fun askAndAnswer(result: Int): MainActivity {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Request code 2 is the camera; the lambda only counts how many times it runs.
            main.checkPermisssion(2, Manifest.permission.CAMERA) { ran++ }
            idle()
            assertTrue(ShadowDialog.getLatestDialog().isShowing) // what the permission is for
            val request = shadowOf(main).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            // Robolectric keeps the permission denied until it is granted on the application
            // shadow, so a granted answer must be recorded there too for later checks.
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
            // The system's answer is delivered by hand, since no real system prompt exists here.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
            idle()
            return main
        }

        val refused = askAndAnswer(PackageManager.PERMISSION_DENIED)
        // A refusal must not run the action; the denied dialog for the camera shows instead.
        assertEquals(0, ran)
        val denied = ShadowDialog.getLatestDialog()
        assertEquals("无法使用相机权限", denied.findViewById<TextView>(R.id.permission_tip_title).text)
        // With no listener set, bt_set is expected to open the app's details page in settings.
        denied.findViewById<TextView>(R.id.bt_set).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(refused).nextStartedActivity.action)
        var settingsOpened = false
        // With a settings listener of its own, type 4's bt_set is expected to call that listener.
        PermissionDeniedDialog(refused, 4).setOnSettingsListener { settingsOpened = true }.show()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.bt_set).performClick()
        assertTrue(settingsOpened)

        val main = askAndAnswer(PackageManager.PERMISSION_GRANTED)
        assertEquals(1, ran)
        // Once granted, the action runs at once without asking.
        main.checkPermisssion(2, Manifest.permission.CAMERA) { ran++ }
        assertEquals(2, ran)
    }
}
