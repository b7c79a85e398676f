/*
 * Clickable span for a hashtag in news text: a tap opens a search result fragment for that tag,
 * and the tag is drawn without an underline.
 */
package app.landaria.player.vk.fragments

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import app.landaria.player.Fragments.editArguments

internal class HashTagClickableSpan(val adapter: NewsVkFragment.NewsVkAdapter,
		val hashTag: String) : ClickableSpan() {
	override fun onClick(widget: View) {
		// Searches for the tag text without its leading character
		VkSearchResultFragment()
				.withState(adapter.fragment.state.copy(type = 17,
						query = hashTag.substring(1)))
				.also {
					// The new fragment's arguments are filled from the current fragment before the
					// fragment is shown.
					it.editArguments {
						adapter.fragment.fillArguments(this)
					}
				}.also {
					adapter.fragment.showFragment(it, true)
				}
	}

	override fun updateDrawState(ds: TextPaint) {
		ds.isUnderlineText = false
	}

}
