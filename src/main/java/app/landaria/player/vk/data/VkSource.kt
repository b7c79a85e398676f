package app.landaria.player.vk.data

import app.landaria.player.vk.api.model.VkAudio

/** Where a VK track plays from; fromVk when the address came from VK rather than the cache. */
class VkSource(val url: String, val audio: VkAudio, val fromVk: Boolean)
