/*
 * Lists the loop modes, cycles them for the loop button, and reads the current mode and whether a
 * next list exists from PlayingService.
 */
package app.landaria.player.Datas.enums

import app.landaria.player.Services.PlayingService

/**
 * What happens at the end of a track and of the list. Ordinals are stored: keep the order.
 */
enum class Loop {
    No, List, Track, NextStop, NextList;

    fun isNextType(): Boolean = this == NextStop || this == NextList

    /** The next mode in the loop button's cycle; the next-list modes only when available. */
    fun next(): Loop {
        // With no next list, count is 3, so Track (2) goes to No (0); with a next list, Track goes
        // to NextStop.
        val count = if (isNextAvailable()) values().size else NextStop.ordinal
        return values()[(ordinal + 1) % count]
    }

    companion object {
        /**
         * A stored ordinal that is out of range falls back to List.
         */
        fun fromOrdinal(ordinal: Int): Loop = values().getOrElse(ordinal) { List }

        /** The next-list modes need a list after the current one. */
        fun isNextAvailable(): Boolean = PlayingService.currentState().neighbour(true) != null

        fun endRegime(): Loop = PlayingService.loop
    }
}
