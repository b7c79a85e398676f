/*
 * Null-safe equality: Kotlin's == calls equals and treats two nulls as equal.
 */
package app.landaria.player.Utils

object EqualityUtils {
    fun areEqual(first: Any?, second: Any?): Boolean = first == second
}
