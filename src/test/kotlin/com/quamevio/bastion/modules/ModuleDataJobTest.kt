/*
 * Robolectric test of the host's data calls into a module: profile, listing shareable items,
 * export to a file and import back. A module not yet let in gets NOT_ALLOWED. After letIn with no
 * capabilities, the calls succeed, and the export's count and size match the written file. A
 * replace import then restores notes cleared in between.
 */
package com.quamevio.bastion.modules

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.fieldnotes.FieldNotesModule
import com.quamevio.bastion.modules.ModuleData.Result
import com.quamevio.bastion.robolectric.ShadowPipeParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPipeParcelFileDescriptor::class])
class ModuleDataJobTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()


    @Test
    fun describeListExportAndImportBackThroughTheModule() = runBlocking {
        val notes = FieldNotesModule.install(app)
        notes.notes += mapOf("n1" to "Well at grid 12\nclean water", "n2" to "Bridge out")
        val modules = startModules(app)
        val calls = modules.data
        val pkg = FieldNotesModule.PACKAGE
        // Called before letIn, so the host refuses.
        assertEquals(Result.Failed(ModuleData.Failure.NOT_ALLOWED), calls.profile(pkg))
        letIn(modules, pkg, emptySet())

        val profile = (calls.profile(pkg) as Result.Ok).value
        assertEquals(listOf(2, "TEAM_SHAREABLE"), listOf(profile.level, profile.shareability))
        // Titles are each note's first line: "Well at grid 12\nclean water" lists as "Well at grid
        // 12".
        assertEquals(listOf("Well at grid 12", "Bridge out"), (calls.listShareable(pkg) as Result.Ok).value.map { it.title })
        val file = File(app.filesDir, "out/field_notes.json")
        val exported = (calls.export(pkg, null, file) as Result.Ok).value
        assertEquals(listOf<Number?>(2, file.length()), listOf(exported.count, exported.size))

        notes.notes.clear()
        // The import takes dataId and schemaVersion from the export and reports 2 added under
        // replace.
        val imported = calls.import(pkg, file, "replace", ModuleData.Source("peer"), exported.dataId, exported.schemaVersion)
        assertEquals(ModuleData.Imported("applied", "Field notes", added = 2), (imported as Result.Ok).value)
        assertEquals("Bridge out", notes.notes["n2"])
    }
}
