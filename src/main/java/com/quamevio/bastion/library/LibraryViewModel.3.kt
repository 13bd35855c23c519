package com.quamevio.bastion.library

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.ContentSourceDao
import com.quamevio.bastion.database.ContentSourceEntity
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class LibraryViewModel(
    application: Application,
    private val importHandler: ImportHandler,
    val categoryManager: CategoryManager,
    private val contentSourceDao: ContentSourceDao
) : AndroidViewModel(application) {

    fun importFolder(
        treeUri: Uri,
        activeProfile: OperationalProfile,
        referenced: Boolean = false,
    ) {
        // Only one bulk import runs at a time; a call made while one is active is ignored, not
        // queued.
        if (bulkJob?.isActive == true) return
        if (referenced) {
            try {
                getApplication<Application>().contentResolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (_: SecurityException) {
                // Persisted access was refused; the import continues without it.
            }
        }
        bulkJob = bulkScope.launch {
            val tree = importHandler.listImportableTree(treeUri)
            val categoryIds = LinkedHashMap<String, String>()
            val spellings = importHandler.libraryFolderSpellings()
            // Every folder chain is added before any category is resolved.
            tree.supported.forEach { spellings.addChain(it.folderSegments) }

            // Resolve a folder segment to a category id once and reuse the cached id afterwards.
            suspend fun categoryFor(segment: String): String = categoryIds.getOrPut(segment) {
                categoryManager.resolveOrCreate(segment, spellings)
            }

            var imported = 0
            var added = 0
            var alreadyInLibrary = 0
            // Starts at the unsupported count and grows with each failed import.
            var skipped = tree.unsupportedCount
            val total = tree.supported.size
            _bulkImport.value = BulkImportState(
                isRunning = true,
                total = total,
                skipped = skipped,
            )
            try {
                for (file in tree.supported) {
                    // Checks for cancellation between files, so a cancelled import stops before
                    // the next file.
                    ensureActive()
                    val folders = file.folderSegments
                    // The last segment is the main category and the rest become tags: ["a", "b",
                    // "c"] gives category "c" with tags "a" and "b".
                    val topFolder = folders.lastOrNull()
                    val topCategoryId = topFolder?.let {
                        categoryFor(it)
                    }
                    val extras = folders.dropLast(1).mapNotNull { categoryFor(it) }
                    // Folders ["a", "b"] and name "x.pdf" give "a/b/x.pdf".
                    val currentPath = (folders + file.displayName).joinToString("/")
                    when (
                        val result = importHandler.import(
                            file.uri,
                            activeProfile,
                            topCategoryId,
                            tags = extras,
                            referenced = referenced,
                            currentPath = currentPath,
                        )
                    ) {
                        is ImportResult.Success -> {
                            added++
                            if (referenced) {
                                // Only successful referenced imports record their source;
                                // duplicates record nothing.
                                contentSourceDao.upsert(
                                    ContentSourceEntity(
                                        md5 = result.document.md5,
                                        leafUri = file.uri.toString(),
                                        sourceUri = treeUri.toString(),
                                        sourceLabel = treeUri.lastPathSegment ?: "Linked source",
                                        linkedAtEpochMillis = System.currentTimeMillis(),
                                    )
                                )
                            }
                        }
                        is ImportResult.Duplicate -> alreadyInLibrary++
                        else -> skipped++
                    }
                    // Counts every processed file, whatever its outcome, so imported ends equal to
                    // added + alreadyInLibrary + skipped after the initial unsupported count.
                    imported++
                    _bulkImport.value = BulkImportState(
                        isRunning = true,
                        imported = imported,
                        total = total,
                        added = added,
                        alreadyInLibrary = alreadyInLibrary,
                        skipped = skipped,
                    )
                }
            } finally {
                // Runs on cancellation too, so the final counts are always published. Every file
                // raises imported, so imported < total only when the loop stopped early.
                _bulkImport.value = BulkImportState(
                    isRunning = false,
                    imported = imported,
                    total = total,
                    added = added,
                    alreadyInLibrary = alreadyInLibrary,
                    skipped = skipped,
                    cancelled = imported < total,
                )
            }
        }
    }
}
