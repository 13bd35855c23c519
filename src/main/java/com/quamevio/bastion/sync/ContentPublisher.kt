package com.quamevio.bastion.sync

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
