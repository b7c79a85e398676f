/*
 * Retrofit endpoints of the app's server, each an Observable that sends its request when
 * subscribed.
 */
package app.landaria.player.Apis

import app.landaria.player.Apis.models.Monetization
import app.landaria.player.Apis.models.StoreEntryData
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.GET

/**
 * The app's server API, for Retrofit.
 */
interface LandariaApiService {
    /** The theme files as JSON: for each theme id its version and download URL. */
    @GET("api/themes/apks")
    fun getApkUrls(): Observable<ResponseBody>

    @GET("api/themes")
    fun getThemes(): Observable<List<@JvmSuppressWildcards StoreEntryData>>

    @GET("api/monetization")
    fun getMonetization(): Observable<Monetization>
}
