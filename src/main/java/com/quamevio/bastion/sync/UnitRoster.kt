package com.quamevio.bastion.sync

import com.quamevio.bastion.sync.model.RemoteFile
import java.io.File
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The unit roster: each operating team directory under the unit's `shared/`, with the
 * `device.json` card of every station lane in it.
 *
 * Deliberately tolerant. A card that will not download or parse is left out of its
 * team rather than failing the whole roster; a card without a callsign is listed
 * under its lane's name.
 */
object UnitRoster {

    /** Every operating team in [unitRoot]'s `shared/`, with the stations each runs. */
    suspend fun read(client: SyncClient, unitRoot: String, workDir: File): List<Team> {
        val shared = joinRemotePath(unitRoot, "shared")
        // A listing that fails gives an empty roster rather than an error.
        val teams = client.listRemote(shared).getOrNull() ?: return emptyList()
        return teams
            .filter { it.isDirectory && !it.name.startsWith("_") }
            .map { team: RemoteFile ->
                Team(
                    team.name,
                    discoverPeerLanes(client, team.path, "")
                        .mapNotNull { lane -> readCard(client, lane, workDir) }
                        .sortedBy { it.callsign.lowercase() },
                )
            }
            .sortedBy { it.name.lowercase() }
    }

    /**
     * Null when the card cannot be downloaded or parsed. A lane path ending "/lane7" falls back to
     * the callsign "lane7".
     */
    suspend fun readCard(client: SyncClient, lane: String, workDir: File): Device? {
        // A fresh name per call keeps each read on its own temporary file.
        val tmp = File(workDir, "card-${System.nanoTime()}.json")
        return try {
            client.download(joinRemotePath(lane, "device.json"), tmp.absolutePath) { _, _ -> }
                .getOrNull()
                ?.let { parse(tmp.readText(), lane.substringAfterLast('/')) }
        } catch (e: CancellationException) {
            // Cancellation must escape the catch-all below, or a cancelled roster read would carry
            // on to the next lane as if the card were only missing.
            throw e
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every path, whether success, failure or cancellation, so no card file is
            // left behind in workDir.
            tmp.delete()
        }
    }

    /** Pure, so it can be tested without a client. Null on a card too broken to list at all. */
    fun parse(json: String, fallbackCallsign: String): Device? = try {
        val o = JSONObject(json)
        Device(
            callsign = o.optString("callsign").ifBlank { fallbackCallsign },
            role = o.optString("role").ifBlank { null },
            appVersion = o.optString("appVersion").ifBlank { null },
            lastSeen = o.optLong("lastSeen", 0L).takeIf { it > 0 },
            settingsApplied = o.optLong("settingsApplied", 0L).takeIf { it > 0 },
        )
    } catch (_: Throwable) {
        // Any failure, Errors included, just leaves the card unlisted.
        null
    }

    data class Team(val name: String, val devices: List<Device>) {
        /**
         * Null when no station in the team has a positive lastSeen, since parse turns zero and
         * missing values into null.
         */
        val lastContact: Long? get() = devices.mapNotNull { it.lastSeen }.maxOrNull()
    }

    /** [role] is free text, as the station's card gives it. */
    data class Device(
        val callsign: String,
        val role: String?,
        val appVersion: String?,
        val lastSeen: Long?,
        val settingsApplied: Long?,
    )
}
