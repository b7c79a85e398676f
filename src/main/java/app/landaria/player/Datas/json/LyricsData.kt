package app.landaria.player.Datas.json

/**
 * A song's lyrics as found on a lyrics site, sent to the worker server as JSON.
 */
class LyricsData(val title: String = "", val url: String = "", val lyrics: String = "")
