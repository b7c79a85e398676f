/*
 * Derives a colour pair for drawing text over a cover image.
 */
package app.landaria.player.Utils

import android.graphics.Bitmap
import android.graphics.Color

object PaletteUtils {
    /** The cover's average colour as background, with black or white text, whichever reads. */
    fun extractColors(bitmap: Bitmap): ColorUtils.ColorPair {
        val pixel = Bitmap.createScaledBitmap(bitmap, 1, 1, true).getPixel(0, 0)
        // Weighted luminance from 0 to 1: pure red gives about 0.3 and takes white text (-1),
        // while yellow gives about 0.89 and takes the dark text colour.
        val luminance = (0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)) / 255
        // Setting the alpha byte to full makes the background opaque.
        return ColorUtils.ColorPair(pixel or -0x1000000, if (luminance > 0.5) -14013884 else -1)
    }
}
