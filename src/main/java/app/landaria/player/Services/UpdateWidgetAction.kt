package app.landaria.player.Services

class UpdateWidgetAction(val service: PlayingService) {

    fun updateWidget() {
        val absAudio = PlayingService.currentAudio()
        // With no current audio there is nothing to show.
        if (absAudio == null)
            return

        service.loadAudioWithCallback(absAudio, UpdateWidgetCallback(this)::updateWidget)
    }
}
