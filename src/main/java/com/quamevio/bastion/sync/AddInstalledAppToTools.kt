package com.quamevio.bastion.sync

import android.app.Application
import com.quamevio.bastion.core.profile.OperationalProfile
import com.quamevio.bastion.database.BastionDatabase
import com.quamevio.bastion.tools.ToolsRepository

/**
 * Adds an installed package to the active profile's Tools loadout and returns
 * whether it was added.
 */
suspend fun addInstalledAppToTools(
    app: Application,
    activeProfile: OperationalProfile,
    packageName: String,
): Boolean {
    val db = BastionDatabase.getInstance(app)
    // Each call builds a fresh repository over the DAOs of the database from getInstance.
    val repository = ToolsRepository(db.toolLoadoutDao(), db.toolShortcutDao(), db.categoryDao())
    return repository.addInstalledApp(activeProfile.id, packageName)
}
