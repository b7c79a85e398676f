// Stand-in for the app's API server (api.player.example): the store's theme list, the JSON of the theme
// files and the files themselves, the monetization settings, and the licence endpoints, which refuse
// every licence.
package stubs.server

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ApiServerStandIn {
    val themes = listOf(
            Theme("dark", "Dark", "<en>A dark theme for the night</en><ru>Тёмная тема для ночи</ru>", null, 10150, "app.landaria.theme.dark"),
            Theme("neon", "Neon", "<en>Bright neon colours</en><de>Helle Neonfarben</de>", "landaria_theme_neon", 10120, "app.landaria.theme.neon"))

    class Theme(val id: String, val title: String, val description: String, val sku: String?, val version: Int, val packageName: String)

    /** The answer to [request], or null when the path is not the API's. */
    fun dispatch(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl
        val path = url.encodedPath()
        return when {
            path == "/api/themes" -> json(JSONArray(themes.map { theme ->
                JSONObject().put("id", theme.id).put("title", theme.title).put("description", theme.description)
                        .put("type", if (theme.sku != null) "paid" else "free")
                        .put("skus", JSONArray(listOfNotNull(theme.sku))).put("currencyCode", "USD")
                        .put("packageNames", JSONArray(listOf(theme.packageName)))
            }).toString())
            path == "/api/themes/apks" -> json(JSONObject().apply {
                themes.forEach { theme ->
                    put(theme.id, JSONObject().put("version", theme.version)
                            .put("url", url.resolve("/themes/${theme.packageName}.apk").toString()))
                }
            }.toString())
            path == "/api/monetization" -> json(JSONObject().put("googleApproved", true).toString())
            path.startsWith("/themes/") -> themes.firstOrNull { path == "/themes/${it.packageName}.apk" }
                    ?.let { MockResponse().setBody(Buffer().write(themeFile(it))) }
                    ?: MockResponse().setResponseCode(404)
            path.startsWith("/api/license/") && request.method == "POST" -> MockResponse().setBody("error")
            else -> null
        }
    }

    /** A theme's file: its id and version over some kilobytes, so that the download shows progress. */
    fun themeFile(theme: Theme): ByteArray = "${theme.packageName} ${theme.version}\n".repeat(4000).toByteArray()

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
}
