@file:JvmName("MultipleActionVkControllerKt")

package app.landaria.player.vk.helpers

import androidx.lifecycle.Lifecycle
import app.landaria.player.R
import app.landaria.player.Fragments.BaseFragment
import app.landaria.player.Utils.Errors
import app.landaria.player.Utils.Messages
import app.landaria.player.Utils.io
import app.landaria.player.vk.plugin.VkAudios
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable

fun Observable<Boolean>.startVkDeleteAction(
    audios: VkAudios,
    selected: BooleanArray,
    fragment: BaseFragment
) {
    startVkAction(fragment) {
        // Rows are removed only when the selection still matches the list length, so a selection
        // from a resized list cannot remove the wrong rows.
        if (audios.size() == selected.size) {
            audios.removeSelected(selected)
        }
    }
}

/**
 * onSuccess runs only when the result is true; false shows an error message instead.
 */
fun Observable<Boolean>.startVkAction(
    fragment: BaseFragment,
    onSuccess: () -> Unit
) {
    io()
        .bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
        .subscribe({ res ->
            if (res) {
                Messages.show(R.string.successfully)
                onSuccess()
            } else {
                Messages.show(R.string.error)
            }
        }, Errors.handler())
}
