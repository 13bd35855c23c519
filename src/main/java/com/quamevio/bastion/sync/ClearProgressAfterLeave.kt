/*
 * Resets the view model's progress value to null, leaving other state untouched.
 */
package com.quamevio.bastion.sync

fun clearProgressAfterLeave(model: SyncViewModel) {
    model._progress.value = null
}
