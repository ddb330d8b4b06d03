/*
 * Builds device identifiers for an Android app: the manufacturer, a whitespace-free model name,
 * the Android ID, a MAC address and a UDID. The MAC lookup tries three sources in order: the wlan0
 * interface, then the interface holding the first non-loopback IPv4 address, then WifiManager.
 * Each of these helpers returns "02:00:00:00:00:00" when it finds nothing or fails, and isValidMac
 * is what rejects that value. The persistent UDID lives in cachedUdid and, through getMmkvString
 * and setMmkv, under UDID_KEY. Once either holds a value, that value is returned and the prefix
 * argument is no longer applied.
 */
package unnamed

import android.Manifest.permission.ACCESS_WIFI_STATE
import android.Manifest.permission.CHANGE_WIFI_STATE
import android.Manifest.permission.INTERNET
import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.annotation.RequiresPermission
import com.fentaria.backup.xuyu.app.MyApplication
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.UUID

/**
 * Android 设备标识符
 */
object DeviceId {

    /**
     * Storage key for the persistent UDID; getUdidWithPrefix reads it and createAndStoreUdid
     * writes it.
     */
    const val UDID_KEY = "KEY_UDID"

    /**
     * In-memory copy of the persistent UDID. It is volatile so that the unlocked first check in
     * getUdidWithPrefix sees a value written inside the lock by another thread.
     */
    @JvmField
    @Volatile
    var cachedUdid: String? = null

    fun getManufacturer(): String {
        return Build.MANUFACTURER
    }

    @RequiresPermission(allOf = [ACCESS_WIFI_STATE, INTERNET, CHANGE_WIFI_STATE])
    fun getMacAddressSafe(): String {
        val mac = getMacAddress(null)
        if (mac.isNotEmpty()) {
            return mac
        }
        return ""
    }

    fun getDeviceModel(): String {
        // Trims the model name and then removes every whitespace run, so "Pixel 7 Pro" becomes
        // "Pixel7Pro"; a null MODEL gives "".
        return Build.MODEL?.trim()?.replace("\\s*".toRegex(), "") ?: ""
    }

    /**
     * 获取设备的 AndroidID。
     *
     * @return 返回设备的 AndroidID。
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId(): String {
        // Both a null result and the fixed value below become "", which generateUdid treats as
        // having no Android ID.
        var androidId = Settings.Secure.getString(
            MyApplication.CONTEXT.getContentResolver(), Settings.Secure.ANDROID_ID
        )
        // 该固定值视为无效的 AndroidID
        if ("9774d56d682e549c" == androidId || androidId == null) {
            androidId = ""
        }
        return androidId
    }

    /**
     * Returns the first candidate that passes isValidMac, or "" when none does; passing excepts
     * replaces the default rejection rule rather than adding to it.
     */
    @RequiresPermission(allOf = [ACCESS_WIFI_STATE, INTERNET])
    fun getMacAddress(vararg excepts: String?): String {
        // 方法1：直接读取 wlan0 的 MAC 地址（硬件 MAC）
        val wlan0Mac = getWlan0Mac()
        if (isValidMac(wlan0Mac, *excepts)) return wlan0Mac

        // 方法2：通过本机 IPv4 地址所在的网络接口获取
        val interfaceMac = getMacFromInetAddress()
        if (isValidMac(interfaceMac, *excepts)) return interfaceMac

        // 方法3：通过 WifiManager 获取
        val wifiMac = getMacFromWifiManager()
        if (isValidMac(wifiMac, *excepts)) return wifiMac

        return ""
    }

    /**
     * 从 WifiManager 获取 MAC 地址
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    private fun getMacFromWifiManager(): String {
        return try {
            // If the service is not a WifiManager the cast gives null, and a null manager or null
            // connection info falls back to the placeholder.
            val wifiManager = MyApplication.CONTEXT.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val wifiInfo = wifiManager?.connectionInfo
            wifiInfo?.macAddress ?: "02:00:00:00:00:00"
        } catch (e: Exception) {
            e.printStackTrace()
            "02:00:00:00:00:00"
        }
    }

    /**
     * 通过本机 IPv4 地址所在的网络接口获取 MAC 地址
     */
    private fun getMacFromInetAddress(): String {
        return try {
            val resultInetAddress = getLocalInetAddress() ?: return "02:00:00:00:00:00"
            val network = NetworkInterface.getByInetAddress(resultInetAddress)
            // Each byte is printed as two lowercase hex digits, with negative bytes shown as their
            // unsigned value, so bytes 0x3C and -1 give "3c:ff"; an empty or missing hardware
            // address falls back to the placeholder.
            network?.hardwareAddress?.takeIf { it.isNotEmpty() }?.let { mac ->
                mac.joinToString(":") { "%02x".format(it) }
            } ?: "02:00:00:00:00:00"
        } catch (e: Exception) {
            e.printStackTrace()
            "02:00:00:00:00:00"
        }
    }

