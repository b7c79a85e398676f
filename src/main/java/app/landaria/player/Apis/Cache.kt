/*
 * Disk cache of server answers stored as text files in the "api" folder of the app's cache, where
 * each file's modification time is its store time. The cached operator checks the file when
 * subscribed, then either emits the stored text or runs the request and writes each answer.
 */
package app.landaria.player.Apis

import app.landaria.player.App
import io.reactivex.Observable
import java.io.File

/**
 * Answers of the server kept in files of the app's cache folder, each with the time it was stored.
 */
class CacheStorage(private val dir: File) {
    fun get(key: String, maxAgeMillis: Long): String? {
        val file = File(dir, key)
        // Example: with a limit of one day, a file written two hours ago is returned.
        if (!file.exists() || System.currentTimeMillis() - file.lastModified() > maxAgeMillis) return null
        return file.readText()
    }

    fun put(key: String, value: String) {
        dir.mkdirs()
        // Overwriting a file also refreshes its time.
        File(dir, key).writeText(value)
    }
}

/**
 * A new instance on each call, with every instance sharing the same folder.
 */
fun cacheStorage() = CacheStorage(File(App.instance.cacheDir, "api"))

/**
 * The stored answer while it is younger than [maxAgeMillis], else this request, whose answer is stored.
 */
fun Observable<String>.cached(key: String, storage: CacheStorage, maxAgeMillis: Int): Observable<String> =
        Observable.defer {
            // Runs inside defer, so the age check happens at each subscription rather than when
            // cached() is called.
            val stored = storage.get(key, maxAgeMillis.toLong())
            // A fresh stored answer skips the request entirely.
            if (stored != null) Observable.just(stored) else doOnNext { storage.put(key, it) }
        }
