package com.quamevio.bastion.sync.p2p

import android.content.ContentResolver
import android.net.Uri
import com.quamevio.bastion.sync.SyncClient
import com.quamevio.bastion.sync.joinRemotePath
import com.quamevio.bastion.sync.model.RemoteFile
import com.quamevio.bastion.sync.model.SyncServerProfile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A [SyncClient] backed by a local directory tree, used for the linked-game / P2P path.
 * Connecting and disconnecting do nothing.
 *
 * Two upload paths:
 *  - [upload] copies the file into the staging root when it already lives under
 *    [materializeDir], and otherwise records a reference to it in [manifest] without copying.
 *  - [uploadUri] registers a SAF [Uri] in [manifest]; its bytes are only read when the
 *    entry is downloaded. This needs a [ContentResolver].
 *
 * [download] and [listRemote] see both manifest entries and files under the staging root.
 */
internal class LocalStagingSyncClient(private val root: File, internal val materializeDir: File, internal val manifest: StagingManifest, private val resolver: ContentResolver?=null) : SyncClient {
	val canStreamLinked: Boolean get() = resolver != null
	fun uploadUri(uri: Uri, size: Long, remotePath: String): Result<Unit> = runCatching {
		// The throw becomes a failed Result through runCatching.
		val resolver = resolver ?: throw IOException("no ContentResolver — linked sources unsupported here")
		manifest.put(remotePath, StagingManifest.UriSource(resolver, uri, size))
	}
	override suspend fun connect(profile: SyncServerProfile): Result<Unit> = Result.success(Unit)
	override suspend fun listRemote(path: String): Result<List<RemoteFile>> = withContext(Dispatchers.IO) {
		runCatching {
			val result = mutableListOf<RemoteFile>()
			val dir = resolve(path)?.takeIf { it.isDirectory }
			dir?.listFiles()?.forEach { f -> result.add(RemoteFile(f.name, joinRemotePath(path, f.name), f.length(), f.lastModified(), f.isDirectory)) }
			manifest.entriesUnder(path).forEach { e -> result.add(RemoteFile(e.name, joinRemotePath(path, e.name), e.size, e.mtime, e.isDirectory)) }
			result
		}
	}
	override suspend fun download(remotePath: String, localPath: String, onProgress: (Long, Long) -> Unit): Result<Unit> = withContext(Dispatchers.IO) {
		runCatching {
			// A manifest entry wins over a staged file at the same remote path, so a registered
			// reference shadows any copy under the root.
			val source = manifest.get(remotePath) ?: resolve(remotePath)?.takeIf { it.isFile }?.let { StagingManifest.FileSource(it) } ?: throw IOException("no such file")
			val out = File(localPath)
			out.parentFile?.mkdirs()
			source.open().use { input -> FileOutputStream(out).use { input.copyTo(it) } }
			// Progress is reported once, after the whole copy finishes.
			onProgress(source.size, source.size)
		}
	}
	override suspend fun upload(localPath: String, remotePath: String, onProgress: (Long, Long) -> Unit): Result<Unit> = withContext(Dispatchers.IO) {
		runCatching {
			val src = File(localPath)
			if (!src.isFile) throw IOException("local file missing: ${src.name}")
			// Only files inside materializeDir are copied; any other source is referenced, so
			// later changes to it show up on download.
			if (isUnder(src, materializeDir)) {
				val target = resolve(remotePath) ?: throw IOException("path outside staging root")
				target.parentFile?.mkdirs()
				src.copyTo(target, overwrite = true)
				onProgress(target.length(), target.length())
			} else {
				manifest.put(remotePath, src)
				onProgress(src.length(), src.length())
			}
		}
	}
	override suspend fun removeFile(remotePath: String): Result<Unit> = withContext(Dispatchers.IO) {
		// Paths registered in the manifest only lose their entry, so the referenced file or Uri is
		// never deleted from here.
		runCatching { if (manifest.remove(remotePath) != null) return@runCatching; resolve(remotePath)?.delete() }
	}
	override suspend fun removeDir(remotePath: String): Result<Unit> = withContext(Dispatchers.IO) {
		runCatching { if (manifest.remove(remotePath) != null) return@runCatching; resolve(remotePath)?.deleteRecursively() }
	}
	override fun disconnect() {}
	internal fun isUnder(file: File, dir: File): Boolean {
		// If canonicalization throws, the absolute path is compared instead; the directory itself
		// counts as under.
		val f=runCatching{file.canonicalPath}.getOrElse{file.absolutePath}; val d=runCatching{dir.canonicalPath}.getOrElse{dir.absolutePath}
		return f==d||f.startsWith(d+File.separator)
	}
	// Maps a remote path onto the staging root; null if it would escape the root.
	internal fun resolve(path: String): File? {
		// Leading slashes are stripped so "/a/b" resolves under the root; "" or "/" maps to the
		// root itself.
		val rel = path.trim().trimStart('/'); val canonicalRoot = root.canonicalFile; val target = File(canonicalRoot, rel).canonicalFile
		// The separator suffix keeps a sibling such as "/data/stage2" from passing as inside
		// "/data/stage".
		return if (target == canonicalRoot || target.path.startsWith(canonicalRoot.path + File.separator)) target else null
	}
}
