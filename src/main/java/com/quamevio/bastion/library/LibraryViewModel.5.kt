package com.quamevio.bastion.library

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.database.EmergencyPinKind
import com.quamevio.bastion.emergency.EmergencyPinRepository
import com.quamevio.bastion.modules.LinkedDelete
import kotlin.io.use
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LibraryViewModel(application: Application) : AndroidViewModel(application) {

    val categoryManager: CategoryManager = container.categoryManager

    private val emergencyPins: EmergencyPinRepository = container.emergencyPinRepository

    private val activeProfileId: MutableStateFlow<String> = container.activeProfileId

    private val selectedFilter = MutableStateFlow<CategoryFilter>(CategoryFilter.All)

    private val selectionMode = MutableStateFlow(false)

    private val selectedDocIds = MutableStateFlow<Set<String>>(emptySet())

    // ── Category management ──────────────────────────────────────────────

    fun createCategory(name: String, colorToken: String?) {
        viewModelScope.launch { categoryManager.create(name, colorToken) }
    }

    // Creates a category and returns its id, or null when no category was created.
    suspend fun createCategoryReturningId(name: String?, colorToken: String? = null): String? =
        categoryManager.create(name, colorToken)?.id

    fun renameCategory(id: String, newName: String) {
        viewModelScope.launch { categoryManager.rename(id, newName) }
    }

    fun setCategoryColor(id: String, colorToken: String?) {
        viewModelScope.launch { categoryManager.setColor(id, colorToken) }
    }

    fun deleteCategory(id: String) {
        viewModelScope.launch {
            // The filter check runs only after delete returns.
            categoryManager.delete(id)
            // If the deleted category was the active filter, fall back to All.
            val current = selectedFilter.value
            // Only a CategoryFilter.Of carries an id, so the safe cast leaves All and other
            // filters untouched.
            if ((current as? CategoryFilter.Of)?.id == id) selectedFilter.value = CategoryFilter.All
        }
    }

    // ── Selection / bulk operations ──────────────────────────────────────

    fun enterSelection(docId: String) {
        selectionMode.value = true
        // This replaces any earlier selection with just this doc.
        selectedDocIds.value = setOf(docId)
    }

    fun toggleSelected(docId: String) {
        val current = selectedDocIds.value
        // A new set is assigned each time, so StateFlow sees a changed value and emits.
        selectedDocIds.value = if (docId in current) current - docId else current + docId
    }

    /** Bulk-select: adds [ids] to the selection in one emission and enters selection mode.
     *  Unlike [toggleSelected] this is add-only: it never deselects. */
    fun selectDocs(ids: Collection<String>) {
        // An empty collection leaves both the selection and selection mode unchanged.
        if (ids.isEmpty()) return
        selectionMode.value = true
        selectedDocIds.value = selectedDocIds.value + ids
    }

    fun exitSelection() {
        selectionMode.value = false
        selectedDocIds.value = emptySet()
    }

    /** Links every selected doc to [categoryId] as a secondary category. */
    fun addSecondaryToSelected(categoryId: String) {
        // The selection is read before launching, so clearing or changing it right afterwards does
        // not alter which docs this operation touches.
        val ids = selectedDocIds.value
        viewModelScope.launch { runAddSecondaryToSelected(ids, categoryId) }
    }

    /** Makes [categoryId] the primary category of every selected doc. */
    fun setPrimaryForSelected(categoryId: String?) {
        // Snapshot taken before launching, as in addSecondaryToSelected.
        val ids = selectedDocIds.value
        viewModelScope.launch { runSetPrimaryForSelected(ids, categoryId) }
    }

    /** Deletes every selected doc; [removeLinks] is passed on for linked items. */
    fun deleteSelected(removeLinks: LinkedDelete.Ask? = null) {
        val ids = selectedDocIds.value
        viewModelScope.launch { runDeleteSelected(ids, removeLinks) }
    }

    /** Recalls every selected doc with the given [reason]. */
    fun recallSelected(reason: String) {
        val ids = selectedDocIds.value
        viewModelScope.launch { runRecallSelected(ids, reason) }
    }

    // ── Emergency Defaults ───────────────────────────────────────────────

    fun pinDocument(docId: String, global: Boolean) {
        viewModelScope.launch {
            emergencyPins.pin(
                targetKind = EmergencyPinKind.DOCUMENT, targetId = docId,
                isGlobal = global, originProfileId = activeProfileId.value,
            )
        }
    }

    fun unpinDocument(docId: String) {
        viewModelScope.launch {
            // This removes the doc's pins however they were made, whether global or not.
            emergencyPins.unpinEverywhere(EmergencyPinKind.DOCUMENT, docId)
        }
    }

    // True when the URI can still be opened for reading.
    private fun isReachable(uriStr: String?): Boolean {
        // A null URI, a null stream or any exception while opening counts as unreachable; the
        // stream is opened only to test access and is closed again by use.
        return if (uriStr == null) false else try {
            getApplication<Application>().contentResolver
                .openInputStream(Uri.parse(uriStr))?.use { true } ?: false
        } catch (e: Exception) { false }
    }
}
