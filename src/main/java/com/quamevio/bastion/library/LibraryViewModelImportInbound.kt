package com.quamevio.bastion.library

import android.net.Uri
import com.quamevio.bastion.core.profile.OperationalProfile

/**
 * Imports one or more inbound URIs onto [activeProfile]. A single URI's result goes to [importEvents];
 * multiple URIs are imported sequentially and summarized via [inboundSummaryEvents].
 */
suspend fun LibraryViewModel.runImportInbound(uris: List<Uri>, activeProfile: OperationalProfile) {
    // One URI sends its own result and no summary.
    if (uris.size == 1) {
        importEvents.send(importHandler.import(uris.first(), activeProfile))
        return
    }
    // An empty list sends "Imported 0 books".
    var imported = 0
    var duplicate = 0
    var skipped = 0
    for (uri in uris) {
        when (importHandler.import(uri, activeProfile)) {
            is ImportResult.Success -> imported++
            is ImportResult.Duplicate -> duplicate++
            is ImportResult.Rejected, is ImportResult.Failed -> skipped++
        }
    }
    // E.g. 2 imported, 1 duplicate gives "Imported 2 books, 1 duplicate skipped".
    val summary = buildString {
        append("Imported $imported book${if (imported == 1) "" else "s"}")
        if (duplicate > 0) append(", $duplicate duplicate skipped")
        // Rejected and failed results both count here.
        if (skipped > 0) append(", $skipped unsupported skipped")
    }
    inboundSummaryEvents.send(summary)
}
