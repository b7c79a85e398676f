/*
 * Updates the widget for the current track once its cover loads; does nothing when no track is
 * current.
 */
package app.landaria.player.Services

class UpdateWidgetAction(val service: PlayingService) {

    fun updateWidget() {
        val absAudio = PlayingService.currentAudioOrNull()
        if (absAudio == null)
            return

        service.doAfterLoadCover(absAudio, UpdateWidgetCallback(this)::updateWidget)
    }
}
