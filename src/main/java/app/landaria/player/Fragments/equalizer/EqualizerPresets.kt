/*
 * Three constant getters with no state. Changing a key leaves any value saved under the old key
 * unread.
 */
package app.landaria.player.Fragments.equalizer

/**
 * Where the equalizer's chosen preset is kept in the preferences: its position, and its name in
 * the language of the settings. Position 0 is the unsaved preset, the user's own values.
 */
object EqualizerPresets {
    fun presetPositionKey() = "equalizer_preset_pos"

    fun presetNameKey() = "equalizer_preset_name"

    fun unsavedPresetPosition() = 0
}
