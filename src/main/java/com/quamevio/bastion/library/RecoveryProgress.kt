/*
 * Publishes a running recovery state carrying the pre, scanned and total counts.
 */
package com.quamevio.bastion.library

internal fun LibraryViewModel.setRecoveryRunning(pre: Int, scanned: Int, total: Int) {
    _recovery.value = LibraryViewModel.RecoveryState(
        LibraryViewModel.RecoveryPhase.RUNNING,
        pre, scanned, total,
    )
}
