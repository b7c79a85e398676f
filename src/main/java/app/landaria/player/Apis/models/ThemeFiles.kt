/*
 * Lays out downloaded themes under the app's files/themes folder, which is created on every call:
 * the .apk, its .apk.tmp download file, and a .json file holding the package and the path.
 */
package app.landaria.player.Apis.models

import app.landaria.player.App
import app.landaria.player.ThemeInfo
import java.io.File
import okhttp3.HttpUrl
import org.json.JSONObject

/**
 * Where downloaded themes lie: each theme's file, the temporary file it is downloaded to, and its info.
 */
private fun themesDir() = File(App.instance.filesDir, "themes").also { it.mkdirs() }

fun getThemeFile(themeName: String) = File(themesDir(), "$themeName.apk")

fun getThemeTempFile(themeName: String) = File(themesDir(), "$themeName.apk.tmp")

/** The theme's package is its file's name in the URL, and its path the URL's path. */
fun themeInfoFromUrl(url: String): ThemeInfo {
    val path = HttpUrl.get(url).encodedPath()
    // For a URL path /a/b/dark.apk, the package is dark and the path stays /a/b/dark.apk.
    return ThemeInfo(path.substringAfterLast('/').removeSuffix(".apk"), path)
}

fun saveThemeInfo(themeName: String, info: ThemeInfo) {
    File(themesDir(), "$themeName.json").writeText(
            JSONObject().put("package", info.themePackage).put("path", info.themePath).toString())
}
