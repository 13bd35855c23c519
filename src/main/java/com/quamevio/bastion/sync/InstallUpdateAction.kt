/*
 * Binds one update APK to the install callback so it can serve as a no-argument click handler.
 */
package com.quamevio.bastion.sync

class InstallUpdateAction(
    private val installApk: (SyncedApk) -> Unit,
    private val update: SyncedApk,
) : () -> Unit {

    override fun invoke() {
        installApk(update)
    }
}
