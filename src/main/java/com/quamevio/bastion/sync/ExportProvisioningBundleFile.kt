package com.quamevio.bastion.sync

import android.app.Application
import com.quamevio.bastion.sync.provisioning.ProvisioningCodec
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
    // A blank label, including whitespace only, falls back to "Unit HQ".
    val bundle = model.exporter.export(
        sourceLabel.ifBlank { "Unit HQ" },
        model.license.activeLicenseCode(),
        model.revocationStore.issues(),
    )
    val sealed = ProvisioningCodec.seal(bundle, passphrase.toCharArray())
    val dir = File(model.getApplication<Application>().cacheDir, "provisioning").apply { mkdirs() }
    // The millisecond timestamp gives each export its own file. Two exports in the same
    // millisecond share a name, and the later one overwrites.
    val out = File(dir, "bastion_config_${System.currentTimeMillis()}.bpb")
    out.writeBytes(sealed)
    return out
}
