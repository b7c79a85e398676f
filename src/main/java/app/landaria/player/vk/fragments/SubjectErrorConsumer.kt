/*
 * Passes an error into the AsyncSubject, which ends it, so subscribers receive that error and no
 * banner.
 */
package app.landaria.player.vk.fragments

import app.landaria.player.Helpers.ad.AdController
import io.reactivex.functions.Consumer
import io.reactivex.subjects.AsyncSubject

internal class SubjectErrorConsumer(val subject: AsyncSubject<AdController.DialogAdBanner>)
	: Consumer<Throwable> {
	override fun accept(t: Throwable) {
		subject.onError(t)
	}
}
