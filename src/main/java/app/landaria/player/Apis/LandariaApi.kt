package app.landaria.player.Apis

import android.text.TextUtils
import app.landaria.player.App
import app.landaria.player.Datas.json.LyricsData
import app.landaria.player.Helpers.Logger
import app.landaria.player.MainActivity
import app.landaria.player.Services.CommonReceiver
import app.landaria.player.Utils.AppVersionUtils
import app.landaria.player.Utils.Connectivity
import app.landaria.player.Utils.DeviceUtils
import app.landaria.player.vk.api.GeniusWebViewController
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.marketing.dialogs.PostParams
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

@Suppress("MemberVisibilityCanPrivate")
object LandariaApi {
    class WebSocketSession(
        val webSocket: WebSocket,
        val isLoadingLyrics: () -> Boolean
    )

    private var readTimeoutMillis: Int =
        25000

    private var connectTimeoutMillis: Int =
        16000

    private val unsafeOkHttpClient: OkHttpClient.Builder by lazy {
        OkHttpClient.Builder()
            .followRedirects(true)
    }

    private val captchaHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .followRedirects(true)
            .retryOnConnectionFailure(true)
            .connectTimeout(50L, TimeUnit.SECONDS)
            .readTimeout(50L, TimeUnit.SECONDS)
            .build()
    }

    private val okHttpClient = newClientBuilder().apply {
        followSslRedirects(false)
    }.build()

    val moshi: Moshi = Moshi.Builder()
        .build()

    private val retrofit = Retrofit.Builder().apply {
        addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
        client(okHttpClient)
        addConverterFactory(MoshiConverterFactory.create(moshi))
        baseUrl(serverUrl("https://api.player.example"))
    }.build()


    val staticApi : LandariaApiService = retrofit.create(LandariaApiService::class.java)

    fun getApkUrls(): Observable<String> {
        val cacheKey = "theme_all_apks"
        return staticApi.getApkUrls()
            .map(BodyStringMapper)
            .cached(cacheKey, cacheStorage(), 1000 * 60 * 60)
    }

    fun checkPlayerLicense(key: String?, bind: String?): Boolean {
        val params = PostParams()
        params.add("key", key ?: "")
        params.add("android_id", DeviceUtils.androidId())
        params.add("imei", Connectivity.ConnectivityChecks.imei(App.instance))
        val lock = MainActivity.playerLock()
        params.add("lock", lock)
        CommonReceiver.addParams(params)

        bind?.also {
            params.add("bind", it)
        }

        val result = postForm(serverUrl("https://api.player.example/api/license/player"), params)
        return parseResult(result)
    }

    fun checkThemeLicense(key: String?, theme: String, bind: String?): Boolean {
        val context = App.instance
        val params = PostParams()

        key?.also {
            params.add("key", it)
        }

        params.add("android_id", DeviceUtils.androidId())
        params.add("imei", Connectivity.ConnectivityChecks.imei(App.instance))
        val lock = MainActivity.themesLock()
        params.add("lock", lock)

        val version = AppVersionUtils.versionName(context)
        params.add("version", version.orEmpty())

        params.add("theme", theme.toLowerCase())

        CommonReceiver.addParams(params)

        bind?.also {
            params.add("bind", it)
        }

        val result =
            postForm(serverUrl("https://api.player.example/api/license/themes"), params)

        return parseResult(result)
    }

    fun postForm(url: String, params: PostParams, client: OkHttpClient? = okHttpClient): String {
        val request = Request.Builder()
            .url(url)
            .post(params.build())
            .build()

        return execute(request, client)
    }

    fun execute(request: Request, client: OkHttpClient?): String {
        val response = client!!.newCall(request).execute()
        val body = response.body()
        val result = body?.string()
        response.close()

        return result ?: throw IOException("empty result")
    }

    private fun parseResult(result: String): Boolean {
        return when (result) {
            "ok" -> true
            "error" -> false
            else -> throw IOException("Unknown server response $result")
        }
    }

    fun connectWebSocketWorker(geniusWebViewController: GeniusWebViewController): WebSocketSession {
        val request = Request.Builder().url(serverUrl("ws://worker.player.example:1100/worker?user=g")).build()
        var loading = false
        val webSocket =
            OkHttpClient.Builder()
                .followRedirects(true)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build()
                .newWebSocket(request, object : WebSocketListener() {
                    override fun onFailure(webSocket: WebSocket?, t: Throwable?, response: Response?) {
                        super.onFailure(webSocket, t, response)
                        Logger.log("websocket: worker Failure response = " + response + " t = " + t)
                        webSocket!!.close(1000, "Failure")
                    }

                    override fun onMessage(webSocket: WebSocket?, text: String?) {
                        if (!TextUtils.isEmpty(text)) {
                            try {
                                val json = JSONObject(text)
                                val method = json.optString("method")

                                if (WorkerMethod.LYRICS.key() == method) {
                                    val q = json.optString("q")
                                    if (q != null) {
                                        loading = true
                                        geniusWebViewController
                                            .loadLyrics(q)
                                            .map(LyricsJsonMapper)
                                            .doFinally {
                                                geniusWebViewController.release()
                                                loading = false
                                            }
                                            .subscribe(ResponseConsumer(json, webSocket), ErrorSink)
                                    }
                                }
                            } catch (e: JSONException) {
                                Logger.error(e)
                            }
                        }
                    }
                })

        return WebSocketSession(webSocket) {loading}
    }

    class ResponseConsumer(private val obj: JSONObject, private val webSocket: WebSocket?) :
        Consumer<String> {
        override fun accept(s: String) {
            try {
                obj.put("response", s)
                webSocket!!.send(obj.toString())
            } catch (e: JSONException) {
                Logger.error(e)
            }

        }
    }

    object ErrorSink : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            Logger.error(t)
        }
    }

    internal object LyricsJsonMapper : Function<List<LyricsData>, String> {
        override fun apply(l: List<LyricsData>): String {
            return toJson(l)
        }

        fun toJson(list: List<LyricsData>): String {
            return moshi.adapter<List<LyricsData>>(Types.newParameterizedType(MutableList::class.java, LyricsData::class.java))
                .toJson(list)
        }
    }

    object BodyStringMapper : Function<ResponseBody, String> {
        override fun apply(r: ResponseBody): String {
            return bodyString(r)
        }
        fun bodyString(response: ResponseBody): String {
            return response.string()
        }
    }

    val staticOkHttpClient
        get() = okHttpClient

    fun newClientBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .followRedirects(true)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(3, 4, TimeUnit.MINUTES))
            .readTimeout(readTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
            .connectTimeout(connectTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
    }
}
