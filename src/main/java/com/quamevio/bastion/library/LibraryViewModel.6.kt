package com.quamevio.bastion.library

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quamevio.bastion.database.ContentSourceDao
import com.quamevio.bastion.database.DocumentDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var _recovery: MutableStateFlow<RecoveryState?>
    private var recoveryJob: Job? = null
    private lateinit var documentDao: DocumentDao
    private lateinit var contentSourceDao: ContentSourceDao
    private lateinit var reconciler: LibraryReconciler
    private lateinit var prefs: SharedPreferences

    enum class RecoveryPhase { PROMPT, RUNNING, DONE }

    // ── Linked sources ────────────────────────────────────────────────────────

    /** Refresh availability flags across all linked docs. Heal where possible, show gaps. */
    fun refreshAvailability() {
        viewModelScope.launch(Dispatchers.IO) {
            for (doc in documentDao.referencedDocs()) {
                if (isReachable(doc.sourceUri)) {
                    if (!doc.available) documentDao.setAvailable(doc.id, true)
                    doc.sourceUri?.let {
                        contentSourceDao.touch(doc.md5, it, System.currentTimeMillis())
                    }
                } else {
                    // Original gone — try to silently reconnect to another copy
                    val alt = contentSourceDao.forMd5(doc.md5)
                        .firstOrNull { it.sourceUri != doc.sourceUri && isReachable(it.sourceUri) }
                    if (alt != null) {
                        documentDao.relinkSource(doc.id, alt.sourceUri)
                        contentSourceDao.touch(alt.md5, alt.sourceUri, System.currentTimeMillis())
                    } else if (doc.available) {
                        documentDao.setAvailable(doc.id, false)
                    }
                }
            }
        }
    }

    suspend fun loadLinkedSources(): List<LinkedSource> = withContext(Dispatchers.IO) {
        contentSourceDao.all()
            .groupBy { it.treeUri }
            .map { (treeUri, sources) ->
                val first = sources.first()
                // A tree counts as reachable if any one of its files is.
                val anyReachable = sources.any { isReachable(it.sourceUri) }
                // Counts distinct content, so for example three files where two share an md5 give
                // 2.
                val count = sources.map { it.md5 }.distinct().size
                LinkedSource(treeUri, first.label, anyReachable, count)
            }
            .sortedBy { it.label }
    }

    fun removeLinkedSource(treeUri: String) {
        viewModelScope.launch {
            contentSourceDao.deleteTree(treeUri)
            // Files on disk are untouched — only the link is dropped
            refreshAvailability()
        }
    }

    fun autoRecover(): Boolean = prefs.getBoolean("lib_auto_recover", false)

    fun setAutoRecover(enabled: Boolean) = prefs.edit().putBoolean("lib_auto_recover", enabled).apply()

    /** Kick off a recovery pass over orphans, reporting progress as it goes. */
    fun startRecovery() {
        // A second call while a pass is still active is ignored, so only one recovery job runs at
        // a time.
        if (recoveryJob?.isActive == true) return
        // Captured before the state is overwritten with RUNNING; with no prior state the count
        // starts at 0.
        val orphanCount = _recovery.value?.orphanCount ?: 0
        recoveryJob = viewModelScope.launch {
            _recovery.value = RecoveryState(RecoveryPhase.RUNNING, orphanCount, 0, orphanCount, null)
            val summary = reconciler.recover { done, total ->
                _recovery.value = RecoveryState(RecoveryPhase.RUNNING, orphanCount, done, total, null)
            }
            // DONE clears the progress counters; the outcome is carried only by the summary.
            _recovery.value = RecoveryState(RecoveryPhase.DONE, orphanCount, 0, 0, summary)
        }
    }

    fun dismissRecovery() {
        _recovery.value = null
    }
}
