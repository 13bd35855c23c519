package com.quamevio.bastion.library

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.database.AppDatabase
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.emergency.EmergencyPinRepository
import com.quamevio.bastion.modules.LinkedDeletes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class LibraryViewModel(app: Application) : AndroidViewModel(app) {
    private val db = AppDatabase.get(app)
    private val documentDao = db.documentDao()
    private val importHandler = ImportHandler(
        app = app,
        documentDao = documentDao,
        favoriteDao = db.favoriteForImportDao(),
        importEventDao = db.importEventForImportDao()
    )
    val categoryManager = CategoryManager(db.categoryDao())
    private val emergencyPins = EmergencyPinRepository(db.emergencyPinDao())
    private val selectedFilter = MutableStateFlow<CategoryFilter>(CategoryFilter.All)
    private val selectedDocIds = MutableStateFlow<Set<String>>(emptySet())

    /**
     * These live in the companion object, so every LibraryViewModel instance shares one bulk job
     * and one import state, and both outlive any single view model.
     */
    private companion object {
        private var bulkJob: Job? = null
        private val _bulkImport = MutableStateFlow<BulkImportState?>(null)
    }

    /**
     * Does nothing when no bulk job has been stored.
     */
    fun cancelFolderImport() { bulkJob?.cancel() }

    fun dismissFolderImportSummary() { _bulkImport.value = null }

    /**
     * Allows explicitly setting the primary category for a document and enforces uniqueness lock.
     */
    fun setPrimaryCategory(docId: String, categoryId: String?) {
        viewModelScope.launch { documentDao.setPrimaryCategoryExclusive(docId, categoryId) }
    }

    fun addSecondaryCategory(docId: String, categoryId: String) {
        viewModelScope.launch { documentDao.addSecondaryCategory(docId, categoryId) }
    }

    fun removeSecondaryCategory(docId: String, categoryId: String) {
        viewModelScope.launch { documentDao.removeSecondary(docId, categoryId) }
    }

    /** Linked-object cleanup for the application, created on first use. */
    private val linkedDeletes: LinkedDeletes by lazy {
        LinkedDeletes.of(getApplication())
    }

    /** Linked objects owned by [docs], looked up on the IO dispatcher, or null when
     *  the lookup fails. Failures leave the document itself deletable. */
    suspend fun linkedDeleteAsk(docs: List<DocumentEntity>): com.quamevio.bastion.modules.LinkedDelete.Ask? =
        withContext(Dispatchers.IO) {
            // Keyed by document id, so a duplicate id keeps the md5 of the last entry.
            runCatching { linkedDeletes.forDocuments(docs.associate { it.id to it.md5 }) }.getOrNull()
        }

    suspend fun linkedDeleteAskForSelection(): com.quamevio.bastion.modules.LinkedDelete.Ask? {
        val ids = selectedDocIds.value
        // Reads the selection once at call time; ids with no stored row are dropped.
        val docs = withContext(Dispatchers.IO) { ids.mapNotNull { documentDao.getById(it) } }
        return linkedDeleteAsk(docs)
    }

    fun deleteDocument(
        document: DocumentEntity,
        removeLinks: com.quamevio.bastion.modules.LinkedDelete.Ask? = null
    ) {
        viewModelScope.launch {
            // Steps run in order: if deleting the document throws, its pins and linked objects are
            // left in place.
            importHandler.deleteDocument(document)
            emergencyPins.unpinEverywhere(com.quamevio.bastion.database.EmergencyPinKind.DOCUMENT, document.id)
            // Linked objects are removed only when the caller passes an ask.
            removeLinks?.let { linkedDeletes.removeLinks(it) }
        }
    }

    /** Create a new category and select it as the current filter. */
    fun createCategoryAndSelect(name: String, colorToken: String? = null) {
        viewModelScope.launch {
            // When create returns null, the current filter stays unchanged.
            categoryManager.create(name, colorToken)?.let { selectedFilter.value = CategoryFilter.Of(it.id) }
        }
    }
}
