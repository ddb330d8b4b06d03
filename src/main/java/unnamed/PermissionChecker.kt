package unnamed

import android.Manifest
import android.os.Build
import androidx.fragment.app.FragmentActivity

/**
 * Permission lists and checks of the image tools. Request code 1 is storage and 2 is camera; both go
 * through [checkPermisssion], whose dialogs use the same numbers as their type.
 */
object PermissionChecker {

    /** Reading the gallery: READ_MEDIA_IMAGES from Android 13, the external-storage pair before. */
    fun storagePermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        else permissionExternal

    fun cameraPermissions(): Array<String> = arrayOf(Manifest.permission.CAMERA)

    /** Runs [block] at once when every permission is held, otherwise after the user grants them. */
    fun checkPermissions(activity: FragmentActivity, permissions: Array<String>, requestCode: Int, block: () -> Unit) =
        activity.checkPermisssion(requestCode, *permissions) { block() }

    fun hasPermissions(vararg permissions: String): Boolean = isGranted(*permissions)

    fun hasStoragePermission(): Boolean = hasPermissions(*storagePermissions())
}
