/*
 * Fetches the model's sealed bundle for the label, possibly null.
 */
package com.quamevio.bastion.sync

suspend fun sealedBundleBytes(model: SyncViewModel, label: String): ByteArray? =
    model.sealedBundleOrNull(label)
