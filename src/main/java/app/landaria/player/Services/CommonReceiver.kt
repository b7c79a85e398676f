package app.landaria.player.Services

import app.landaria.player.App
import io.marketing.dialogs.PostParams
import java.util.Locale

class CommonReceiver {
    companion object {
        /** The parameters that every request to the app's server carries: the app and the language. */
        fun addParams(params: PostParams) {
            params.add("package", App.instance.packageName)
            params.add("lang", Locale.getDefault().language)
        }
    }
}
