/*
 * Keeps JSON copies of typed server answers: results are turned into JSON with a Moshi adapter,
 * cached as text through Cache.kt and parsed back.
 */
package app.landaria.player.Apis

import com.squareup.moshi.JsonAdapter
import io.reactivex.Observable

/** How long a stored answer stands. */
class CachePolicy(val maxAgeMillis: Int)

/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
 */
fun defaultCachePolicy() = CachePolicy(24 * 60 * 60 * 1000)

/**
 * The answer of [net] kept under [key] as JSON: with mode 0 the stored one while the policy lets it
 * stand, with any other mode a new one, which is stored.
 */
fun <T> withCache(net: Observable<T>, key: String, policy: CachePolicy, mode: Int, adapter: JsonAdapter<T>): Observable<T> {
    val json = net.map { adapter.toJson(it) }
    /**
     * Either way the caller gets an object parsed from JSON, and a null parse result throws at the
     * !!.
     */
    return (if (mode == 0) json.cached(key, cacheStorage(), policy.maxAgeMillis) else json.doOnNext { cacheStorage().put(key, it) })
            .map { adapter.fromJson(it)!! }
}
