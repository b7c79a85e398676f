/*
 * Holds the signed-in VK account. Its single instance reads the user id and login from the
 * preferences on every access, so logIn and logOut are seen at once by every reader. A user id of
 * 0 means signed out.
 */
package app.landaria.player.vk.data

import app.landaria.player.App

/**
 * The signed-in VK account, kept in the preferences.
 */
class VkAccount private constructor() {
    /**
     * logOut removes the id, so the default 0 applies and this turns false.
     */
    val isLoggedIn: Boolean get() = userId != 0L
    val userId: Long get() = App.prefs().getLong("vk_user_id", 0L)
    val login: String? get() = App.prefs().getString("vk_login", null)

    fun logIn(userId: Long, login: String) {
        App.prefs().edit().putLong("vk_user_id", userId).putString("vk_login", login).apply()
    }

    fun logOut() {
        App.prefs().edit().remove("vk_user_id").remove("vk_login").apply()
    }

    companion object {
        private val instance = VkAccount()

        fun getInstance(): VkAccount = instance
    }
}
