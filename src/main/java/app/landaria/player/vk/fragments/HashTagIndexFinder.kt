package app.landaria.player.vk.fragments

/**
 * Finds the end of a hash tag as the nearest of several terminator characters.
 */
internal class HashTagIndexFinder(private val text: String) {

	/**
	 * Searching first hash tag ending index.
	 * Starting search from [startIndex] and using collection [charArray]
	 * to search.
	 * Return index in [text] for ending of hash tag.
	 * And if ending index is not found then
	 * return [defaultIndex]
	 *
	 * @param startIndex starting searching position
	 * @param charArray collection for indexing char search
	 * @param defaultIndex default value for no finding result
	 */
	fun findNextHashTagIndex(startIndex: Int, charArray: CharArray,
			defaultIndex: Int): Int {
		// -1 means no terminator has been found yet.
		var result = -1

		for (char in charArray) {
			val index = text.indexOf(char, startIndex)

			if (index == -1) continue

			if (result == -1) {
				result = index
				continue
			}

			if (index < result) {
				result = index
			}
		}

		// Example: text "#a b,c", startIndex 1, chars ' ' and ',' gives 2. An empty charArray
		// gives defaultIndex.
		return if (result != -1) {
			result
		} else {
			defaultIndex
		}
	}
}
