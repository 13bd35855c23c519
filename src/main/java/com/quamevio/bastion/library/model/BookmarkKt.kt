/*
 * Converts between Bookmark and BookmarkEntity in both directions, copying every field one to one.
 */
package com.quamevio.bastion.library.model

import com.quamevio.bastion.database.BookmarkEntity

/**
 * The timestamp is stored as createdAt.
 */
fun Bookmark.toEntity(): BookmarkEntity = BookmarkEntity(
    id = id,
    docId = docId,
    positionJson = positionJson,
    label = label,
    note = note,
    createdAt = timestamp,
)

fun BookmarkEntity.toBookmark(): Bookmark = Bookmark(
    id = id,
    docId = docId,
    positionJson = positionJson,
    label = label,
    note = note,
    timestamp = createdAt,
)
