package com.quamevio.bastion.sync

import android.app.Application
import java.io.File

/**
 * Builds a provisioning bundle from the active license code and the stored
 * revocations, seals it under [passphrase] and writes it to the cache directory.
 * A blank [sourceLabel] falls back to "Unit HQ".
 */
suspend fun exportProvisioningBundleFile(
    model: SyncViewModel,
    sourceLabel: String,
    passphrase: String,
): File {
    val sealed = model.sealBundle(sourceLabel, passphrase)
    val dir = File(model.getApplication<Application>().cacheDir, "provisioning").apply { mkdirs() }
    // The millisecond timestamp gives each export its own file. Two exports in the same
    // millisecond share a name, and the later one overwrites.
    val out = File(dir, "bastion_config_${System.currentTimeMillis()}.bpb")
    out.writeBytes(sealed)
    return out
}
