/*
 * Any number other than 1 or 3, negatives included, counts as not shuffled.
 */
package app.landaria.player.Datas.states

object ShuffleState {
    /** Queue states 1 and 3 are the shuffled ones of the pairs 0/1 and 2/3. */
    fun isShuffle(queueState: Int): Boolean = queueState == 1 || queueState == 3
}
