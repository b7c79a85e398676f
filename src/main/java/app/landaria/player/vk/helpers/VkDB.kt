/*
 * Keeps a SQLite database with three tables: urls holds the address each track last resolved to,
 * files the path of its saved file, folders the folders used. Writes replace an existing row for
 * the same track, while a folder written twice stays once, so a track has at most one address and
 * one file. One lazy instance is shared through get(); VkDbScheduler offers a single thread for
 * writes, and VkFolderPaths gives the folder files are saved in.
 */
package app.landaria.player.vk.helpers

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.landaria.player.App
import app.landaria.player.vk.api.model.VkAudio
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Executors

/**
 * The VK database: the addresses that tracks were last resolved to, and the files that were kept
 * of them (the player's cache and the downloads).
 */
class VkDB private constructor() : SQLiteOpenHelper(App.instance, "vk.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE urls (track TEXT PRIMARY KEY, url TEXT NOT NULL)")
        db.execSQL("CREATE TABLE files (track TEXT PRIMARY KEY, path TEXT NOT NULL)")
        db.execSQL("CREATE TABLE folders (path TEXT PRIMARY KEY)")
    }

    /**
     * Version 1 is the only schema, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * CONFLICT_REPLACE makes this an upsert: a second value for the same track overwrites the
     * first.
     */
    private fun put(table: String, track: String, column: String, value: String) {
        writableDatabase.insertWithOnConflict(table, null, ContentValues().apply {
            put("track", track)
            put(column, value)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun find(table: String, column: String, track: String): String? =
            readableDatabase.query(table, arrayOf(column), "track = ?", arrayOf(track), null, null, null).use {
                // The primary key allows at most one row, so the first is the only one.
                if (it.moveToFirst()) it.getString(0) else null
            }

    fun url(audio: VkAudio): String? = find("urls", "url", audio.key)

    /**
     * The key is built as "ownerId_id", owner 5 and id 42 giving "5_42"; url() looks up by
     * audio.key, so the two must match for it to find the address.
     */
    fun saveUrl(ownerId: Long, id: Long, url: String) = put("urls", "${ownerId}_$id", "url", url)

    fun file(audio: VkAudio): String? = find("files", "path", audio.key)

    fun saveFile(audio: VkAudio, path: String) = put("files", audio.key, "path", path)

    fun hasCached(list: List<VkAudio>): Boolean = list.any { file(it) != null }

    /** Deletes the kept files of [list] and forgets them. */
    fun deleteCache(list: List<VkAudio>) {
        list.forEach { audio ->
            file(audio)?.let { File(it).delete() }
            writableDatabase.delete("files", "track = ?", arrayOf(audio.key))
        }
    }

    /** The access to the kept files and folders. */
    fun getDao(): VkDB = this

    /** Deletes every kept file and forgets it. */
    fun clearAll() {
        // Every recorded file is deleted first, then all rows in one delete.
        readableDatabase.query("files", arrayOf("path"), null, null, null, null, null).use {
            while (it.moveToNext()) File(it.getString(0)).delete()
        }
        writableDatabase.delete("files", null, null)
    }

    /** Forgets the resolved addresses. */
    fun clear() {
        writableDatabase.delete("urls", null, null)
    }

    companion object {
        private val instance by lazy { VkDB() }

        fun get(): VkDB = instance
    }
}

/** Records a folder that VK tracks are kept in. */
fun VkDB.saveFolder(folder: String) {
    // A folder recorded twice is kept once.
    writableDatabase.insertWithOnConflict("folders", null, ContentValues().apply { put("path", folder) }, SQLiteDatabase.CONFLICT_IGNORE)
}

/** The one thread that the VK database's writes run on. */
object VkDbScheduler {
    private val scheduler = Schedulers.from(Executors.newSingleThreadExecutor())

    fun get(): Scheduler = scheduler
}

/** Where VK tracks are kept: the "foldertracks" preference, else Music/VK of the shared storage. */
object VkFolderPaths {
    fun getCachedFolder(create: Boolean): String {
        val folder = App.prefs().getString("foldertracks", null)
                ?: File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC), "VK").path
        if (create) File(folder).mkdirs()
        return folder
    }
}
