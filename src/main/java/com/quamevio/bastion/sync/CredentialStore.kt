package com.quamevio.bastion.sync

/** Stores per-profile passwords and key passphrases, and the single provisioning passphrase. */
interface CredentialStore {
    fun putPassword(profileId: String, password: String?)
    fun getPassword(profileId: String): String?

    fun getProvisioningPassphrase(): String?
    fun putProvisioningPassphrase(passphrase: String?)
    /**
     * Lets callers learn whether a passphrase is stored without reading it back.
     */
    fun hasProvisioningPassphrase(): Boolean

    fun putKeyPassphrase(profileId: String, passphrase: String?)
    fun getKeyPassphrase(profileId: String): String?

    fun clear(profileId: String)
}
