package com.quamevio.bastion.sync

import android.content.ContentResolver
import com.quamevio.bastion.database.AnnotationDao
import com.quamevio.bastion.database.AnnotationLayerDao
import com.quamevio.bastion.database.CategoryDao
import com.quamevio.bastion.database.DocumentDao
import com.quamevio.bastion.database.MapPackageDao
import com.quamevio.bastion.database.WaypointDao
import com.quamevio.bastion.sync.model.SyncServerProfile

/**
 * The file's place in the folder: whether to leave it where it is. Returns
 * the path it stands at under [remote], or null for using the supplied one —
 * either because the file sits in a folder of its own, because that's where
 * it stands already, or because no other entry carries this MD5.
 */
fun leftInPlace(
    relativePath: String?,
    md5: String,
    wanted: String,
    remote: Map<String, SyncIndex.Entry>,
): String? {
    if (relativePath != null && relativePath.substringBeforeLast('/', "").isNotBlank()) return null // own folder: you put it there
    // The wanted path already holds these bytes, so nothing moves.
    if (remote[wanted]?.md5 == md5) return null
    // Only entries without a kind or of kind "book" count, and never the
    // wanted path itself.
    return remote.entries.firstOrNull {
        // firstOrNull follows the map's iteration order, so among several matches the first in
        // that order wins.
        it.value.md5 == md5 &&
            (it.value.kind == null || it.value.kind == "book") &&
            it.key != wanted
    }?.key
}

/**
 * Publishes local content (books, map packages, annotation layers, waypoints) to a server scope.
 * Here: the kinds of shareable content and a local item as the curation reads it; listing and
 * publishing are the peer-to-peer / curation work (issue 13).
 */
class ContentPublisher(
    private val clientFactory: (SyncServerProfile) -> SyncClient,
    private val documentDao: DocumentDao,
    private val mapPackageDao: MapPackageDao,
    private val categoryDao: CategoryDao,
    private val annotationLayerDao: AnnotationLayerDao,
    private val annotationDao: AnnotationDao,
    private val waypointDao: WaypointDao,
    private val contentResolver: ContentResolver,
) {
    /** What a shared item is; [MODULE] is a module app's data. */
    enum class ShareKind { BOOK, MAP, WAYPOINT, LAYER, MODULE }

    /** One item held on this device, with what the server side needs to price and place it. */
    data class LocalItem(
        val kind: ShareKind,
        val id: String,
        val title: String,
        val category: String?,
        val md5: String?,
        val size: Long?,
        val relPath: String?,
    )
}
