/*
 * Runs the Library screen end to end in Robolectric, each test starting the app with the tour
 * skipped. Books are seeded straight through ImportHandler, or imported by answering the system
 * picker with a file or tree URI. The tests drive menus, chips, dialogs and selection by text, tag
 * or content description, then check the outcome on screen and in the database. Waits go through
 * until(), which advances the main looper's clock on every poll so that delayed work comes due.
 */
package com.quamevio.bastion.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.MainActivity
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.openDock
import com.quamevio.bastion.skipTour
import com.quamevio.bastion.startApp
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The Library jobs, each from the start (the Library is the first screen). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h640dp")
class LibraryScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use asks getInstance again rather than holding one instance for the life
     * of the test object.
     */
    private val db get() = BastionDatabase.getInstance(context)
    private val outside = File(context.cacheDir, "picked").apply { mkdirs() }
    /**
     * Set by start(). pick and the chooser check need it to reach the running activity.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun start(intent: Intent? = null) {
        skipTour()
        scenario = compose.startApp(intent)
    }

    private fun file(name: String, text: String) = File(outside, name).apply { writeText(text) }

    /** Waits for [condition], moving the main looper (and its clock, for debounced work) meanwhile. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Each poll advances the main looper by 50 ms of its clock before testing, so work
        // scheduled with a delay comes due while the wait runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /**
     * Matches exact text by default. Substring mode is for rows whose text holds more than the
     * asserted part, such as a format followed by a suffix.
     */
    private fun waitForText(text: String, substring: Boolean = false) = until {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Chooses [menuItem] in the import menu and answers the system picker with [uri]. */
    private fun pick(menuItem: String, uri: Uri) {
        compose.onNodeWithContentDescription("Import").performClick()
        compose.onNodeWithText(menuItem).performClick()
        // The menu item launches a picker for a result. The shadow hands RESULT_OK, with [uri] as
        // data, back to that same intent, as the system picker would.
        scenario.onActivity {
            val activity = shadowOf(it)
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /**
     * Imports [text] as a copied book outside the UI. The cast fails the test if the import was
     * not a Success.
     */
    private fun seed(name: String, text: String) = runBlocking {
        (ImportHandler(context, db.documentDao()).import(Uri.fromFile(file(name, text)), OperationalProfile.general()) as ImportResult.Success).document
    }

    /**
     * Top edge of the row tagged doc_<id>. Sorting books by it gives their on-screen order in the
     * current view.
     */
    private fun top(id: String) = compose.onNodeWithTag("doc_$id").fetchSemanticsNode().boundsInRoot.top

    /** Taps the filter chip [name], scrolling the chip row to it first. */
    private fun chip(name: String) {
        compose.onNodeWithTag("library_chips").performScrollToNode(hasText(name))
        // Matches only under the chip row, since the same text can appear in other nodes.
        compose.onNode(hasText(name) and hasAnyAncestor(hasTestTag("library_chips"))).performClick()
    }

    private fun menu(description: String, item: String) {
        compose.onNodeWithContentDescription(description).performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun importAFileThenADuplicateAnUnsupportedOneAndALink() {
        start()
        // The title shown is the file name without its extension.
        pick("Import file", Uri.fromFile(file("notes.txt", "The river bends north.")))
        waitForText("notes")
        waitForText("TXT", substring = true)

        pick("Import file", Uri.fromFile(file("again.txt", "The river bends north.")))
        waitForText("Already in library as \"notes\"")
        pick("Import file", Uri.fromFile(file("plan.docx", "x")))
        waitForText("Unsupported format: plan.docx")

        // With linking as the default, the same Import file item now keeps the source in place
        // instead of copying it.
        StorageLocation.setLinkDefault(context, true)
        pick("Import file", Uri.fromFile(file("field.txt", "Kept where it is")))
        waitForText("TXT · Linked", substring = true)
        val linked = runBlocking { db.documentDao().getAllOnce() }.single { it.title == "field" }
        assertEquals("REFERENCED", linked.storageMode)
    }

    @Test
    fun booksHandedInByAnotherAppAreImportedWithASummary() {
        // Two streams are handed in at launch: a text file and an .epub that is not a zip, which
        // the summary counts as unsupported.
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").setClass(context, MainActivity::class.java)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(Uri.fromFile(file("a.txt", "one")), Uri.fromFile(file("b.epub", "not a zip"))))
        start(intent)
        waitForText("Imported 1 book, 1 unsupported skipped")
        waitForText("a")
    }

    @Test
    fun browseEveryViewSortEachWayFilterAndFavourite() {
        val pdf = seed("charlie.pdf", "%PDF-1.4")
        val b = seed("bravo.txt", "second")
        val a = seed("alpha.txt", "first")
        // Only charlie gets an open time, so it alone leads the Last opened sort.
        runBlocking { db.documentDao().markOpened(pdf.id, 5L) }
        start()
        waitForText("alpha")
        fun order() = listOf(a, b, pdf).sortedBy { top(it.id) }.map { it.title }
        // For these three books, the default order matches title order.
        assertEquals(listOf("alpha", "bravo", "charlie"), order())
        menu("Sort", "Title")
        assertEquals(listOf("alpha", "bravo", "charlie"), order())
        menu("Sort", "Last opened")
        assertEquals("charlie", order().first())
        menu("Sort", "Format")
        // Format order puts the PDF before both TXT books, which keep their title order.
        assertEquals(listOf("charlie", "alpha", "bravo"), order())

        // Each view mode is switched to in turn and must still show bravo. List comes last,
        // returning to the starting view.
        for (mode in listOf("Compact", "Tiles", "Categories", "Directory", "List")) {
            menu("View", mode)
            compose.onNodeWithText("bravo").assertExists()
        }
        // Pins the first book offered. The Pinned chip then shows one Unpin and no bravo, so the
        // pinned book was another one.
        compose.onAllNodesWithContentDescription("Pin")[0].performClick()
        chip("Pinned")
        assertEquals(1, compose.onAllNodesWithContentDescription("Unpin").fetchSemanticsNodes().size)
        compose.onNodeWithText("bravo").assertDoesNotExist()
        runBlocking {
            // The category is made behind the screen and assigned to bravo, so the chips below
            // must pick it up from the database.
            val cat = CategoryManager(context.getSharedPreferences("bastion_prefs", 0), db.categoryDao()).create("Maps")!!
            db.documentDao().setPrimaryCategory(b.id, cat.id)
        }
        chip("Uncategorized")
        waitForText("alpha")
        compose.onNodeWithText("bravo").assertDoesNotExist()
        chip("Maps")
        waitForText("bravo")
        compose.onNodeWithText("alpha").assertDoesNotExist()
        // In the Categories view, a category's heading filters to it too.
        chip("All")
        menu("View", "Categories")
        // The heading carries the category's book count, here one.
        compose.onNodeWithText("Maps (1)").performClick()
        waitForText("bravo")
        compose.onNodeWithText("alpha").assertDoesNotExist()
    }

    @Test
    fun searchTitlesAndContentsAndOpenTheHitInTheReaderWithTheWord() {
        val guide = seed("guide.txt", "Boil the water before drinking it.")
        start()
        compose.onNodeWithTag("library_search_field").performTextInput("water")
        // The view model's search is debounced on the main looper, whose clock until() moves.
        until { compose.onAllNodesWithTag("snippet_${guide.id}", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("guide").performClick()
        // Opening a content hit carries the query into the reader, whose find field then holds
        // "water".
        until { compose.onAllNodesWithTag("reader_find_field").fetchSemanticsNodes().any { it.config.toString().contains("water") } }

        // Back in the Library from another section, the search starts empty; a title search opens the book.
        compose.onNodeWithTag("reader_find_close").performClick()
        compose.backToLibrary()
        compose.openDock("Maps")
        compose.openDock("Library")
        // The placeholder text being shown is taken as the search field being empty.
        waitForText("Search titles and content")
        compose.onNodeWithTag("library_search_field").performTextInput("guid")
        // Moves the looper clock 400 ms at once so the debounced title search has run before the
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.onNodeWithText("guide").performClick()
        until { compose.onAllNodesWithTag("reader_title").fetchSemanticsNodes().isNotEmpty() }
        // Opened from a title match, the reader shows no find field.
        compose.onNodeWithTag("reader_find_field").assertDoesNotExist()
    }

    @Test
    fun importAFolderAsCopiesWithCategoriesAndCancelAnother() {
        // Three entries, two in subfolders plus a .docx: the two text books import and the .docx
        // is skipped, matching the counts below.
        val pack = pickedTree(context, "Pack", mapOf("Medical/kit.txt" to "Bandage", "Nav/map.txt" to "North", "readme.docx" to "x"))
        start()
        pick("Import folder (copy to device)", pack)
        waitForText("Import complete")
        compose.onNodeWithText("Imported: 2").assertExists()
        compose.onNodeWithText("Skipped: 1").assertExists()
        compose.onNodeWithText("OK").performClick()
        // Subfolder names become categories: Medical holds kit but not map.
        chip("Medical")
        waitForText("kit")
        compose.onNodeWithText("map").assertDoesNotExist()

        // A slow source: CANCEL lands while the first book is being read, and none of the rest is imported.
        val more = pickedTree(context, "More", (1..3).associate { "b$it.txt" to "book $it" })
        // The latch holds the first book's read, so CANCEL is clicked while the import is stuck on
        // it. Releasing it afterwards lets that read finish, and the gate is cleared so later
        // reads are not held.
        TreeProvider.gate = java.util.concurrent.CountDownLatch(1)
        pick("Import folder (copy to device)", more)
        waitForText("Importing books…")
        compose.onNodeWithText("CANCEL").performClick()
        TreeProvider.gate!!.countDown()
        TreeProvider.gate = null
        waitForText("Cancelled.")
        compose.onNodeWithText("Imported: 0").assertExists()
        // The summary is shared by every Library (companion state), so it is dismissed as a user would.
        compose.onNodeWithText("OK").performClick()
    }

    @Test
    fun categoriesAreCreatedRenamedRecolouredAndDeleted() {
        start()
        compose.onNodeWithContentDescription("New category").performClick()
        compose.onNodeWithTag("new_category_name").performTextInput("Maps")
        compose.onNodeWithText("CREATE").performClick()
        val cats = { runBlocking { db.categoryDao().getByModule("LIBRARY") } }
        until { cats().map { it.name } == listOf("Maps") }
        // The colour is set in the database so the No color button below has something to clear.
        runBlocking { db.categoryDao().setColor(cats().single().id, "CRIMSON") }

        compose.onNodeWithContentDescription("Manage categories").performClick()
        // More than one node can read Maps while the dialog is open. onLast takes the last of
        // them, and the click goes through the semantics action rather than a touch.
        compose.onAllNodesWithText("Maps").onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Rename category").assertExists()
        // The rename field starts with the old name, which is cleared before the new one is typed
        // into the field labelled Name.
        compose.onAllNodesWithText("Maps").onLast().performTextClearance()
        compose.onAllNodesWithText("Name").onLast().performTextInput("Charts")
        compose.onNodeWithText("Save").performClick()
        waitForText("Charts")
        assertEquals("Charts", cats().single().name)
        compose.onNodeWithContentDescription("No color").performSemanticsAction(SemanticsActions.OnClick)
        until { cats().single().colorToken == null }
        // Deleting asks for confirmation, and the category is gone only after the second click.
        compose.onNodeWithContentDescription("Delete Charts").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Delete").performClick()
        until { cats().isEmpty() }
    }

    @Test
    fun documentCategoriesAndASelectionGetACategoryThenAreDeleted() {
        val a = seed("alpha.txt", "first")
        val b = seed("bravo.txt", "second")
        val manager = CategoryManager(context.getSharedPreferences("bastion_prefs", 0), db.categoryDao())
        val water = runBlocking { manager.create("Water")!! }
        val rivers = runBlocking { manager.create("Rivers")!! }
        start()
        waitForText("alpha")
        // Filtering to the row's children picks alpha's own More button among the rows.
        compose.onNodeWithTag("doc_${a.id}").onChildren().filter(hasContentDescription("More")).onFirst().performClick()
        compose.onNodeWithText("Edit categories").performClick()
        compose.onNodeWithTag("primary_${water.id}").performClick()
        compose.onNodeWithTag("secondary_${rivers.id}").performClick()
        compose.onNodeWithText("CLOSE").performClick()
        // Both picks are checked in the database after the sheet closes.
        until { runBlocking { db.documentDao().getById(a.id)!!.primaryCategoryId == water.id } }
        assertEquals(listOf(rivers.id), runBlocking { db.documentDao().secondaryIdsFor(a.id) })

        // A long press starts selection with bravo, and a plain tap then adds alpha, making two.
        compose.onNodeWithTag("doc_${b.id}").performTouchInput { longClick() }
        compose.onNodeWithTag("doc_${a.id}").performClick()
        compose.onNodeWithText("2 selected").assertExists()
        // Recall stands behind the enterprise licence: without one it is not offered.
        compose.onNodeWithText("RECALL").assertDoesNotExist()
        // Sets Rivers as primary for the selection; only bravo's new primary is checked.
        compose.onNodeWithText("SET PRIMARY").performClick()
        compose.onNodeWithTag("pick_${rivers.id}").performClick()
        until { runBlocking { db.documentDao().getById(b.id)!!.primaryCategoryId == rivers.id } }

        // The dialog's count of 1 shows that bravo alone is selected when Delete selected is
        // pressed.
        compose.onNodeWithTag("doc_${b.id}").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Delete selected").performClick()
        waitForText("Delete 1 documents?")
        compose.onNodeWithText("Delete").performClick()
        until { runBlocking { db.documentDao().getById(b.id) } == null }
    }

    @Test
    fun pinToEmergencyForTheProfileAndForAllThenUnpinAndOpenElsewhere() {
        val a = seed("alpha.txt", "first")
        // Reads the current pin rows for alpha. A pin for this profile carries its id, here
        // "default", and a pin for all profiles carries a null id.
        val pins = { runBlocking { db.emergencyPinDao().observeForItem("DOCUMENT", a.id).first() }.map { it.profileId } }
        start()
        waitForText("alpha")
        menu("More", "Pin to Emergency (this profile)")
        until { pins() == listOf("default") }
        menu("More", "Unpin from Emergency")
        until { pins().isEmpty() }
        menu("More", "Pin to Emergency (all profiles)")
        until { pins() == listOf(null) }

        // Open in another reader starts a chooser around an intent whose data is a file-provider
        // content URI under library/ and whose type is text/plain.
        menu("More", "Open in another reader")
        compose.onNodeWithText("Open").performClick()
        scenario.onActivity {
            val chooser = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("content://com.quamevio.bastion.fileprovider/library/alpha.txt", view.data.toString())
            assertEquals("text/plain", view.type)
        }
    }

    @Test
    fun linkedSourceGoesUnavailableAfterRescanAndRemovingItRemovesItsBooks() {
        val field = pickedTree(context, "Field", mapOf("Water/boil.txt" to "Boil for a minute"))
        start()
        pick("Link folder (keep on source)", field)
        waitForText("Import complete")
        compose.onNodeWithText("OK").performClick()
        // Linked books show their subfolder as category, followed by the Linked marker.
        waitForText("TXT · Water · Linked", substring = true)
        // Deleting the source file behind the app's back makes the link unreachable.
        File(TreeProvider.root(context), "Field/Water/boil.txt").delete()

        compose.onNodeWithContentDescription("Import").performClick()
        compose.onNodeWithText("Linked sources…").performClick()
        waitForText("1 books · not reachable")
        // RESCAN turns the missing book Unavailable, and REMOVE then drops the source and its book
        // from the table.
        compose.onNodeWithText("RESCAN").performClick()
        waitForText("Unavailable", substring = true)
        compose.onNodeWithText("REMOVE").performClick()
        until { runBlocking { db.documentDao().count() } == 0 }
    }

    @Test
    fun orphanPromptReAddsTheBookIntoRecovered() {
        // A file in the library folder with no database row, which the Library offers to re-add at
        // start.
        File(StorageLocation.libraryDir(context), "lost.txt").writeText("Lost survival notes")
        start()
        waitForText("RE-ADD")
        compose.onNodeWithText("RE-ADD").performClick()
        waitForText("Re-added: 1", substring = true)
        // A scan that a test before this one left running may answer too: each result is dismissed.
        while (compose.onAllNodesWithText("OK").fetchSemanticsNodes().isNotEmpty()) {
            compose.onAllNodesWithText("OK").onFirst().performClick()
            compose.waitForIdle()
        }
        waitForText("Lost survival notes")
        // The re-added book lands in the Recovered category.
        chip("Recovered")
        waitForText("Lost survival notes")
    }
}
