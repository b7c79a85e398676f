/*
 * Stores scanned tracks in a SQLite table keyed by path, beside a table of numbered saved lists.
 * One lazily created helper on the application context, reached through playlistDb(), serves every
 * caller. replaceTracks swaps the whole library in one transaction, insertTrack adds or overwrites
 * single rows, and tracks and folders read it back sorted.
 */
package app.landaria.player.Helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.landaria.player.App
import app.landaria.player.Datas.main.LocalAudio
import java.io.File

/**
 * The playlist database: the tracks of the local library, as the scan found them, with the folder
 * that holds each.
 */
class PlaylistDatabase(context: Context) : SQLiteOpenHelper(context, "playlist.db", null, 1) {

    /**
     * Runs only when the database file is first created; the path primary key allows one row per
     * file.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE tracks (path TEXT PRIMARY KEY, title TEXT NOT NULL, artist TEXT, album TEXT, " +
                "genre TEXT, duration INTEGER NOT NULL, bitrate INTEGER NOT NULL, folder TEXT NOT NULL)")
        db.execSQL("CREATE TABLE lists (list INTEGER NOT NULL, path TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Replaces the library with `audios` at once. */
    fun replaceTracks(audios: List<LocalAudio>) {
        val db = writableDatabase
        // The delete and the inserts share one transaction: if an insert throws, endTransaction
        // without setTransactionSuccessful rolls everything back and the previous library stays.
        db.beginTransaction()
        try {
            db.delete("tracks", null, null)
            audios.forEach { insertTrack(db, it) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Adds a saved file to the library; its own length (s) and bitrate, read from the file, stand where known. */
    fun insertTrack(path: String, fileName: String, album: String?, artist: String?, duration: Int, title: String,
                    genre: String?, trackNumber: Int, length: Int, bitrate: Int) {
        // An empty title falls back to the file name, and a positive length wins over duration:
        // length 0 with duration 215 stores 215.
        insertTrack(writableDatabase, LocalAudio(path, title.ifEmpty { fileName }, artist, album, genre,
                if (length > 0) length else duration, bitrate))
    }

    private fun insertTrack(db: SQLiteDatabase, audio: LocalAudio) {
        val values = ContentValues()
        values.put("path", audio.path())
        values.put("title", audio.title)
        values.put("artist", audio.artist)
        values.put("album", audio.album)
        values.put("genre", audio.genre)
        values.put("duration", audio.duration)
        values.put("bitrate", audio.bitrate())
        // The parent directory of the path, e.g. /music/a.mp3 gives /music; folders() and
        // tracks(folder) match this exact string.
        values.put("folder", File(audio.path()).parent)
        // Replacing on the path key turns a second insert of the same file into an update.
        db.insertWithOnConflict("tracks", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun clearAll() {
        writableDatabase.delete("tracks", null, null)
    }

    /** Empties the saved list number `list`. */
    fun clearList(list: Int) {
        writableDatabase.delete("lists", "list = ?", arrayOf(list.toString()))
    }

    /** The folders that hold tracks, by path: a cursor of one column. */
    fun folders(): Cursor = readableDatabase.rawQuery("SELECT DISTINCT folder FROM tracks ORDER BY folder", null)

    /** By artist, album and path: all, or those of [folder]. */
    fun tracks(folder: String? = null): List<LocalAudio> {
        // A null folder leaves selection and arguments null, so every row comes back; ascending
        // order puts null artists and albums first.
        readableDatabase.query("tracks", arrayOf("path", "title", "artist", "album", "genre", "duration", "bitrate"),
                folder?.let { "folder = ?" }, folder?.let { arrayOf(it) }, null, null, "artist, album, path").use { cursor ->
            val tracks = ArrayList<LocalAudio>(cursor.count)
            while (cursor.moveToNext()) {
                // The indices follow the projection order above.
                tracks.add(LocalAudio(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getInt(6)))
            }
            return tracks
        }
    }

    companion object {
        val instance: PlaylistDatabase by lazy { PlaylistDatabase(App.instance) }
    }
}

fun playlistDb(): PlaylistDatabase = PlaylistDatabase.instance
