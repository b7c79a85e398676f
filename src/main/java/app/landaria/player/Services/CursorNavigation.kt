package app.landaria.player.Services

import android.database.Cursor

object CursorNavigation {

  /**
   * For forward true, accept steps forward and reject moves to the first row. For false, accept steps
   * back and reject moves to the last row. Every move returns false on an empty cursor.
   */
  fun createCursorNavigator(
    forward: Boolean
  ): CursorFilter {
    return when (forward) {
      true ->
        object :
            CursorFilter {
          override fun accept(cursor: Cursor): Boolean {
            return cursor.moveToNext()
          }

          override fun reject(cursor: Cursor): Boolean {
            return cursor.moveToFirst()
          }
        }
      else ->
        object :
            CursorFilter {
          override fun accept(cursor: Cursor): Boolean {
            return cursor.moveToPrevious()
          }

          override fun reject(cursor: Cursor): Boolean {
            return cursor.moveToLast()
          }
        }
    }
  }
}
