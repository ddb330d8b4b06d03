/*
 * Wraps PermissionChecker.checkPermissions for a FragmentActivity, passing storage or camera
 * permission lists with their own request codes and a callback.
 */
package unnamed

import androidx.fragment.app.FragmentActivity

/**
 * Storage is checked first; the camera check starts only from its callback, then the caller's.
 */
public fun FragmentActivity.toolsCheckCameraAndStoragePermission(then: () -> Unit) =
    toolsCheckPermission {
        toolsCheckCameraPermission {
            then()
        }
    }

public fun FragmentActivity.toolsCheckCameraPermission(then: () -> Unit) {
    PermissionChecker.cameraPermissions().let { permissions ->
        PermissionChecker.checkPermissions(this, permissions, 2) {
            then()
        }
    }
}

public fun FragmentActivity.toolsCheckPermission(then: () -> Unit) {
    PermissionChecker.storagePermissions().let { permissions ->
        PermissionChecker.checkPermissions(this, permissions, 1) {
            then()
        }
    }
}

public fun toolsRun(block: () -> Unit) = block()
