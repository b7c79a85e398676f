/*
 * Singleton error consumer that logs a failure to fetch the admob banner.
 */
package app.landaria.player.vk.fragments

import app.landaria.player.Helpers.Logger
import io.reactivex.functions.Consumer

internal object AdmobErrorLogger : Consumer<Throwable> {
	override fun accept(t: Throwable) {
		Logger.error("Error during admob banner getting", t)
	}
}
