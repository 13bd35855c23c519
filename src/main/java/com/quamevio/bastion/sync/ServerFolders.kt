package com.quamevio.bastion.sync

import com.quamevio.bastion.library.model.DocumentFormat
import com.quamevio.bastion.maps.AnnotationSyncArtifact
import com.quamevio.bastion.maps.WaypointSyncArtifact
import com.quamevio.bastion.maps.model.MapFormat

/** Which files each module folder on the server holds; anything else in it is not content. */
object ServerFolders {
    fun accepts(module: String, fileName: String): Boolean {
        if (fileName.startsWith(".")) return false
        return when (module) {
            SyncIndex.MODULE_LIBRARY -> DocumentFormat.fromFileName(fileName) != null
            SyncIndex.MODULE_MAPS -> MapFormat.fromFileName(fileName) != null
            SyncIndex.MODULE_WAYPOINTS -> fileName.endsWith(".${WaypointSyncArtifact.EXTENSION}", ignoreCase = true)
            SyncIndex.MODULE_ANNOTATIONS -> fileName.endsWith(".${AnnotationSyncArtifact.EXTENSION}", ignoreCase = true)
            SyncIndex.MODULE_APPS -> fileName.endsWith(".apk", ignoreCase = true)
            else -> true
        }
    }
}
