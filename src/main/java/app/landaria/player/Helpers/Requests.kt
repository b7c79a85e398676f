/*
 * Both calls return the Observables of LandariaApi.staticApi unchanged; the shared instance keeps
 * no state of its own.
 */
package app.landaria.player.Helpers

import app.landaria.player.Apis.LandariaApi
import app.landaria.player.Apis.models.Monetization
import app.landaria.player.Apis.models.StoreEntryData
import io.reactivex.Observable

/**
 * The theme store's requests to the app's server.
 */
class Requests {
    fun loadThemes(): Observable<List<StoreEntryData>> = LandariaApi.staticApi.getThemes()

    fun loadMonetization(): Observable<Monetization> = LandariaApi.staticApi.getMonetization()

    companion object {
        val instance = Requests()
    }
}
