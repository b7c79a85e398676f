/*
 * Points a service address at the host that the landaria.server property names, keeping the path
 * after the host and turning https into http; while the property is unset, the address returns
 * unchanged.
 */
package app.landaria.player.Apis

/**
 * The one setting that points the app's servers (the API, the lyrics worker and the lyrics source) at
 * another host: the system property `landaria.server`, as host:port of a plain-HTTP server. Unset,
 * the addresses that the code gives stand.
 */
const val SERVER_PROPERTY = "landaria.server"

fun serverUrl(url: String): String {
    val server = System.getProperty(SERVER_PROPERTY) ?: return url
    val scheme = url.substringBefore("://")
    val path = url.substringAfter("://").substringAfter('/', "")
    return (if (scheme == "https") "http" else scheme) + "://" + server + "/" + path
}
