/*
 * Reads the news description hashtag color from the context's theme attribute each time the
 * property is read.
 */
package app.landaria.player.vk.fragments

import android.content.Context
import app.landaria.player.R
import app.landaria.player.Utils.ResourceHelper

internal class DescriptionHashTagColor(private val context: Context) {
	val descriptionHashTagColor: Int
		get() {
			return ResourceHelper.getAttrColor(R.attr.vk_news_description_hashtag_color, context)
		}
}
