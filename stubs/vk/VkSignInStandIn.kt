// Stand-in for VK's sign-in service: signs in the local account of stubs/vk/vk_data.json at once,
// with no password, and answers as the service answers the app (user_id, login).
package stubs.vk

import android.content.Intent
import org.json.JSONObject
import java.io.File

object VkSignInStandIn {
    fun signIn(): Intent {
        val account = JSONObject(File("stubs/vk/vk_data.json").readText()).getJSONObject("account")
        return Intent().putExtra("user_id", account.getLong("id")).putExtra("login", account.getString("login"))
    }
}
