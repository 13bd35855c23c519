/*
 * Clears the progress value held by the view model, setting it to null.
 */
package com.quamevio.bastion.sync

fun clearProgressAfterRoster(model: SyncViewModel) {
    model._progress.value = null
}
