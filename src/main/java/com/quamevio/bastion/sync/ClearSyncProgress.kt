/*
 * Clears the model's progress by setting its value to null.
 */
package com.quamevio.bastion.sync

fun clearSyncProgress(model: SyncViewModel) {
    model._progress.value = null
}
