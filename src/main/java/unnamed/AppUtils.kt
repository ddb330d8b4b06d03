/*
 * Top-level Android helpers, plus an AppUtils object that forwards to them. Permission handling
 * goes through checkPermisssion: on Android R and later, request code 5 leads to the
 * all-files-access settings screen. Other codes check the given permissions with isGranted and,
 * when any are missing, request them through RxPermissions between two dialogs before running the
 * caller's block. Toasts go through runOnUiThread so they can be called from any thread. isAgree
 * and setAgree share one persisted flag through MmkvStore.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.jakewharton.rxbinding2.view.RxView
import com.fentaria.backup.xuyu.app.MyApplication
import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.analytics.AnalyticsConfig

import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

const val AGREEMENT_USER: String = "user_agreement"

val permissionExternal: Array<String> = arrayOf(
    "android.permission.WRITE_EXTERNAL_STORAGE",
    "android.permission.READ_EXTERNAL_STORAGE"
)
const val AGREEMENT_PRIVACY: String = "privacy_agreement"
const val AGREEMENT_SDK_LIST: String = "sdk_list_agreement"
const val AGREEMENT_DETAILED_LIST: String = "detailed_list_agreement"

const val AGREE_URL: String = "url"
const val AGREE_TITLE: String = "title"
const val AGREE_TYPE: String = "type"

const val IS_AGREE: String = "app_is_agree"
const val BEIAN_URL: String = "https://beian.miit.gov.cn/#/Integrated/recordQuery"
/**
 * Request code for the all-files-access settings screen that checkPermisssion opens; the outcome
 * returns to the activity's onActivityResult under this value.
 */
val manageExternalStorageRequestCode: Int = 1111

fun FragmentActivity.checkPermisssion(
    requestCode: Int = 1,
    vararg permissions: String,
    block: (() -> Unit)? = null
) {
    // On Android R and later, request code 5 ignores the permissions argument and checks all-files
    // access instead. The block runs only if access is already held; nothing here invokes it after
    // the settings screen opens.
    if (requestCode == 5 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            PermissionTipsDialog(this, requestCode).apply {
                setClickListenerNotNull {
                    startActivityForResult(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), manageExternalStorageRequestCode)
                }
                show()
            }
        } else {
            block?.invoke()
        }
    } else {
        // An empty permissions list counts as granted, so the block runs at once. Otherwise
        // PermissionDialog stays up during the system prompt, and requestEachCombined emits one
        // result that is granted only when every permission was granted.
        if (isGranted(*permissions)) {
            block?.invoke()
        } else {
            val topPermissionDialog = PermissionDialog(this, requestCode)
            topPermissionDialog.show()
            RxPermissions(this).requestEachCombined(*permissions).subscribe {
                topPermissionDialog.dismiss()
                if (it.granted) {
                        block?.invoke()
                    } else {
                        PermissionDeniedDialog(this, requestCode).show()
                    }
            }
        }
    }
}

/**
 * Non-extension form of [checkPermisssion] for callers outside the activity.
 */
@JvmName("checkPermisssionOf")
fun checkPermisssion(
    activity: FragmentActivity,
    requestCode: Int,
    vararg permissions: String,
    block: (() -> Unit)? = null
) = activity.checkPermisssion(requestCode, *permissions, block = block)

/**
 * The top-level property permissionExternal already compiles to a getter named
 * getPermissionExternal, so this function needs another JVM name to avoid a signature clash.
 */
@JvmName("permissionExternalArray")
fun getPermissionExternal(): Array<String> = permissionExternal

/**
 * throttleFirst lets the first click in each interval through and drops the rest: with 2000 ms,
 * clicks at 0, 500 and 2100 ms invoke function at 0 and 2100.
 */
fun View.extClick(interval: Long = 2000, function: (() -> Unit)? = null) {
    RxView.clicks(this).throttleFirst(interval, TimeUnit.MILLISECONDS)
        .subscribe { function?.invoke() }
}

fun isNotEmptyOrNull(s: String?): Boolean {
    return null != s && s.isNotEmpty()
}

/**
 * Rotating a 100×50 bitmap by 90 degrees gives a new 50×100 bitmap and recycles the source.
 * createBitmap can return the source itself when nothing changes, so the identity check keeps the
 * returned bitmap from being recycled.
 */
fun rotaingImageView(degrees: Int, bitmap: Bitmap?): Bitmap? {
    val matrix = Matrix()
    matrix.postRotate(degrees.toFloat())
    val rotatedBitmap = Bitmap.createBitmap(bitmap!!, 0, 0, bitmap.width, bitmap.height, matrix, true)
    if (rotatedBitmap != bitmap) {
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
    }
    return rotatedBitmap
}

fun isAgree(): Boolean {
    return MmkvStore.getMmkvBoolean(IS_AGREE)
}

fun setAgree(b: Boolean) {
    MmkvStore.setMmkv(IS_AGREE, b)
}

/**
 * Runs [f] now when on the main thread, else posts it there.
 */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    // Posted work runs later, so a caller off the main thread cannot rely on f having run when
    // this returns.
    if (Looper.getMainLooper() === Looper.myLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}

//show toast
fun Context.showShortToast(strMsg: String) {
    runOnUiThread {
        // The receiver only chooses the thread; the toast is shown with MyApplication.CONTEXT.
        Toast.makeText(MyApplication.CONTEXT, strMsg, Toast.LENGTH_SHORT).show()
    }
}

