package app.landaria.player.vk.fragments

/** The posts with a hashtag (type 17, the tag without its '#' as the query). */
class VkSearchResultFragment : NewsVkFragment()
