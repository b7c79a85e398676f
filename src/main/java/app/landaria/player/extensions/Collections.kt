/*
 * Copies any List into a new ArrayList, a shallow copy whose own edits leave the source list
 * unchanged.
 */
package app.landaria.player.extensions

fun <T> toArrayList(list: List<T>): ArrayList<T> = ArrayList(list)