fun Context.showLongToast(strMsg: String) {
    runOnUiThread {
        Toast.makeText(MyApplication.CONTEXT, strMsg, Toast.LENGTH_LONG).show()
    }
}

//获取应用版本名
fun Context.getAppVersionName(): String? {
    // Returns an empty string when the package name is blank or the lookup fails; otherwise
    // returns the package's versionName, which may be null.
    val packName: String? = this.packageName
    var versionName: String? = ""
    if (!packName.isBlankAll()) {
        try {
            versionName = this.packageManager.getPackageInfo(packName!!, 0)?.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }
    return versionName
}

fun String?.isBlankAll(): Boolean {
    if (this == null) return true
    // The first non-whitespace character returns false; null, empty and spaces-or-tabs-only
    // strings return true.
    for (element in this) if (!Character.isWhitespace(element)) return false
    return true
}

fun Float.dp2px(): Int {
    // Uses the system display metrics and truncates toward zero: 1.5 dp at density 2.75 is 4.125
    // px, returned as 4.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this, Resources.getSystem().displayMetrics
    ).toInt()
}

/**
 * 获取当前进程名
 */
fun getMainProcessName(): String? {
    // From Android P the platform names the process itself; /proc/self/cmdline is not the process
    // name where the app does not run in its own zygote-forked process (e.g. on the Robolectric host).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()
    // /proc/self/cmdline holds NUL-separated arguments, and trimming characters up to space strips
    // the trailing NULs. A null line throws inside the try, so a failed read returns null.
    var processName: String? = null
    var reader: BufferedReader? = null
    try {
        reader = BufferedReader(FileReader(File("/proc/self/cmdline")))
        processName = reader.readLine().trim { it <= ' ' }
    } catch (throwable: Exception) {
        throwable.printStackTrace()
    } finally {
        reader?.close()
    }
    return processName
}

fun isGranted(vararg permissions: String): Boolean {
    // Stops at the first permission that is not granted; an empty list returns true.
    for (index in permissions.indices) {
        if (!isPermissionGranted(permissions[index])) {
            return false
        }
    }
    return true
}

/**
 * @return 权限是否打开
 */
fun isPermissionGranted(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(MyApplication.CONTEXT, permission) == PackageManager.PERMISSION_GRANTED
}

// 判断输入是否包含中文
fun isContainChinese(str: String?): Boolean {
    // Matches one character from U+4E00 to U+9FA5 anywhere in the input.
    var p = Pattern.compile("[\u4E00-\u9FA5]")
    var m = p.matcher(str)
    if (m.find()) {
        return true
    }
    return false
}
//保存图片为jpg格式
fun saveBitmap(bm: Bitmap, file: File?): Boolean {
    var returnFile = false
    try {
        // use closes the stream even when writing throws. The result is true only when writing and
        // closing raised no IOException.
        FileOutputStream(file).use { out ->
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
        }
        returnFile = true
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return returnFile
}


/**
 * 隐藏键盘
 */
fun View.hideSoftInput() {
    (this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(this.windowToken, 0);
}

fun Context.getChannel(): String {
    var channelName: String? = ""
    // Reads the UMENG_CHANNEL manifest meta-data. A missing bundle gives an empty string; a bundle
    // without the key gives the text "null", because toString on null yields it. An exception
    // falls back to AnalyticsConfig.getChannel, and the elvis turns a null from there into an
    // empty string.
    channelName = try {
        var packageManager = this.packageManager
        var applicationInfo =
            packageManager.getApplicationInfo(this.packageName, PackageManager.GET_META_DATA)
        if (applicationInfo.metaData != null) {
            applicationInfo.metaData.get("UMENG_CHANNEL").toString()
        } else {
            ""
        }
    } catch (e: Exception) {
        e.printStackTrace()
        AnalyticsConfig.getChannel(this)
    }
    return channelName ?: ""
}

fun getScreenWidth(): Int {
    val wm = MyApplication.CONTEXT.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val point = Point()
    // getRealSize includes the areas under system bars, giving the full pixel width for the
    // current rotation.
    wm.defaultDisplay.getRealSize(point)
    return point.x
}

/**
 * Object form of the functions above (callers write AppUtils.x); each member runs the same code.
 */
object AppUtils {

    var isAgree: Boolean
        get() = unnamed.isAgree()
        set(value) = setAgree(value)

    val permissionExternal: Array<String>
        /**
         * Renamed so this getter does not clash on the JVM with getPermissionExternal below.
         */
        @JvmName("permissionExternalArray") get() = unnamed.permissionExternal

    fun getPermissionExternal(): Array<String> = unnamed.permissionExternal

    @JvmStatic
    fun showShortToast(context: Context, strMsg: String) = context.showShortToast(strMsg)

    @JvmStatic
    fun showLongToast(context: Context, strMsg: String) = context.showLongToast(strMsg)

    fun checkPermisssion(activity: FragmentActivity, requestCode: Int, vararg permissions: String, block: (() -> Unit)? = null) =
        activity.checkPermisssion(requestCode, *permissions, block = block)

    fun extClick(view: View, function: (() -> Unit)? = null) = view.extClick(function = function)

    fun getMainProcessName(): String? = unnamed.getMainProcessName()

    fun getAppVersionName(context: Context): String? = context.getAppVersionName()

    fun isNotEmptyOrNull(s: String?): Boolean = unnamed.isNotEmptyOrNull(s)
}
