/*
 * Rx function that ignores its Unit input and returns the same stored feed items observable on
 * every call.
 */
package app.landaria.player.vk.fragments

import app.landaria.player.vk.api.model.Feed
import app.landaria.player.vk.api.model.ItemsResponse
import io.reactivex.Observable
import io.reactivex.functions.Function

internal class ReturnObservableMapper(
		val observable: Observable<ItemsResponse<Feed>>)
	: Function<Unit, Observable<ItemsResponse<Feed>>> {
	override fun apply(t: Unit): Observable<ItemsResponse<Feed>> = observable
}
