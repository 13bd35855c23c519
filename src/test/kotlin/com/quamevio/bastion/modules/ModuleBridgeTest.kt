/*
 * Robolectric tests of ModuleBridgeActivity, through which the FieldNotes test module asks the
 * user for things on screen: access, picking a host item, opening one, handling a missing one, and
 * sharing. Each test binds the host, makes a request, and launches the bridge from the
 * PendingIntent in the Bundle the request returns. Replies arrive in an Answers collector. The
 * test checks them along with the host's later answers and the database.
 */
package com.quamevio.bastion.modules

import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.fieldnotes.FieldNotesModule
import com.quamevio.bastion.contract.SigningCerts
import com.quamevio.bastion.database.WaypointEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowBinder

/** The on-screen requests a module makes through ModuleBridgeActivity. */
@RunWith(RobolectricTestRunner::class)
class ModuleBridgeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var modules: ModuleHost
    private val pkg = FieldNotesModule.PACKAGE

    /**
     * After this, Binder.getCallingUid returns the module's uid, so host calls appear to come from
     * the module.
     */
    @Before fun start() {
        modules = startModules(app)
        FieldNotesModule.install(app)
        ShadowBinder.setCallingUid(FieldNotesModule.UID)
    }


    /** Opens the bridge the way the module fires the launch handle it was given. */
    private fun bridge(answer: Bundle, then: () -> Unit) {
        // Robolectric's shadow gives back the Intent inside the PendingIntent; that Intent
        // launches the activity, and use closes the scenario once then returns.
        val launch = answer.getParcelable("launch", PendingIntent::class.java)!!
        ActivityScenario.launch<ModuleBridgeActivity>(shadowOf(launch).savedIntent).use { then() }
    }

    /**
     * An item reference in the kind and id form that open and missingItemScreen take.
     */
    private fun ref(kind: String, id: String) = Bundle().apply { putString("kind", kind); putString("id", id) }

    @Test
    fun accessFlowWarnsWithTheKeyThenGrantsTheSwitchedOnCapabilities() {
        val host = bindHost()
        val answers = Answers()
        bridge(host.requestAccess(answers)) {
            compose.onNodeWithText("OUTSIDE MODULE").assertExists()
            // The warning shows the module's one SHA-256 signing certificate in ModuleKeys'
            // grouped form.
            compose.onNodeWithText(ModuleKeys.grouped(SigningCerts.sha256Of(app, pkg).single())).assertExists()
            compose.onNodeWithTag("module_warning_accept").performClick()
            // assertExists throws until the node appears, so runCatching turns it into a polling
            // condition.
            compose.waitUntil(10_000) { runCatching { compose.onNodeWithTag("module_access_allow").assertExists() }.isSuccess }
            // The share switch starts on; switching it off leaves identity and links as the
            // granted pair.
            compose.onNodeWithTag("module_access_switch_share").performScrollTo().performClick()
            compose.onNodeWithTag("module_access_switch_share").assertIsOff()
            compose.onNodeWithTag("module_access_allow").performClick()
            compose.waitUntil(10_000) { answers.got.isNotEmpty() }
        }
        assertEquals(0, answers.got.single().getInt("status"))
        assertEquals(listOf("identity", "links"), answers.got.single().getStringArrayList("granted"))
        assertEquals(0, host.identity().getInt("status"))
        // Share was left off, so it no longer answers status 0, while identity still does.
        assertEquals(3, host.share("text", null, Answers()).getInt("status"))
    }

    @Test
    fun pickOpenAndMissingItems() {
        // Written before the bridge opens, so the picker lists Camp.
        runBlocking { modules.db.waypointDao().upsert(WaypointEntity("w1", "Camp", 1.0, 2.0, "31U DQ 1 2", "", null, 1L, false)) }
        letIn(modules, pkg, setOf("links"))
        val host = bindHost()

        val picked = Answers()
        bridge(host.pickHostItem("waypoint", picked)) {
            compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("Camp").assertExists() }.isSuccess }
            compose.onNodeWithText("Camp").performClick()
            waitFor { picked.got.isNotEmpty() }
        }
        // The pick answer carries status, kind, id and the waypoint's title.
        assertEquals(listOf(0, "waypoint", "w1", "Camp"), picked.got.single().let { listOf(it.getInt("status"), it.getString("kind"), it.getString("id"), it.getString("title")) })

        // The bridge posts the waypoint to ModuleOpenHolder.pending; the test waits for it, then
        // reads it with consume.
        bridge(host.open(ref("waypoint", "w1"))) { waitFor { ModuleOpenHolder.pending.value != null } }
        assertEquals(ModuleOpenHolder.Item.Waypoint("w1"), ModuleOpenHolder.consume())

        val missing = Answers()
        // The id gone is not in the database. The screen offers keep and remove, and remove
        // answers with result remove.
        bridge(host.missingItemScreen(ref("waypoint", "gone"), "Old camp", true, missing)) {
            compose.waitUntil(10_000) { runCatching { compose.onNodeWithTag("module_missing_remove").assertExists() }.isSuccess }
            compose.onNodeWithTag("module_missing_keep").assertExists()
            compose.onNodeWithTag("module_missing_remove").performClick()
            waitFor { missing.got.isNotEmpty() }
        }
        assertEquals("remove", missing.got.single().getString("result"))
    }

    @Test
    fun shareRecordsTheChosenApp() {
        letIn(modules, pkg, setOf("share"))
        val shared = Answers()
        bridge(bindHost().share("Meet at the bridge", "Meeting point", shared)) {
            lateinit var chooser: Intent
            // The bridge starts a system chooser; the loop drains started activities until it
            // finds it.
            compose.waitUntil(10_000) { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
            // Android 15 hands the chooser its callback under this name; Robolectric has no chooser and
            // delivers no explicit broadcast to a manifest receiver, so the test does what Android does.
            val callback = chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER", RoboIntentSender::class.java)!!
            // Fills the callback's saved intent with the chosen component and hands it to the
            // receiver directly.
            val chosen = Intent(shadowOf(callback.pendingIntent).savedIntent)
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("org.chat", "org.chat.Send"))
            ModuleShareChoiceReceiver().onReceive(app, chosen)
            compose.waitUntil(10_000) { shared.got.isNotEmpty() }
        }
        // The answer records status 0, handed_off and the chosen package.
        assertEquals(listOf(0, "handed_off", "org.chat"), shared.got.single().let { listOf(it.getInt("status"), it.getString("result"), it.getString("targetApp")) })
        // The share is also logged for the module, with its summary and target app.
        val logged = runBlocking { modules.db.moduleActivityDao().allOnce(FieldNotesModule.MODULE_ID) }.single()
        assertEquals(listOf("Meeting point", "org.chat"), listOf(logged.summary, logged.targetApp))
    }
}
