/*
 * Contract for deciding whether a Cursor's current row is accepted or rejected.
 */
package app.landaria.player.Services

import android.database.Cursor

interface CursorFilter {
    fun accept(cursor: Cursor): Boolean

    fun reject(cursor: Cursor): Boolean
}
