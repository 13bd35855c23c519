package com.quamevio.bastion.library

import com.quamevio.bastion.database.DocumentEntity

/** Documents for [ids] that still exist; missing ones are skipped. */
suspend fun LibraryViewModel.linkedDeleteDocs(ids: Set<String>): List<DocumentEntity> =
    ids.mapNotNull { documentDao.getById(it) }
