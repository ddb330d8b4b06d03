package unnamed

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The app's one HTTP layer (OkHttp + Gson). ApiClient is its suspend/JSON side, HttpClient its
 * blocking side for callers already on IO; ApiService builds the URLs.
 */
object ApiClient {

    val gson: Gson = Gson()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor(UploadInterceptor()).build()
    }

    fun toJson(any: Any): String = gson.toJson(any)

    /** Body of a 2xx answer; null on a transport error or another status. */
    suspend fun postJson(url: String, data: String): String? = withContext(Dispatchers.IO) {
        try {
            bodyIfOk(post(url, data))
        } catch (e: IOException) {
            null
        }
    }

    /** GET with params as the query; body of a 2xx answer, else null. */
    suspend fun get(url: String, params: Map<String, String>): String? = withContext(Dispatchers.IO) {
        try {
            val httpUrl = url.toHttpUrl().newBuilder().apply {
                params.forEach { (k, v) -> addQueryParameter(k, v) }
            }.build()
            bodyIfOk(client.newCall(Request.Builder().url(httpUrl).get().build()).execute())
        } catch (e: IOException) {
            null
        }
    }

    /** Blocking POST; the HTTP status with the body, whatever the status. */
    fun postJsonWithCode(url: String, body: String): Pair<Int, String?> =
        post(url, body).use { it.code to it.body?.string() }

    internal fun post(url: String, body: String): Response =
        client.newCall(Request.Builder().url(url).post(body.toRequestBody(JSON)).build()).execute()

    private fun bodyIfOk(response: Response): String? =
        response.use { if (it.isSuccessful) it.body?.string() else null }
}

/** Blocking calls of the same layer; a transport error or a non-2xx status throws IOException. */
object HttpClient {

    fun getGson(): Gson = ApiClient.gson

    fun get(url: String): String =
        orThrow(ApiClient.client.newCall(Request.Builder().url(url).get().build()).execute())

    fun postJson(url: String, body: String): String = orThrow(ApiClient.post(url, body))

    /** The token goes with every request of the layer (UploadInterceptor), so this is postJson. */
    fun postJsonAuth(url: String, body: String): String = postJson(url, body)

    fun postJsonWithCode(url: String, body: String): Pair<Int, String?> = ApiClient.postJsonWithCode(url, body)

    private fun orThrow(response: Response): String =
        response.use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
            it.body?.string().orEmpty()
        }
}

/** Sends the saved login token (MMKV [TOKEN]) as header "token", so the server knows the user. */
class UploadInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = getMmkvString(TOKEN)
        val request = if (token.isEmpty()) chain.request()
        else chain.request().newBuilder().header("token", token).build()
        return chain.proceed(request)
    }
}
