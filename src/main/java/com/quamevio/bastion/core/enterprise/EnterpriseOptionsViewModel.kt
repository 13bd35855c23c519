/*
 * Exposes the device's enterprise license state and its team/role identity to a screen as
 * StateFlows, all backed by one private preferences file. Each flow is seeded once at
 * construction. After that, each mutator writes through LicenseManager or EnterpriseIdentityStore
 * and then republishes, so the flows only reflect changes made through this view model. License
 * entry reports its result through message, which the UI resets with clearMessage.
 */
package com.quamevio.bastion.core.enterprise

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.quamevio.bastion.core.license.LicenseManager
import com.quamevio.bastion.sync.KeystoreCredentialStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Backs the Enterprise Options screen: the enterprise license plus the team/role identity and
 * callsign held in [EnterpriseIdentity].
 */
class EnterpriseOptionsViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    private val license = LicenseManager(prefs)
    private val credentials = KeystoreCredentialStore(prefs)
    private val store = EnterpriseIdentityStore(prefs)

    /**
     * Also true for an expired enterprise license, because isEnterpriseUnlocked counts Expired
     * tokens as unlocked.
     */
    private val _unlocked = MutableStateFlow(license.isEnterpriseUnlocked())
    val unlocked: StateFlow<Boolean> = _unlocked.asStateFlow()

    private val _unitId = MutableStateFlow(license.activeLicense()?.unitId)
    val unitId: StateFlow<String?> = _unitId.asStateFlow()

    /**
     * This is a snapshot refreshed only by enterLicense and clearLicense, so an expiry that passes
     * while the screen is open does not change it.
     */
    private val _licenseStatus = MutableStateFlow(license.status())
    val licenseStatus: StateFlow<LicenseManager.Status> = _licenseStatus.asStateFlow()

    private val _identity = MutableStateFlow(store.load())
    val identity: StateFlow<EnterpriseIdentity> = _identity.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    fun clearMessage() { _message.value = null }

    // --- License ---
    fun enterLicense(code: String) {
        // A Rejected outcome leaves the stored license and every license flow untouched; enter
        // only writes preferences for an ENTERPRISE token.
        when (val outcome = license.enter(code)) {
            is LicenseManager.EnterOutcome.Activated -> {
                _unlocked.value = true
                _unitId.value = outcome.token.unitId
                // Re-read from storage rather than set to Active, so it matches what status()
                // computes for the code just stored.
                _licenseStatus.value = license.status()
                _message.value = "Enterprise license activated for unit ${outcome.token.unitId}."
            }
            is LicenseManager.EnterOutcome.Rejected -> _message.value = outcome.message
        }
    }

    fun clearLicense() {
        license.clear()
        _unlocked.value = false
        _unitId.value = null
        _licenseStatus.value = LicenseManager.Status.None
    }

    // --- Provisioning passphrase ---
    fun hasProvisioningPassphrase(): Boolean = credentials.hasProvisioningPassphrase()
    /**
     * No flow tracks this; callers re-query hasProvisioningPassphrase after setting it.
     */
    fun setProvisioningPassphrase(passphrase: String?) { credentials.putProvisioningPassphrase(passphrase) }

    // --- Identity ---
    fun setCallsign(callsign: String) { store.setCallsign(callsign); _identity.value = store.load() }
    /**
     * Each identity mutator reloads the whole identity from the store instead of patching the
     * cached value, so the flow matches what was persisted.
     */
    fun switchTeam(teamName: String) { store.setTeam(teamName); _identity.value = store.load() }
    fun addTeam(teamName: String) { store.addTeam(teamName); _identity.value = store.load() }
    fun removeTeam(teamName: String) { store.removeTeam(teamName); _identity.value = store.load() }
    fun setRole(role: EnterpriseRole) { store.setRole(role); _identity.value = store.load() }

    // Role+team selectors — delegate to the store, then reload the identity (selectRole snaps to
    // the first team held for that role, or "" if none; addGrant/removeGrant edit manual grants).
    fun selectRole(role: EnterpriseRole) {
        // Read from the cached identity before any write. For example, a role with no held teams
        // gives "", which is then stored as the active team.
        val firstTeam = _identity.value.teamsForRole(role).firstOrNull().orEmpty()
        store.setRole(role)
        store.setTeam(firstTeam)
        // A single reload after both writes means collectors see one emission with the new role
        // and team together.
        _identity.value = store.load()
    }
    fun selectTeam(teamName: String) { store.setTeam(teamName); _identity.value = store.load() }
    fun selectGrant(team: String?, role: EnterpriseRole) {
        store.setActive(team, role)
        _identity.value = store.load()
    }
    fun addGrant(team: String?, role: EnterpriseRole) {
        store.addManualGrant(team, role)
        _identity.value = store.load()
    }
    fun removeGrant(team: String?, role: EnterpriseRole) {
        store.removeManualGrant(team, role)
        _identity.value = store.load()
    }
}
