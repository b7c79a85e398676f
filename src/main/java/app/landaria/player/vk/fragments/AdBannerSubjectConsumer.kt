/*
 * Feeds one received dialog ad banner into an AsyncSubject and then completes it.
 */
package app.landaria.player.vk.fragments

import app.landaria.player.Helpers.ad.AdController
import io.reactivex.functions.Consumer
import io.reactivex.subjects.AsyncSubject

internal class AdBannerSubjectConsumer(val subject: AsyncSubject<AdController.DialogAdBanner>)
	: Consumer<AdController.DialogAdBanner> {
	override fun accept(t: AdController.DialogAdBanner) {
		subject.onNext(t)
		// An AsyncSubject emits nothing until it completes, and then emits only its last value.
		subject.onComplete()
	}
}
