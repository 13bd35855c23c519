package com.quamevio.bastion.modules

import com.quamevio.bastion.database.BastionDatabase

/**
 * How many records are linked to the module [moduleId]; 0 when the read fails.
 */
internal suspend fun linkedRecordCount(database: BastionDatabase, moduleId: String): Int =
    try {
        ModuleDetails.linkedRecords(database.moduleLinkDao().allFor(moduleId))
    } catch (e: Throwable) {
        // Any Throwable, including a failed read, reports as zero linked records.
        0
    }
