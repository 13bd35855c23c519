/*
 * Clears the view model's shared progress value by setting it to null.
 */
package com.quamevio.bastion.sync

fun clearProgressAfterCuration(model: SyncViewModel) {
    model._progress.value = null
}
