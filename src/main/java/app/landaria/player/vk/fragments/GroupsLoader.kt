/*
 * Loads the current account's groups through a cache layer. loadGroups builds the network request
 * from the account's user id and the optional query. loadCached wraps that request with withCache,
 * using the default cache policy, the given mode and a Moshi adapter for a List of Profile.
 */
package app.landaria.player.vk.fragments

import app.landaria.player.Apis.LandariaApi
import app.landaria.player.Apis.defaultCachePolicy
import app.landaria.player.Apis.withCache
import app.landaria.player.vk.api.VkApi
import app.landaria.player.vk.api.model.Profile
import app.landaria.player.vk.data.VkAccount
import com.squareup.moshi.Types
import io.reactivex.Observable

fun loadGroups(mode: Int = 0, query: String? = null): Observable<List<Profile>> {
    return loadCached("groups_vk_1", VkApi.getGroups(VkAccount.getInstance().userId, query), mode)
}

fun loadCached(key: String, netObservable: Observable<List<Profile>>, mode: Int): Observable<List<Profile>> {
    return withCache(netObservable, key, defaultCachePolicy(), mode,
            LandariaApi.moshi.adapter(Types.newParameterizedType(List::class.java, Profile::class.java)))
}
