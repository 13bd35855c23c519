package com.quamevio.bastion.sync

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import com.quamevio.bastion.database.AnnotationDao
import com.quamevio.bastion.database.AnnotationLayerDao
import com.quamevio.bastion.database.CategoryDao
import com.quamevio.bastion.database.DocumentDao
import com.quamevio.bastion.database.MapPackageDao
import com.quamevio.bastion.database.DocumentEntity
import com.quamevio.bastion.database.WaypointDao
import com.quamevio.bastion.maps.AnnotationSyncArtifact
import com.quamevio.bastion.maps.WaypointSyncArtifact
import com.quamevio.bastion.sync.model.SyncProgress
import com.quamevio.bastion.sync.model.SyncServerProfile
import com.quamevio.bastion.sync.p2p.LocalStagingSyncClient
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
 * Publishes local content (books, map packages, annotation layers, waypoints) to a server scope:
 * each item goes to `<root>/<module>/…` with its entry in that folder's `.bastion-index.json`,
 * where a pull ([SyncRunner]) finds it; a sealed provisioning bundle goes to `<root>/<name>`.
 * The peer-to-peer host publishes through a staging client, the recall through the server's.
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

    /** One item offered in a share picker. */
    data class ShareItem(
        val id: String,
        val title: String,
        val kind: ShareKind,
        val category: String? = null,
        val detail: String? = null,
        val links: List<ModuleDataLinks.Linked> = emptyList(),
        val linksAlone: Boolean = false,
        val mark: Mark = Mark.NONE,
        val locked: Boolean = false,
    ) {
        /** How the row is shown: as last seen, not checked yet, or bigger than the free space. */
        enum class Mark { NONE, AS_OF, UNCHECKED, TOO_BIG }
    }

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

    /** What a publish did: the items that could not go, and whether the bundle went up. */
    data class PublishResult(val uploaded: Int, val errors: List<String>, val bundleUploaded: Boolean)

    /** One file to send: where it goes under its module, and how to get its bytes. */
    private class Outgoing(
        val kind: ShareKind,
        val title: String,
        val relPath: String,
        val md5: String,
        val size: Long,
        val file: File?,
        val uri: Uri? = null,
        val generated: Boolean = false,
        val sourceRel: String? = null,
    )

    /** Everything this device can share, books grouped by their category. */
    suspend fun listShareable(): List<ShareItem> = localItems().map {
        ShareItem(it.id, it.title, it.kind, it.category, it.relPath?.substringAfterLast('/'))
    }

    /** Every book, map, waypoint and annotation layer held here, placed as a publish would place it. */
    suspend fun localItems(): List<LocalItem> = withContext(Dispatchers.IO) {
        val cats = categoryDao.getByModule("LIBRARY").associate { it.id to it.name }
        val books = documentDao.getAllOnce().filter { sendable(it) }.map { d ->
            val name = bookName(d)
            LocalItem(ShareKind.BOOK, d.id, d.title, d.primaryCategoryId?.let { cats[it] }, d.md5,
                bookSize(d), bookPath(d, name, d.primaryCategoryId?.let { cats[it] }))
        }
        val maps = mapPackageDao.getAllOnce().filter { File(it.filePath).isFile }.map {
            LocalItem(ShareKind.MAP, it.id, it.name, null, it.md5, File(it.filePath).length(), File(it.filePath).name)
        }
        val waypoints = waypointDao.getAllOnce().map {
            val bytes = WaypointSyncArtifact.serialize(it).toByteArray(Charsets.UTF_8)
            LocalItem(ShareKind.WAYPOINT, it.id, it.title, null, md5(bytes), bytes.size.toLong(), artifactName(it.id))
        }
        val layers = annotationLayerDao.getAllOnce().map {
            val bytes = AnnotationSyncArtifact.serialize(it, annotationDao.getForLayer(it.id)).toByteArray(Charsets.UTF_8)
            LocalItem(ShareKind.LAYER, it.id, it.name, null, md5(bytes), bytes.size.toLong(), artifactName(it.id))
        }
        books + maps + waypoints + layers
    }

    /**
     * Sends the chosen items (and the books of [categories]) under [goldRoot] and, when
     * [bundleFile] is given, the bundle as [bundleName]. Generated files are written under
     * `contentRoot/publish` while they go up. An item that fails is reported and the rest go on.
     */
    suspend fun publish(
        profile: SyncServerProfile,
        goldRoot: String,
        bundleFile: ByteArray?,
        bundleName: String,
        contentRoot: File,
        categories: Set<String>?,
        docIds: Set<String>,
        mapIds: Set<String>,
        annotationLayerIds: Set<String>,
        waypointIds: Set<String> = emptySet(),
        onProgress: (SyncProgress) -> Unit,
    ): PublishResult = withContext(Dispatchers.IO) {
        val workDir = File(contentRoot, "publish").apply { mkdirs() }
        val errors = mutableListOf<String>()
        val client = clientFactory(profile)
        try {
            client.connect(profile).getOrElse {
                return@withContext PublishResult(0, listOf(it.message ?: "could not connect"), false)
            }
            val outgoing = outgoing(workDir, categories, docIds, mapIds, annotationLayerIds, waypointIds, errors)
            var bundleUploaded = false
            if (bundleFile != null) {
                val tmp = File(workDir, "${System.nanoTime()}-$bundleName")
                try {
                    tmp.writeBytes(bundleFile)
                    onProgress(SyncProgress("Publishing", bundleName))
                    client.upload(tmp.absolutePath, joinRemotePath(goldRoot, bundleName)) { _, _ -> }
                        .onSuccess { bundleUploaded = true }
                        .onFailure { errors += "$bundleName: ${it.message ?: it.javaClass.simpleName}" }
                } finally {
                    tmp.delete()
                }
            }
            var uploaded = 0
            var sent = 0
            val now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
            val totalBytes = outgoing.sumOf { it.size }
            var doneBytes = 0L
            outgoing.groupBy { moduleOf(it.kind) }.forEach { (module, items) ->
                val dir = joinRemotePath(goldRoot, module)
                val remote = RemoteIndex.read(client, dir, workDir).orEmpty()
                val placed = mutableMapOf<String, SyncIndex.Entry>()
                for (o in items) {
                    onProgress(SyncProgress("Publishing", o.title, ++sent, outgoing.size, doneBytes, totalBytes))
                    // Bytes the folder already holds under another name are left where they are.
                    val rel = (if (o.kind == ShareKind.BOOK) leftInPlace(o.sourceRel, o.md5, o.relPath, remote) else null) ?: o.relPath
                    try {
                        if (remote[rel]?.md5 != o.md5) send(client, o, joinRemotePath(dir, rel))
                        placed[rel] = SyncIndex.Entry(o.md5, o.size, SyncIndex.kindOf(module), o.title, at = now)
                        uploaded++
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        errors += "${o.title}: ${e.message ?: e.javaClass.simpleName}"
                    } finally {
                        if (o.generated) o.file?.delete()
                    }
                    doneBytes += o.size
                }
                if (placed.isNotEmpty()) {
                    runCatching { RemoteIndex.update(client, dir, module, workDir, remote) { it.putAll(placed) } }
                        .onFailure { errors += "${Inventories.where(dir)}: ${it.message ?: it.javaClass.simpleName}" }
                }
            }
            PublishResult(uploaded, errors, bundleUploaded)
        } finally {
            client.disconnect()
        }
    }

    /** The files for the chosen ids; an id that is gone or unreadable becomes an error line. */
    private suspend fun outgoing(
        workDir: File,
        categories: Set<String>?,
        docIds: Set<String>,
        mapIds: Set<String>,
        layerIds: Set<String>,
        waypointIds: Set<String>,
        errors: MutableList<String>,
    ): List<Outgoing> {
        val out = mutableListOf<Outgoing>()
        val cats = categoryDao.getByModule("LIBRARY").associate { it.id to it.name }
        val inCategories = if (categories.isNullOrEmpty()) emptyList()
            else documentDao.getAllOnce().filter { it.primaryCategoryId in categories }.map { it.id }
        for (id in (docIds + inCategories).distinct()) {
            val d = documentDao.getById(id)?.takeIf { sendable(it) } ?: run { errors += "Book $id is not on this device"; continue }
            val name = bookName(d)
            val path = bookPath(d, name, d.primaryCategoryId?.let { cats[it] })
            out += if (d.storageMode == "COPIED") Outgoing(ShareKind.BOOK, d.title, path, d.md5, File(d.filePath).length(), File(d.filePath), sourceRel = d.relativePath)
                else Outgoing(ShareKind.BOOK, d.title, path, d.md5, bookSize(d) ?: 0L, null, Uri.parse(d.sourceUri), sourceRel = d.relativePath)
        }
        for (id in mapIds) {
            val m = mapPackageDao.getById(id)?.takeIf { File(it.filePath).isFile } ?: run { errors += "Map $id is not on this device"; continue }
            out += Outgoing(ShareKind.MAP, m.name, File(m.filePath).name, m.md5, File(m.filePath).length(), File(m.filePath))
        }
        for (id in waypointIds) {
            val w = waypointDao.getById(id) ?: run { errors += "Waypoint $id is not on this device"; continue }
            out += generated(workDir, ShareKind.WAYPOINT, w.title, w.id, WaypointSyncArtifact.serialize(w))
        }
        for (id in layerIds) {
            val l = annotationLayerDao.getById(id) ?: run { errors += "Layer $id is not on this device"; continue }
            out += generated(workDir, ShareKind.LAYER, l.name, l.id, AnnotationSyncArtifact.serialize(l, annotationDao.getForLayer(l.id)))
        }
        return out
    }

    private fun generated(workDir: File, kind: ShareKind, title: String, id: String, text: String): Outgoing {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val file = File(workDir, "${System.nanoTime()}-${artifactName(id)}").apply { writeBytes(bytes) }
        return Outgoing(kind, title, artifactName(id), md5(bytes), bytes.size.toLong(), file, generated = true)
    }

    /** A linked book streams from its source: registered as it is on a staging client, else copied up. */
    private suspend fun send(client: SyncClient, o: Outgoing, remotePath: String) {
        val file = o.file
        if (file != null) {
            client.upload(file.absolutePath, remotePath) { _, _ -> }.getOrThrow()
            return
        }
        val uri = o.uri ?: throw java.io.IOException("no source")
        if (client is LocalStagingSyncClient && client.canStreamLinked) {
            client.uploadUri(uri, o.size, remotePath).getOrThrow()
            return
        }
        val tmp = File.createTempFile("linked", ".tmp")
        try {
            contentResolver.openInputStream(uri)?.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                ?: throw java.io.IOException("linked source could not be opened")
            client.upload(tmp.absolutePath, remotePath) { _, _ -> }.getOrThrow()
        } finally {
            tmp.delete()
        }
    }

    /** Copied books need their file; linked ones their source. */
    private fun sendable(d: DocumentEntity): Boolean = d.available && when (d.storageMode) {
        "COPIED" -> d.filePath.isNotBlank() && File(d.filePath).isFile
        else -> d.sourceUri != null
    }

    private fun bookName(d: DocumentEntity): String =
        if (d.storageMode == "COPIED") File(d.filePath).name
        else d.relativePath?.substringAfterLast('/')?.takeIf { it.contains('.') }
            ?: "${d.title}.${d.format.extension}"

    /** A book in a folder of its own keeps that folder; any other goes under its category. */
    private fun bookPath(d: DocumentEntity, name: String, category: String?): String =
        d.relativePath?.takeIf { it.substringBeforeLast('/', "").isNotBlank() }
            ?: listOfNotNull(category, name).joinToString("/")

    private fun bookSize(d: DocumentEntity): Long? =
        if (d.storageMode == "COPIED") File(d.filePath).length()
        else runCatching {
            contentResolver.query(Uri.parse(d.sourceUri), arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
            }
        }.getOrNull()

    private companion object {
        fun moduleOf(kind: ShareKind): String = when (kind) {
            ShareKind.MAP -> SyncIndex.MODULE_MAPS
            ShareKind.LAYER -> SyncIndex.MODULE_ANNOTATIONS
            ShareKind.WAYPOINT -> SyncIndex.MODULE_WAYPOINTS
            else -> SyncIndex.MODULE_LIBRARY
        }

        /** Waypoints and layers travel as `<id>.geojson`. */
        fun artifactName(id: String) = "$id.${WaypointSyncArtifact.EXTENSION}"

        fun md5(bytes: ByteArray): String =
            MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
