/*
 * Wraps the covers-cache clearing task as an Rx Action by handing it to coverLinks().runTask.
 */
package app.landaria.player.Fragments

import app.landaria.player.App

import io.reactivex.functions.Action

internal object ClearCoversCacheAction : Action {

    override fun run() {
        App.coverLinks().runTask(true, ClearCoversCacheTask)
    }

}
