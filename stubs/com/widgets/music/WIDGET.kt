/*
 * Stand-in for the contract of the outside music widgets (com.widgets.music), which can't be had
 * here: the metadata value that marks a cover as the player's default one.
 */
package com.widgets.music

object WIDGET {
    const val METADATA_VALUE_COVER_DEFAULT = 1L
}
