/*
 * Runs the WeChat login flow and keeps its result in MMKV storage. wxAuth(activity) asks the
 * installed WeChat app for authorization. wxAuth(context, code) sends an authorization code to
 * ApiService.login, stores the user bean, IS_LOGIN flag and token, and posts FromLoginMsg(1).
 * isLogin() needs both a readable stored bean and the IS_LOGIN flag; logout() clears all three and
 * posts FromLoginMsg(2). checkLogin gates an action behind that state and otherwise opens
 * WxLoginActivity.
 */
package unnamed

import android.app.Activity
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.fentaria.backup.xuyu.feature.login.WxLoginActivity
import com.fentaria.backup.xuyu.feature.login.bean.FromLoginMsg
import com.fentaria.backup.xuyu.feature.login.bean.UserBean
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import org.greenrobot.eventbus.EventBus

/**
 * Runs on the main dispatcher, so the toasts and finish() happen on the UI thread. The activity
 * finishes after success, after a rejected response and after an exception. Success needs a
 * non-null result with code 200 and non-null data.
 */
fun wxAuth(context: Activity, code: String) {
    CoroutineScope(Dispatchers.Main).launch {
        try {
            val result = ApiService.login(code)
            if (result != null && result.code == 200 && result.data != null) {
                // All three values are written before FromLoginMsg(1) is posted, so they are
                // already stored when the event goes out.
                setUserBean(result.data)
                setMmkv(IS_LOGIN, true)
                setMmkv(TOKEN, result.data.token)
                EventBus.getDefault().post(FromLoginMsg(1))
            } else {
                AppUtils.showLongToast(context, "微信登录失败")
            }
            context.finish()
        } catch (e: Exception) {
            AppUtils.showLongToast(context, "微信登录失败")
            context.finish()
        }
    }
}

const val WX_APPID = "YOUR_WX_APPID"

const val access_token = "https://api.weixin.qq.com/sns/oauth2/access_token"

const val userinfo = "https://api.weixin.qq.com/sns/userinfo"

/** The app's server exchanges the code with WeChat (wxLoginV2), so the app secret never ships in the app. */
suspend fun getAccessToken(code: String): Int {
    val result = ApiService.login(code)
    // Returns 0 for success and 1 otherwise; success also needs a non-empty nickname in the
    // returned data.
    return if (result != null && result.code == 200 && AppUtils.isNotEmptyOrNull(result.data?.nickname)) 0 else 1
}

suspend fun getUserInfo(access_token: String, openid: String): Int {
    val params = mutableMapOf(
        Pair("access_token", access_token),
        Pair("openid", openid),
        Pair("lang", "zh_CN")
    )
    val result: String? = ApiClient.get(userinfo, params)

    // A null or empty response body returns 1 before any parsing.
    if (!AppUtils.isNotEmptyOrNull(result)) {
        return 1
    }
    // JSONObject.getString throws when a key is missing, and the catch turns that into 1, so both
    // nickname and headimgurl must be present.
    return try {
        val jsonObject = JSONObject(result)
        val nickname = jsonObject.getString("nickname")
        val headimgurl = jsonObject.getString("headimgurl")
        if (AppUtils.isNotEmptyOrNull(nickname)) 0 else 1
    } catch (e: Exception) {
        1
    }
}

/**
 * Any exception while parsing the stored JSON yields null, which loginState treats as logged out.
 */
fun getUserBean(): UserBean? {
    return try {
        Gson().fromJson(getMmkvString("userBean"), UserBean::class.java)
    } catch (e: Exception) {
        null
    }
}

fun setUserBean(userBean: UserBean) {
    setMmkv("userBean", Gson().toJson(userBean))
}

const val IS_LOGIN = "is_login"

const val TOKEN = "access_token"

val loginState: Boolean
    get() {
        val user = getUserBean()
        var isLogin: Boolean = false
        if (user == null) {
            isLogin = false
        } else {
            val userBean = getUserBean()
            isLogin = if (userBean != null) {
                getMmkvBoolean(IS_LOGIN)
            } else {
                false
            }
        }
        return isLogin
    }

fun isLogin(): Boolean = loginState


fun wxAuth(activity: Activity?) {
    try {
        // The third argument asks the WeChat SDK to check the app signature.
        val wxapi = WXAPIFactory.createWXAPI(activity, WX_APPID, true)
        if (!wxapi.isWXAppInstalled) {
            Toast.makeText(activity, "请安装微信客户端", Toast.LENGTH_SHORT).show()
        } else {
            val req = SendAuth.Req()
            // WeChat returns the state string unchanged in its authorization response.
            req.scope = "snsapi_userinfo"
            req.state = "wx_login_clear"
            wxapi.sendReq(req)
        }
    } catch (e: Exception) {
        Log.e("WXLoginUtil", "异常：" + e.message)
    }
}

/**
 * Runs function and returns true only when logged in. Otherwise it opens WxLoginActivity and
 * returns false without running function.
 */
fun FragmentActivity.checkLogin(function: (() -> Unit)? = null): Boolean {
    if (isLogin()) {
        function?.invoke()
        return true
    } else {
        toLogin(this)
        return false
    }
}

fun toLogin(context: FragmentActivity) {
    internalStartActivity(context, WxLoginActivity::class.java, arrayOf<Pair<String, Any?>>())
}

fun String.checkWechatId(): Boolean {
    // Accepts 6 to 20 characters: a letter, then 5–19 letters, digits, hyphens or underscores. For
    // example, "a12345" matches, while "1abcde" and "abcde" do not.
    return Regex("^[a-zA-Z][-_a-zA-Z0-9]{5,19}\$").matches(this)
}

fun logout() {
    setMmkv(IS_LOGIN, false)
    setMmkv(TOKEN, "")
    setMmkv("userBean", "")
    EventBus.getDefault().post(FromLoginMsg(2))
}

/**
 * Object form of the functions above: Kotlin and Java callers write WxAuthHelper.x, and each
 * member runs the top-level function of the same name.
 */
object WxAuthHelper {
    fun isLogin(): Boolean = unnamed.isLogin()
    fun getUserBean(): UserBean? = unnamed.getUserBean()
    fun logout() = unnamed.logout()
    fun checkLogin(activity: FragmentActivity, function: (() -> Unit)? = null): Boolean = activity.checkLogin(function)
    fun wxAuth(activity: Activity?) = unnamed.wxAuth(activity)
    @JvmStatic fun wxAuth(context: Activity, code: String) = unnamed.wxAuth(context, code)
}
