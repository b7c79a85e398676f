/*
 * Supplies a 40 dp offset, converted to pixels, as a float.
 */
package app.landaria.player.vk.fragments

import app.landaria.player.Utils.ResourceHelper

internal class ImageSwitcherOffset {
	val imageSwitcherOffset: Float
		get() {
			return ResourceHelper.dpToPx(40).toFloat()
		}
}
