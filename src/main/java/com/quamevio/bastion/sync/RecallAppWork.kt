package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.provisioning.ProvisioningBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Recalls [app]: collects the MD5s of the matching synced copies off the main thread, records
 * the revocation, blocks the app up to the cutoff version and asks for the recall to be sent.
 */
internal suspend fun SyncViewModel.recallAppWork(
    thisAndOlder: Boolean,
    app: SyncedApk,
    reason: String,
) {
    // The cutoff includes this build only when recalling this build and older.
    val maxBadCode = if (thisAndOlder) app.versionCode else app.versionCode - 1
    // Hashing runs on IO; copies whose MD5 comes back null are left out.
    val bad = withContext(Dispatchers.IO) {
        AppSyncRepository.listSyncedApks(getApplication())
            .filter { it.packageName == app.packageName && it.versionCode <= maxBadCode }
            .mapNotNull { SyncIndex.fileMd5(it.file) }
    }
    // With versionCode 12, thisAndOlder false gives cutoff 11, so build 12 stays allowed.
    revocationStore.addIssue(
        ProvisioningBundle.Revocation(
            kind = "APP",
            ref = app.packageName,
            reason = reason,
            maxVersion = maxBadCode,
        ),
        "${app.label}${if (thisAndOlder) " ${app.versionName ?: app.versionCode} and older"
            else " older than ${app.versionName ?: app.versionCode}"}",
        bad,
    )
    // Blocks with the same cutoff recorded in the revocation.
    revocationStore.blockApp(app.packageName, maxBadCode)
    RecallSender.request()
}
