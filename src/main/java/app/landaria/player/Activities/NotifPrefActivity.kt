/*
 * Builds the notification settings screen in code. Each of the four lines gets a spinner that
 * picks what the line shows and checkboxes for bold and italic, all read from and written to the
 * wnotif_* preferences. Every change goes through save, which writes the preference and then asks
 * PlayingService to apply it. lineText turns a stored line type into text for a given track and
 * queue position.
 */
package app.landaria.player.Activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import app.landaria.player.App
import app.landaria.player.Datas.main.AbsAudio
import app.landaria.player.R
import app.landaria.player.Services.PlayingService

/**
 * The settings of the player notification's look (the wnotif_* preferences): what each of its four
 * lines shows, bold or italic. Each change is saved and the service redraws the notification
 * (Notif_prefChanged).
 */
class NotifPrefActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        val types = resources.getStringArray(R.array.notif_line_types)
        // Lines are numbered 0 to 3 in the keys but shown to the user as 1 to 4.
        for (line in 0..3) {
            list.addView(TextView(this).apply { text = getString(R.string.notif_line, line + 1) })
            list.addView(Spinner(this).apply {
                adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, types)
                // Uses the saved type, or this line's default, clamped into the list's range: with
                // 8 types, a value of 11 selects index 7. Passing false selects without animation.
                setSelection(minOf(App.prefs().getInt("wnotif_text_line$line", intArrayOf(1, 2, 5, 11)[line]), types.size - 1).coerceAtLeast(0), false)
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
                            save { putInt("wnotif_text_line$line", position) }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            })
            for ((key, label) in listOf("wnotif_text_bold$line" to R.string.bold, "wnotif_text_italic$line" to R.string.italic)) {
                list.addView(CheckBox(this).apply {
                    setText(label)
                    isChecked = App.prefs().getBoolean(key, key == "wnotif_text_italic3")
                    setOnCheckedChangeListener { _, checked -> save { putBoolean(key, checked) } }
                })
            }
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }

    private fun save(change: android.content.SharedPreferences.Editor.() -> Unit) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the service started next already reads the new value.
        App.prefs().edit().apply(change).apply()
        startService(Intent(this, PlayingService::class.java).setAction("app.landaria.player.action.Notif_prefChanged"))
    }

    /**
     * In lineText, any type above 4, or a negative one, shows the 1-based position: index 2 of a
     * count of 10 gives "3/10".
     */
    companion object {
        /** The text of a notification line of `lineType`: 0 none, 1 title, 2 artist, 3 album, 4 genre, else the position. */
        fun lineText(lineType: Int, audio: AbsAudio, count: Int, index: Int): String? = when (lineType) {
            0 -> null
            1 -> audio.title
            2 -> audio.artist
            3 -> audio.album
            4 -> audio.genre
            else -> "${index + 1}/$count"
        }
    }
}
