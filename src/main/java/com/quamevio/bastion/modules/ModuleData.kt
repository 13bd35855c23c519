/*
 * Checks and normalizes what modules send back, and copies module data with a size cap. `gate`
 * decides whether a call may go ahead. The `profileOf`, `itemsOf`, `importedOf` and `refsOf`
 * functions turn raw answers into `Profile`, `Item`, `Imported` and `Ref` values, trimming text to
 * `MAX_TEXT`, dropping unknown values and capping list sizes. `copyCapped` streams bytes while
 * computing an MD5. The constants are the shared limits for all of these.
 */
package com.quamevio.bastion.modules

import android.os.Bundle
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

object ModuleData {

    const val CALL_TIMEOUT_MS: Long = 30_000

    /**
     * 32 shifted left by 20 is 32 MiB, or 33,554,432 bytes.
     */
    const val MAX_BYTES: Long = 32L shl 20

    const val MAX_EXPORT_REFS = 1_000

    enum class Failure { NOT_ALLOWED, UNSUPPORTED, NO_ANSWER, TOO_LARGE, BAD_ANSWER, MODULE_STATUS, LOCAL_IO }

    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        /**
         * In the code shown, `status` is only filled for `MODULE_STATUS`, where it carries the
         * module's nonzero status.
         */
        data class Failed(val failure: Failure, val status: Int? = null) : Result<Nothing>
    }

    data class Source(
        val lane: String,
        val callsign: String? = null,
        val role: String? = null,
        val team: String? = null,
        val at: Long? = null,
    ) {
        /**
         * Only non-null optional fields are written, so a reader sees an absent key rather than a
         * stored null.
         */
        fun toBundle(): Bundle = Bundle().apply {
            putString("lane", lane)
            callsign?.let { putString("callsign", it) }
            role?.let { putString("role", it) }
            team?.let { putString("team", it) }
            at?.let { putLong("at", it) }
        }
    }

    /**
     * Null means the call may proceed. The permission check comes before the level check. A known
     * level of 0 gives `UNSUPPORTED`, while an unknown (null) level passes.
     */
    fun gate(standing: ModuleStanding?, decided: Boolean, level: Int?): Failure? = when {
        standing !is ModuleStanding.Allowed
            || standing.needsWarning
            || !decided -> Failure.NOT_ALLOWED

        level != null && level < 1 -> Failure.UNSUPPORTED

        else -> null
    }

    data class Profile(
        val moduleId: String,
        val name: String?,
        val level: Int,
        val shareability: String,
        val editRoles: Set<String>,
        val schemaVersion: Int?,
    )

    data class Imported(
        val result: String,
        val title: String? = null,
        val active: Boolean? = null,
        val added: Int = 0,
        val changed: Int = 0,
        val removed: Int = 0,
        val unchanged: Int = 0,
        val conflicts: Int = 0,
    )

    data class Item(
        val id: String,
        val title: String,
        val detail: String?,
    )

    fun profileOf(manifestId: String?, answer: Bundle?): Profile? {
        if (answer == null) return null
        return try {
            // Any RuntimeException thrown while reading the bundle makes the result null instead
            // of propagating.
            answer.classLoader = Bundle::class.java.classLoader
            // A missing status defaults to 9, which then fails the zero check. The optional ints
            // are read only when their key exists, so absence becomes null rather than 0.
            profileOf(
                manifestId = manifestId,
                status = answer.getInt("status", 9),
                moduleId = answer.getString("moduleId"),
                name = answer.getString("name"),
                level = answer.takeIf { it.containsKey("contractLevel") }?.getInt("contractLevel"),
                shareability = answer.getString("shareability"),
                editRoles = answer.getStringArrayList("editRoles"),
                schemaVersion = answer.takeIf { it.containsKey("schemaVersion") }?.getInt("schemaVersion"),
            )
        } catch (e: RuntimeException) {
            null
        }
    }

    fun profileOf(
        manifestId: String?,
        status: Int,
        moduleId: String?,
        name: String?,
        level: Int?,
        shareability: String?,
        editRoles: List<String?>?,
        schemaVersion: Int?,
    ): Profile? {
        // The module must report success and echo exactly the id from its manifest, or no profile
        // is built.
        if (
            status != 0 ||
            manifestId == null ||
            moduleId == null ||
            moduleId != manifestId
        ) return null

        val shares = setOf("PERSONAL_ONLY", "P2P_OPT_IN", "TEAM_SHAREABLE")
        val roles = setOf("STANDALONE", "MEMBER", "LEAD", "GOLD")

        // A blank name becomes null. A null or negative level becomes 0. An unknown shareability
        // falls back to `PERSONAL_ONLY`. Unknown or duplicate edit roles are dropped.
        return Profile(
            moduleId = moduleId,
            name = name?.trim()?.take(MAX_TEXT)?.ifEmpty { null },
            level = (level ?: 0).coerceAtLeast(0),
            shareability = shareability?.takeIf { it in shares } ?: "PERSONAL_ONLY",
            editRoles = editRoles.orEmpty().filterNotNull().filter { it in roles }.toSet(),
            schemaVersion = schemaVersion,
        )
    }

    fun itemsOf(status: Int, items: List<Triple<String?, String?, String?>>?): Result<List<Item>> {
        if (status != 0) return Result.Failed(Failure.MODULE_STATUS, status)
        if (items == null) return Result.Failed(Failure.BAD_ANSWER)

        val prepared = HashSet<String>()
        val out = ArrayList<Item>()
        items.forEach { (rawId, rawTitle, rawDetail) ->
            val id = rawId?.trim()?.take(MAX_TEXT)?.ifEmpty { null }
            // Duplicates are found after trimming and capping, so " a " and "a" collapse into one
            // item and the first occurrence wins.
            if (id != null && prepared.add(id)) {
                // A missing or blank title falls back to the id.
                val title = rawTitle?.trim()?.take(MAX_TEXT)?.ifEmpty { null } ?: id
                val detail = rawDetail?.trim()?.take(MAX_TEXT)?.ifEmpty { null }
                out.add(Item(id, title, detail))
            }
        }
        // The cap is applied after deduplication, so up to 256 distinct items survive.
        return Result.Ok(out.take(MAX_ITEMS))
    }

    fun importedOf(
        status: Int,
        result: String?,
        counts: List<Int>,
        title: String? = null,
        active: Boolean? = null,
    ): Result<Imported> {
        if (status != 0) return Result.Failed(Failure.MODULE_STATUS, status)
        if (result == null || result !in setOf("applied", "held", "unchanged")) {
            return Result.Failed(Failure.BAD_ANSWER)
        }
        // Counts are padded or cut to exactly five, with negatives raised to 0. For example, [3,
        // -1] becomes [3, 0, 0, 0, 0].
        val n = (counts.map { it.coerceAtLeast(0) } + List(5) { 0 }).take(5)
        return Result.Ok(
            Imported(
                result = result,
                title = title?.trim()?.take(MAX_TEXT)?.ifEmpty { null },
                active = active,
                added = n[0],
                changed = n[1],
                removed = n[2],
                unchanged = n[3],
                conflicts = n[4],
            ),
        )
    }

    private const val MAX_ITEMS = 256
    private const val MAX_TEXT = 200

    fun refsOf(named: List<Pair<String?, String?>>?): List<ModuleHostCore.Ref> =
        named.orEmpty()
            .asSequence()
            .take(MAX_EXPORT_REFS)
            .mapNotNull { (kind, raw) ->
                val id = raw?.trim()
                // Invalid entries are filtered after `take`, so they still count toward the
                // 1,000-entry cap. `distinct` then removes repeated kind and id pairs.
                if (
                    kind == null ||
                    kind !in ModuleHostCore.KINDS ||
                    id == null ||
                    id.isEmpty() ||
                    id.length > 256
                ) {
                    null
                } else {
                    ModuleHostCore.Ref(kind, id)
                }
            }
            .distinct()
            .toList()

    sealed interface Copied {
        data class Ok(val size: Long, val md5: String) : Copied
        data object TooLarge : Copied
    }

    @Throws(IOException::class)
    fun copyCapped(input: InputStream, output: OutputStream, max: Long = MAX_BYTES): Copied {
        val digest = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(65_536)
        var total = 0L
        while (true) {
            // Reads at most one byte past the cap so an oversized stream is detected.
            val want = (max + 1 - total).coerceAtMost(buffer.size.toLong()).toInt()
            // While total is at most max, `want` is at least 1, so a 0 return never stalls the
            // loop at the cap. For example, with max 10 and total 8, `want` is 3.
            val read = input.read(buffer, 0, want)
            if (read < 0) break
            total += read
            // Earlier chunks have already been written to `output` by this point, but the chunk
            // that crosses the cap is not written.
            if (total > max) return Copied.TooLarge
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
        }
        // Each digest byte becomes two lowercase hex digits, giving a 32-character string.
        val md5 = digest.digest().joinToString("") { "%02x".format(it) }
        return Copied.Ok(total, md5)
    }

    data class Exported(
        val file: File,
        val dataId: String,
        val size: Long,
        val schemaVersion: Int?,
        val title: String?,
        val count: Int?,
        val refs: List<ModuleHostCore.Ref> = emptyList(),
    )
}
