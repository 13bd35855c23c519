/*
 * Installs several test modules that differ in module id, contract range and signing key, then
 * runs one real ModuleScanner pass and checks each package's standing. The host is signed with
 * hostKey, so modules signed with that same key come out as PTG. The Field notes module, installed
 * with its default key, comes out as OUTSIDE and needs a warning. The rekeyed package has certs
 * accepted for its first key and is then reinstalled under a second key.
 */
package com.quamevio.bastion.modules

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.fieldnotes.FieldNotes
import com.example.fieldnotes.FieldNotesModule
import com.quamevio.bastion.contract.SigningCerts
import com.quamevio.bastion.modules.ModuleStanding.Allowed
import com.quamevio.bastion.modules.ModuleStanding.Refused
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleDiscoveryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val access = ModuleAccessStore(app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE))

    @Test
    fun discoveryClassifiesModules() {
        val hostKey = "host-key".toByteArray()
        FieldNotesModule.signHost(app, hostKey)
        FieldNotesModule.install(app)
        // Defaults: the id is the package's last segment (for example "ptgmaps" for
        // org.test.ptgmaps), the key is hostKey and the contract is 1..1, so each call changes
        // only the one fact under test.
        fun other(pkg: String, uid: Int, id: String? = pkg.substringAfterLast('.'), key: ByteArray = hostKey, contract: IntRange? = 1..1) =
            FieldNotesModule.install(app, FieldNotes(), pkg, id, uid, key, contract, label = pkg)
        other("org.test.ptgmaps", 10_401)
        other("org.test.noid", 10_402, id = null)
        // A contract range of 2..3 shares no level with the version 1 the allowed modules agree
        // on, hence NO_VERSION_IN_COMMON.
        other("org.test.newer", 10_403, contract = 2..3)
        other("org.test.rekeyed", 10_404, key = "first".toByteArray())
        // The first key's certs are accepted here, so the reinstall on the next line is seen as a
        // key change rather than a new module.
        access.accept("org.test.rekeyed", SigningCerts.sha256Of(app, "org.test.rekeyed"))
        other("org.test.rekeyed", 10_404, key = "second".toByteArray())

        val standing = ModuleScanner(app, access).scan().associate { it.packageName to it.standing }
        assertEquals(Allowed(ModuleSigner.PTG, 1, needsWarning = false, holdsInternet = true), standing["org.test.ptgmaps"])
        assertEquals(Allowed(ModuleSigner.OUTSIDE, 1, needsWarning = true, holdsInternet = true), standing[FieldNotesModule.PACKAGE])
        assertEquals(Refused(RefusalReason.NO_MODULE_ID), standing["org.test.noid"])
        assertEquals(Refused(RefusalReason.NO_VERSION_IN_COMMON), standing["org.test.newer"])
        assertEquals(Refused(RefusalReason.KEY_CHANGED), standing["org.test.rekeyed"])
        // Exactly the five installed packages are classified, and none is left out or added.
        assertEquals(5, standing.size)
    }
}
