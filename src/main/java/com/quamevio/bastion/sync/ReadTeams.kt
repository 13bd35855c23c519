package com.quamevio.bastion.sync

import android.app.Application
import com.quamevio.bastion.sync.model.SyncServerProfile
import java.io.File

/**
 * Connects to the server and reads the team roster from its remote path, staging
 * files in the "curation" cache directory. A connection failure propagates.
 */
suspend fun readTeams(
    client: SyncClient,
    server: SyncServerProfile,
    model: SyncViewModel,
): List<UnitRoster.Team> {
    // If connecting fails, getOrThrow throws before any roster read starts.
    client.connect(server).getOrThrow()
    // The staging directory is created before the roster read uses it.
    return UnitRoster.read(
        client,
        server.remotePath,
        File(model.getApplication<Application>().cacheDir, "curation").apply { mkdirs() },
    )
}
