// Stand-in for MarketingDialogManager of the marketing-dialogs library (io.marketing.dialogs), which
// no registry serves: it shows no dialog and keeps only the time from which none is shown for now.
package io.marketing.dialogs

import android.content.SharedPreferences

object MarketingDialogManager {
    fun disableForNow(prefs: SharedPreferences) {
        prefs.edit().putLong("marketing_dialog_disabled_at", System.currentTimeMillis()).apply()
    }
}
