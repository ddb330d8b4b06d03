package unnamed

import com.tencent.mmkv.MMKV

/**
 * The app's key-value store: MMKV's default instance (initialised in MyApplication). The top-level
 * setMmkv/getMmkvString/getMmkvBoolean below use this same store.
 */
object MmkvStore {

    fun setMmkv(key: String, value: String) {
        MMKV.defaultMMKV().encode(key, value)
    }

    fun setMmkv(key: String, value: Boolean) {
        MMKV.defaultMMKV().encode(key, value)
    }

    // An absent key reads as "".
    fun getMmkvString(key: String): String {
        return MMKV.defaultMMKV().decodeString(key, "") ?: ""
    }

    // An absent key reads as false.
    fun getMmkvBoolean(key: String): Boolean {
        return MMKV.defaultMMKV().decodeBool(key, false)
    }
}

fun setMmkv(key: String, value: String) = MmkvStore.setMmkv(key, value)

fun setMmkv(key: String, value: Boolean) = MmkvStore.setMmkv(key, value)

fun getMmkvString(key: String): String = MmkvStore.getMmkvString(key)

fun getMmkvBoolean(key: String): Boolean = MmkvStore.getMmkvBoolean(key)
