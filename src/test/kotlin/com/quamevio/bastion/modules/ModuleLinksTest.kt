/*
 * Covers links between a module's records and host waypoints, from the binder call that sets them
 * to a host-side delete that removes them and notifies the module. The module sets a link from
 * "note-7" to waypoint w1, which is not stored on this device. LinkedDeletes then finds that link
 * when w1 and w2 are about to be deleted and builds the warning sentence. Removing the links sends
 * the module one link_removed event and empties the link table for w1.
 */
package com.quamevio.bastion.modules

import android.app.Application
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.example.fieldnotes.FieldNotesModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class ModuleLinksTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var modules: ModuleHost

    @Before fun start() { modules = startModules(app) }

    @Test
    fun deletingALinkedWaypointAsksAndRemoveTellsTheModule() = runBlocking {
        val notes = FieldNotesModule.install(app)
        letIn(modules, FieldNotesModule.PACKAGE, setOf("links"))
        ShadowBinder.setCallingUid(FieldNotesModule.UID)
        val refs = Bundle().apply {
            putParcelableArrayList("refs", arrayListOf(Bundle().apply { putString("kind", "waypoint"); putString("id", "w1") }))
        }
        // A named record is accepted with status 0, while an empty record id is rejected with
        // status 6.
        assertEquals(0, bindHost().setLinks("note-7", refs).getInt("status"))
        assertEquals(6, bindHost().setLinks("", refs).getInt("status"))
        // Resolving gives back one item for the one ref, and no waypoint w1 exists here.
        val resolved = bindHost().resolve(refs).getParcelableArrayList("items", Bundle::class.java)!!.single()
        assertEquals(false, resolved.getBoolean("exists")) // linked, not on this device

        val deletes = LinkedDeletes.of(app)
        // Only w1 is linked, so the ask is non-null and counts one record from Field notes, which
        // the sentence renders for a waypoint named "Camp".
        val ask = deletes.forWaypoints(listOf("w1", "w2"))!!
        assertEquals("Camp is linked from Field notes (1 record).", LinkedDelete.sentence("Camp", ask))
        deletes.removeLinks(ask)

        // The event reaches the module asynchronously, so this polls while idling the main looper,
        // locking the events list while checking it.
        waitFor { synchronized(notes.events) { notes.events.isNotEmpty() } }
        val told = notes.events.single()
        // Reads event, kind, id and reason from the single delivered bundle in that order.
        assertEquals(listOf("link_removed", "waypoint", "w1", "removed"), listOf("event", "kind", "id", "reason").map(told::getString))
        assertTrue(modules.db.moduleLinkDao().linksTo("waypoint", "w1").isEmpty())
    }
}
