package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.provisioning.ProvisioningApplier

/**
 * The provisioning change awaiting the worker's consent, as reported by the applier.
 */
internal fun SyncViewModel.pendingProvisioning(): ProvisioningApplier.Pending? =
    applier.pending()