    /**
     * 直接获取 `wlan0` 的硬件 MAC 地址
     */
    private fun getWlan0Mac(): String {
        return try {
            val networkInterfaceList = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaceList.hasMoreElements()) {
                val networkInterface = networkInterfaceList.nextElement()
                // The name match ignores case, and a wlan0 without a hardware address lets the
                // scan go on through the remaining interfaces.
                if (networkInterface != null && networkInterface.name.equals("wlan0", ignoreCase = true)) {
                    val mac = networkInterface.hardwareAddress
                    if (mac != null && mac.isNotEmpty()) {
                        return mac.joinToString(":") { "%02x".format(it) }
                    }
                }
            }
            "02:00:00:00:00:00" // 默认值
        } catch (e: Exception) {
            e.printStackTrace()
            "02:00:00:00:00:00" // 默认值
        }
    }

    /**
     * Returns the first address on an interface that is up, is not loopback and has no colon in
     * its text form, which leaves only IPv4 addresses; returns null when there is none or
     * enumeration throws SocketException.
     */
    private fun getLocalInetAddress(): InetAddress? {
        try {
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                if (!intf.isUp) continue

                val enumIpAddr = intf.inetAddresses
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    if (!inetAddress.isLoopbackAddress && !inetAddress.getHostAddress().contains(":")) {
                        return inetAddress
                    }
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Check whether the mac address is valid.
     *
     * @param mac     The mac address.
     * @param exceptMacs The invalid mac addresses.
     * @return `true`: yes<br></br>`false`: no
     */
    private fun isValidMac(mac: String, vararg exceptMacs: String?): Boolean {
        // With no exceptions passed, only the placeholder is rejected; with any passed, only the
        // listed values are rejected, so the placeholder then counts as valid.
        return if (exceptMacs.isNotEmpty()) (!exceptMacs.contains(mac))
        else mac != "02:00:00:00:00:00"
    }

    ///////////////////////////////////////////////////////////////////////////
    // 获取udid
    ///////////////////////////////////////////////////////////////////////////

    val udid: String
        /**
         * 获取设备的 UDID（持久化存储）
         *
         * @return 返回当前设备的 UDID 字符串
         */
        @SuppressLint("MissingPermission", "HardwareIds")
        get() = getUdidWithPrefix("", true)

    /**
     * The unlocked read skips the lock once cachedUdid is set. The second read inside the lock
     * stops two threads from each generating and storing a different random id.
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getUdidWithPrefix(prefix: String, isPersistent: Boolean): String {
        // A non-persistent id is only built: the cached and stored UDID stay as they are.
        if (!isPersistent) {
            return generateUdid(prefix, false)
        }

        cachedUdid?.let { return it }
        synchronized(this) {
            cachedUdid?.let { return it }
            // An id stored by an earlier run takes precedence over building a new one, so a UDID
            // that fell back to a random UUID stays the same later.
            val savedUdid = getMmkvString(UDID_KEY)
            if (isNotEmptyOrNull(savedUdid)) {
                cachedUdid = savedUdid
                return cachedUdid!!
            }
            return generateUdid(prefix)
        }
    }

    /**
     * The character after the prefix records the source: "2" means the id was derived from the
     * Android ID and "9" means a random UUID; an exception from getAndroidId leads to the random
     * branch.
     */
    private fun generateUdid(prefix: String, isPersistent: Boolean = true): String {
        // 尝试使用 ANDROID_ID
        try {
            @SuppressLint("HardwareIds")
            val androidId = getAndroidId()
            if (!TextUtils.isEmpty(androidId)) {
                return createAndStoreUdid(prefix + "2", androidId, isPersistent)
            }
        } catch (e: Exception) {
        }

        // 默认使用 随机UUID
        return createAndStoreUdid(prefix + "9", "", isPersistent)
    }

    private fun buildUdid(prefix: String, data: String): String {
        var uuid: UUID = if (data.isEmpty()) {
            UUID.randomUUID()
        } else {
            // A name-based UUID of the UTF-8 Android ID is deterministic, so the same Android ID
            // always yields the same UDID.
            UUID.nameUUIDFromBytes(data.toByteArray(Charsets.UTF_8))
        }
        // Removing the four hyphens leaves 32 hex digits, so with an empty prefix plus "2" the
        // result is 33 characters long.
        return prefix + uuid.toString().replace("-", "")
    }

    private fun createAndStoreUdid(prefix: String, data: String, isPersistent: Boolean): String {
        // Non-persistent ids are rebuilt on every call, so a random one differs each time.
        if (!isPersistent) return buildUdid(prefix, data)
        cachedUdid = buildUdid(prefix, data)
        setMmkv(UDID_KEY, cachedUdid!!)
        return cachedUdid!!
    }
}
