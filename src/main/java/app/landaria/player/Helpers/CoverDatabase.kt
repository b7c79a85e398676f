/*
 * Keeps one row per cover key in an SQLite table, holding the saved file's path, its source
 * address, a downloaded flag, the size and a colour. insert replaces any row with the same key,
 * while find reads back only the path. A single instance, made lazily over the application
 * context, serves all callers through getInstance.
 */
package app.landaria.player.Helpers

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.landaria.player.App
import java.io.File

/**
 * The covers known by key (see CoverKeys): where each is saved, its size and colour.
 */
class CoverDatabase private constructor(context: Context) : SQLiteOpenHelper(context, "covers.db", null, 1) {

    class Entry(private val path: String?) {
        fun path(): String? = path
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE covers (key TEXT PRIMARY KEY, path TEXT, url TEXT, downloaded INTEGER, " +
                "width INTEGER, height INTEGER, color INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun insert(key: String, path: String?, url: String?, downloaded: Boolean, width: Int, height: Int, color: Int) {
        val values = ContentValues()
        values.put("key", key)
        values.put("path", path)
        values.put("url", url)
        values.put("downloaded", downloaded)
        values.put("width", width)
        values.put("height", height)
        values.put("color", color)
        // CONFLICT_REPLACE makes a second insert of a key overwrite the first row instead of
        // failing.
        writableDatabase.insertWithOnConflict("covers", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun find(key: String): Entry? =
            readableDatabase.query("covers", arrayOf("path"), "key = ?", arrayOf(key), null, null, null).use {
                // Key is the primary key, so at most one row matches. A row whose path is null
                // still counts for contains.
                if (it.moveToFirst()) Entry(it.getString(0)) else null
            }

    fun contains(key: String): Boolean = find(key) != null

    /** Forgets every cover and deletes its file. */
    fun clear() {
        readableDatabase.query("covers", arrayOf("path"), null, null, null, null, null).use {
            // Files are deleted first, while their paths can still be read. Rows with a null path
            // have no file to delete.
            while (it.moveToNext()) it.getString(0)?.let { path -> File(path).delete() }
        }
        writableDatabase.delete("covers", null, null)
    }

    companion object {
        private val database by lazy { CoverDatabase(App.instance) }

        fun getInstance(): CoverDatabase = database
    }
}
