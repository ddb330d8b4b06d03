package unnamed

import android.content.Context
import androidx.multidex.MultiDex

/**
 * Installs the app's secondary dex files on devices without native multidex (androidx MultiDex).
 */
object AppInstaller {

    fun install(base: Context?) {
        MultiDex.install(base)
    }
}
