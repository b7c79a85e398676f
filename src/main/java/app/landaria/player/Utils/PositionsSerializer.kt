/*
 * Turns lists of integers into a string and back.
 */
package app.landaria.player.Utils

/**
 * Stores a list of positions as comma-separated numbers.
 */
object PositionsSerializer {
    fun serialize(positions: List<Int>): String = positions.joinToString(",")

    /**
     * "3,1,4" gives [3, 1, 4], and null or empty gives an empty list; a piece that isn't a number
     * throws NumberFormatException.
     */
    fun parse(text: String?): ArrayList<Int> =
            if (text.isNullOrEmpty()) ArrayList() else text.split(',').mapTo(ArrayList()) { it.toInt() }
}
