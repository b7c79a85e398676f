/*
 * Adapts a Kotlin lambda to View.OnClickListener and passes the clicked view straight through.
 */
package app.landaria.player.vk.fragments

import android.view.View

private class FunctionClickListener(private val callback: (View?) -> Unit) : View.OnClickListener {
    override fun onClick(view: View?) {
        callback(view)
    }
}
