/*
 * Reports whether the current default network travels over Wi-Fi, cellular or Ethernet, using the
 * application context held by MyApplication.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.fentaria.backup.xuyu.app.MyApplication

object NetworkUtils {
    /**
     * True when there is an active network over Wi-Fi, cellular or Ethernet.
     */
    fun isInternetAvailable(): Boolean {
        val cm = MyApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null capabilities, and so false.
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
