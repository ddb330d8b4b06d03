/*
 * Builds endpoint URLs from a host and a relative path, and wraps three JSON POST calls: the
 * protocol list, a login by code, and feedback. Each call posts a body through ApiClient.postJson,
 * then parses the returned string with ApiClient.gson into a typed ApiResult. A null response and
 * a JsonSyntaxException both make the call return null. The ApiService object forwards to the
 * top-level functions.
 */
package unnamed

import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.fentaria.backup.xuyu.app.MyApplication
import com.fentaria.backup.xuyu.bean.AgreementResponse
import com.fentaria.backup.xuyu.bean.ApiResult
import com.fentaria.backup.xuyu.feature.login.bean.UserBean

const val newUrl ="https://app-api.exampleapp.example/"  //正式
const val debugUrl ="https://t-app-api.exampleapp.example/" //测试

const val IS_DEBUG = false
const val NEW_URL=1

const val APP_SOURCE="YOUR_APP_SOURCE"
const val APP_THEME="exampleapp"

fun getHost(urlType: Int) :String {
    // Only NEW_URL assigns a host; any other type fails on the uninitialized read
    lateinit var host: String
    when(urlType){
        // The system property "xuyu.api.host" (e.g. "http://127.0.0.1:8080/") points the app at another server
        NEW_URL->host=System.getProperty("xuyu.api.host") ?: newUrl
    }
    return host
}

/**
 * 获取用户协议列表
 */
const val AGREEMENT_LIST_URL = "ntyyap/agmbrv/protocol/config/getConfig.json"
fun getUrl(urlType: Int,url: String): String {
    // Plain concatenation with no separator added, so with no property set, getUrl(NEW_URL,
    // FEEDBACK_URL) gives newUrl directly followed by FEEDBACK_URL.
    return "${getHost(urlType)}${url}"
}
suspend fun getProtocolList(): ApiResult<List<AgreementResponse>>? {
    return ApiClient.postJson(
        url = getUrl(NEW_URL,AGREEMENT_LIST_URL),
        data = "",
    )?.let {
        // The anonymous TypeToken subclass keeps the generic List<AgreementResponse> argument,
        // which a plain class literal would lose to erasure.
        val type = object : TypeToken<ApiResult<List<AgreementResponse>>>() {}.type
        var bean: ApiResult<List<AgreementResponse>>? = null
        try {
            // Malformed JSON leaves bean null, so callers see the same null as when postJson
            // returns null.
            bean = ApiClient.gson.fromJson(it, type)
        } catch (e: JsonSyntaxException) {

        }
        bean
    }
}

/**
 * 微信登录
 */
const val WXLOGIN_URL = "ntyyap/agmbrv/user/wxLoginV2.json"
suspend fun login(code:String): ApiResult<UserBean>? {
    // This body is a map serialized with ApiClient.toJson, while getProtocolList posts an empty
    // string.
    val data = mutableMapOf<String,Any?>(
        "appSource" to APP_SOURCE,
        "code" to code,
    )
    return ApiClient.postJson(
        url = getUrl(NEW_URL, WXLOGIN_URL),
        data = ApiClient.toJson(data),
    )?.let {
        val type = object : TypeToken<ApiResult<UserBean>>() {}.type
        var bean: ApiResult<UserBean>? = null
        try {
            bean = ApiClient.gson.fromJson(it, type)
        } catch (e: JsonSyntaxException) {
        }
        bean
    }
}

/**
 * 意见反馈
 */

const val FEEDBACK_URL = "ntyyap/agmbrv/feedback/add.json"
suspend fun postFeedBack(feedbackType:Int, content:String, contactInformation:String): ApiResult<Any>? {
    // Besides the caller's fields, the body adds the device id and the app version name read from
    // MyApplication.CONTEXT, so that context must be set before this runs.
    val data = mutableMapOf<String,Any?>(
        "feedbackType" to feedbackType,
        "content" to content,
        "contactInformation" to contactInformation,
        "deviceId" to DeviceId.udid,
        "appVersion" to AppUtils.getAppVersionName(MyApplication.CONTEXT)
    )
    return ApiClient.postJson(
        url = getUrl(NEW_URL, FEEDBACK_URL),
        data = ApiClient.toJson(data),
    )?.let {
        // ApiResult<Any> leaves the payload untyped, so Gson maps it to its default types such as
        // maps, lists or numbers.
        val type = object : TypeToken<ApiResult<Any>>() {}.type
        var bean: ApiResult<Any>? = null
        try {
            bean = ApiClient.gson.fromJson(it, type)
        } catch (e: JsonSyntaxException) {
        }
        bean
    }
}

/** Callers write ApiService.x as well as the top-level x: both reach the same functions. */
object ApiService {
    /**
     * The package-qualified name makes the member call the top-level function; an unqualified call
     * would resolve to the member itself and recurse.
     */
    suspend fun getProtocolList(): ApiResult<List<AgreementResponse>>? = unnamed.getProtocolList()
    suspend fun login(code: String): ApiResult<UserBean>? = unnamed.login(code)
    suspend fun postFeedBack(feedbackType: Int, content: String, contactInformation: String): ApiResult<Any>? =
        unnamed.postFeedBack(feedbackType, content, contactInformation)
    fun getUrl(urlType: Int, url: String): String = unnamed.getUrl(urlType, url)
}
