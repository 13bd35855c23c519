/*
 * Exercises ModuleHostService as a bound module sees it, through the AIDL binder bindHost returns.
 * Calls are attributed to the module by setting Binder's calling uid to its uid. The test walks
 * the module from installed but not let in (host info with accepted false, identity refused),
 * through an access request that hands back a bridge PendingIntent. It continues to let in with
 * only "identity", and finally to a PIN plus App Lock, where calls report locked.
 */
package com.quamevio.bastion.modules

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.example.fieldnotes.FieldNotesModule
import com.quamevio.bastion.core.security.LockController
import com.quamevio.bastion.core.security.PinManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class ModuleHostServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var modules: ModuleHost

    /**
     * Fetches the shared host before each test so letIn and the binder act on the same instance.
     */
    @Before fun start() { modules = startModules(app) }

    @Test
    fun aModuleBindsTheHostAndIsGated() {
        FieldNotesModule.install(app)
        // Every binder call below counts as coming from the module's uid, which the service uses
        // to find the caller.
        ShadowBinder.setCallingUid(FieldNotesModule.UID)
        // Binding with an unrelated action yields no binder at all.
        assertNull(Robolectric.buildService(ModuleHostService::class.java).create().get().onBind(Intent("other")))
        val host = bindHost()

        val info = host.hostInfo()
        // Before letIn, hostInfo still answers: status 0, contract level 2, version name "1.2.3"
        // and accepted false.
        assertEquals(listOf(0, 2, "1.2.3", false), listOf(info.getInt("status"), info.getInt("contractLevel"), info.getString("hostVersionName"), info.getBoolean("accepted")))
        assertEquals(2, host.identity().getInt("status")) // not let in yet
        // The access request does not grant anything itself; it returns a launch PendingIntent
        // whose saved intent targets ModuleBridgeActivity with authority "access".
        val access = host.requestAccess(Answers())
        assertEquals(0, access.getInt("status"))
        val bridge = shadowOf(access.getParcelable("launch", PendingIntent::class.java)).savedIntent
        assertEquals(ModuleBridgeActivity::class.java.name, bridge.component?.className)
        assertEquals("access", bridge.data?.authority)

        letIn(modules, FieldNotesModule.PACKAGE, setOf("identity"))
        val identity = host.identity()
        // With only "identity" granted, identity answers status 0 in standalone mode with an empty
        // callsign.
        assertEquals(listOf(0, "standalone", "STANDALONE", ""), listOf(identity.getInt("status"), identity.getString("mode"), identity.getString("role"), identity.getString("callsign")))
        assertTrue(host.themeTokens().containsKey("primary"))
        assertEquals(3, host.share("text", null, Answers()).getInt("status")) // share not granted
        assertEquals(3, host.panelBack().getInt("status")) // panel neither granted nor PTG's

        // With a PIN and App Lock on, the module's calls answer "locked" until it is unlocked for.
        PinManager(app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)).setPin("2468")
        LockController.setEnabled(true)
        // The same identity call that gave 0 above now gives 1.
        assertEquals(1, host.identity().getInt("status"))
        assertTrue(host.hostInfo().getBoolean("locked"))
    }
}
