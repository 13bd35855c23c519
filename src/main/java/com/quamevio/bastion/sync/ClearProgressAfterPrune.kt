/*
 * Sets the view model's shared progress value back to null after use.
 */
package com.quamevio.bastion.sync

fun clearProgressAfterPrune(model: SyncViewModel) {
    model._progress.value = null
}
