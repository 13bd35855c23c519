/*
 * Round-trips a provisioning bundle. ProvisioningExporter reads categories, profiles, sync
 * servers, loadouts, shortcuts, waypoints and emergency pins from one database, and
 * ProvisioningCodec seals the result with a passphrase. After wiping storage, a
 * ProvisioningApplier built like the Sync tab's finds the sealed file in a folder and merges it.
 * The applier rejects a wrong or missing passphrase, and it offers only complete sealed bundles,
 * each only until applied.
 */
package com.quamevio.bastion.sync.provisioning

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.database.EmergencyPinKind
import com.quamevio.bastion.database.ToolLoadoutEntity
import com.quamevio.bastion.database.ToolShortcutEntity
import com.quamevio.bastion.database.WaypointEntity
import com.quamevio.bastion.database.endProcess
import com.quamevio.bastion.database.openAtStart
import com.quamevio.bastion.emergency.EmergencyPinRepository
import com.quamevio.bastion.standin.AndroidKeyStoreStandIn
import com.quamevio.bastion.sync.KeystoreCredentialStore
import com.quamevio.bastion.sync.SyncServerProfileRepository
import com.quamevio.bastion.sync.model.SourceKind
import com.quamevio.bastion.sync.model.SyncServerProfile
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProvisioningBundleTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The repositories, the credential store and the applier's stores all share these preferences,
     * and freshStart clears them.
     */
    private val prefs = app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
    /**
     * The passphrase is a char array because seal and apply both take one.
     */
    private val pass = "unit passphrase".toCharArray()

    /**
     * KeystoreCredentialStore needs this key store in place before any server is saved.
     */
    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    @After fun end() = endProcess()

    /**
     * A new repository is built on each call; they all read and write the same preferences.
     */
    private fun servers() = SyncServerProfileRepository(prefs, KeystoreCredentialStore(prefs))

    private fun exporter(db: BastionDatabase) = ProvisioningExporter(
        db.categoryDao(), db.waypointDao(), db.documentDao(), db.toolLoadoutDao(), db.toolShortcutDao(),
        ProfileRepository(prefs), servers(), db.emergencyPinDao(),
    )

    /** The applier over the pulled-bundle folder, as the Sync tab builds it. */
    private fun applier(db: BastionDatabase, dir: File) = ProvisioningApplier(
        dir, prefs, KeystoreCredentialStore(prefs),
        ProvisioningMerger(
            db.categoryDao(), db.waypointDao(), db.documentDao(), db.toolLoadoutDao(), db.toolShortcutDao(),
            ProfileRepository(prefs), servers(), EmergencyPinRepository(db.emergencyPinDao()), DeferredPinStore(prefs),
        ),
        RevocationProcessor(db.documentDao(), db.mapPackageDao(), EmergencyPinRepository(db.emergencyPinDao()), RevocationStore(prefs)),
    )

    /** A second device: the same app, started with nothing in it. */
    private fun freshStart(): BastionDatabase {
        // The database is closed through endProcess before its files are deleted, and clearing the
        // preferences drops the saved profiles and servers.
        endProcess()
        app.getDatabasePath("bastion.db").parentFile!!.listFiles()!!.forEach { it.delete() }
        prefs.edit().clear().commit()
        return openAtStart(app)
    }

    @Test
    fun sealedBundleMergesOnAnotherStartAndAWrongPassphraseIsRefused() = runBlocking {
        val hq = openAtStart(app)
        hq.categoryDao().insert(CategoryEntity("c1", "LIBRARY", "Drills", "red", false, 5))
        ProfileRepository(prefs).save(OperationalProfile(id = "north", name = "North"))
        servers().save(SyncServerProfile(id = "s1", name = "HQ", host = "127.0.0.1", remotePath = "/unit"), null, null)
        hq.toolLoadoutDao().upsert(ToolLoadoutEntity("l1", "Patrol", "north", isActive = true))
        hq.toolShortcutDao().upsert(ToolShortcutEntity("t1", "org.example.radio", "Radio", null, null, 0, false, "l1"))
        hq.waypointDao().upsert(WaypointEntity("w1", "Rally", 1.0, 2.0, "31N AA 1 2", "", null, 2L, false))
        EmergencyPinRepository(hq.emergencyPinDao()).run {
            pin(EmergencyPinKind.APP, "org.example.radio", true, null)
            pin(EmergencyPinKind.LOCATION, "w1", true, null)
        }
        // peek reads the source label from the sealed bytes without the passphrase.
        val sealed = ProvisioningCodec.seal(exporter(hq).export("Unit HQ"), pass)
        assertEquals("Unit HQ", ProvisioningCodec.peek(sealed).sourceLabel)

        val db = freshStart()
        // The new device already has server s1 with its own source kind and lane. The merge must
        // take the bundle's host but keep these local fields.
        servers().save(SyncServerProfile(id = "s1", name = "old", host = "10.0.0.1", sourceKind = SourceKind.LIBRARY, lane = "alpha"), null, null)
        val dir = File(app.filesDir, "sync/config").apply { mkdirs() }
        File(dir, ProvisioningBundle.GOLD_BUNDLE_NAME).writeBytes(sealed)
        val applier = applier(db, dir)
        val pending = applier.pending()!!
        // Neither a wrong passphrase nor a missing one consumes the pending bundle, so the same
        // pending value applies on the third try.
        assertEquals(ProvisioningApplier.ApplyOutcome.WrongPassphrase, applier.apply(pending, "not it at all".toCharArray()))
        assertEquals(ProvisioningApplier.ApplyOutcome.NeedsPassphrase, applier.apply(pending))

        val applied = applier.apply(pending, pass) as ProvisioningApplier.ApplyOutcome.Applied
        assertEquals(ProvisioningMerger.Result(1, 1, 1, 1, 1, 1, 2, 0), applied.result)
        // Built-in categories seeded at start are filtered out, leaving only the imported one.
        assertEquals(listOf("Drills"), db.categoryDao().getByModule("LIBRARY").filter { !it.isBuiltIn }.map { it.name })
        assertEquals("North", ProfileRepository(prefs).loadAll().single { it.id == "north" }.name)
        servers().loadAll().single().let {
            assertEquals("127.0.0.1", it.host)
            assertEquals(SourceKind.LIBRARY, it.sourceKind)
            assertEquals("alpha", it.lane)
        }
        // The loadout was active when exported but arrives inactive after the merge.
        assertFalse(db.toolLoadoutDao().getById("l1")!!.isActive)
        assertEquals("Radio", db.toolShortcutDao().getByLoadoutAndPackage("l1", "org.example.radio")?.customLabel)
        // Both pins land as global pins, compared here as "KIND:refId" strings.
        assertEquals(setOf("APP:org.example.radio", "LOCATION:w1"), db.emergencyPinDao().getGlobalOnce().map { "${it.kind}:${it.refId}" }.toSet())
        // Applied once: the same file is not offered again.
        assertNull(applier.pending())
    }

    @Test
    fun onlyWholeSealedBundlesAreOffered() = runBlocking {
        val db = openAtStart(app)
        val dir = File(app.filesDir, "sync/config").apply { mkdirs() }
        val sealed = ProvisioningCodec.seal(ProvisioningBundle(createdAt = 7L, sourceLabel = "Team"), pass)
        // A file whose content is not a bundle is ignored, and so is a bundle truncated by five
        // bytes.
        File(dir, "notes.bpb").writeText("not a bundle")
        File(dir, ProvisioningBundle.TEAM_BUNDLE_NAME).writeBytes(sealed.copyOf(sealed.size - 5))
        assertNull(applier(db, dir).pending())
        // The whole sealed file is offered, and its createdAt reads back as 7 without the
        // passphrase.
        File(dir, ProvisioningBundle.TEAM_BUNDLE_NAME).writeBytes(sealed)
        assertEquals(7L, applier(db, dir).pending()!!.info.createdAt)
    }
}
