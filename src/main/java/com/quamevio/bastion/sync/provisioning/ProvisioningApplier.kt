package com.quamevio.bastion.sync.provisioning

import android.content.SharedPreferences
import com.quamevio.bastion.core.license.LicenseManager
import com.quamevio.bastion.sync.CredentialStore
import java.io.File
import javax.crypto.AEADBadTagException
import org.json.JSONObject

/**
 * Consumul unui bundle provisioning.
 *
 * Scanează configDir după fișiere care poartă magia provisioning. Pentru fiecare
 * nou (nume+mărime+ora diferite de ce s-a aplicat deja) îl deschide cu
 * passphrase-ul, verifică unitId-ul licenței, îl aplică și marchează fișierul
 * ca aplicat. Fișierul rămâne pe disc — re-aplicarea e oprită de marcaj.
 */
class ProvisioningApplier(
    private val configDir: File,
    private val prefs: SharedPreferences,
    private val credentials: CredentialStore,
    private val merger: ProvisioningMerger,
    private val revocations: RevocationProcessor? = null,
) {
    /** Un bundle găsit pe disc, decodabil (magia corectă), încă neaplicat. */
    class Pending(val file: File, val stamp: String, val info: ProvisioningCodec.Info)

    /** Primul bundle nou, decodabil, sau null. Bundle-urile corupte / fără
     *  magie sunt IGNORATE — nu blochează restul. */
    fun pending(): Pending? {
        /**
         * listFiles gives null when the directory is missing or unreadable, and then nothing is
         * pending.
         */
        val files = configDir.listFiles() ?: return null
        /**
         * Empty files and files over 32 MiB (33,554,432 bytes) are never read.
         */
        val candidates = files.filter { it.isFile && it.length() in 1..MAX_BUNDLE_BYTES }
        val applied = appliedMarkers()
        return candidates
            .mapNotNull { f ->
                val bytes = runCatching { f.readBytes() }.getOrNull()
                    ?.takeIf { ProvisioningCodec.hasMagic(it) } ?: return@mapNotNull null
                val stamp = stampOf(f)
                // The stamp holds size and mtime, so a file rewritten under the same name counts
                // as new.
                if (applied.optString(f.name) == stamp) return@mapNotNull null
                val info = runCatching { ProvisioningCodec.peek(bytes) }.getOrNull()
                    ?: return@mapNotNull null
                // Gardă ecou: nu re-oferim ce NOI înșine am publicat.
                if (info.createdAt in selfPublished(prefs)) {
                    // The echo is marked with its stamp, so later scans skip it at the stamp check
                    // without peeking again.
                    markApplied(f.name, stamp)        // e al nostru → marcat, nu re-tratat
                    return@mapNotNull null
                }
                Pending(f, stamp, info)
            }
            // ordinea după ProvisioningBundle.applyPriority; la egalitate,
            // cel mai recent fișier primează.
            .minWithOrNull(
                compareBy<Pending> { ProvisioningBundle.applyPriority(it.file.name) }
                    .thenByDescending { it.file.lastModified() }
            )
    }

    sealed interface ApplyOutcome {
        /** [licenseInherited]: licența din bundle a fost activată;
         *  [revokedItems]: revocările aplicate automat, ca utilizatorul să
         *  le poată verifica. */
        data class Applied(
            val result: ProvisioningMerger.Result,
            val licenseInherited: Boolean = false,
            val revokedCount: Int = 0,
            val revokedItems: List<Pair<String, String>> = emptyList(),
        ) : ApplyOutcome
        data object NeedsPassphrase : ApplyOutcome     // utilizatorul trebuie să-l introducă
        data object WrongPassphrase : ApplyOutcome     // eșec AEAD — passphrase greșit
        data class UnitMismatch(val bundleUnitId: String, val deviceUnitId: String) : ApplyOutcome
        data class BadFormat(val message: String) : ApplyOutcome
    }

    /** Deschide, verifică unitatea, aplică, marchează. [passphraseOverride]
     *  pentru când utilizatorul îl tastează acum (memorarea se face separat,
     *  prin [rememberPassphrase]). [force]: fără bariera UnitMismatch. */
    suspend fun apply(
        pending: Pending, passphraseOverride: CharArray? = null, force: Boolean = false,
    ): ApplyOutcome {
        val autoWiped = passphraseOverride == null   // copia din credentials: zero după deschidere
        val ph = passphraseOverride
            ?: credentials.getProvisioningPassphrase()?.toCharArray()
            ?: return ApplyOutcome.NeedsPassphrase

        // Exceptions other than these two propagate to the caller.
        val bundle = try {
            ProvisioningCodec.open(pending.file.readBytes(), ph)
        } catch (e: AEADBadTagException) {
            return ApplyOutcome.WrongPassphrase
        } catch (e: ProvisioningCodec.ProvisioningFormatException) {
            return ApplyOutcome.BadFormat(e.message ?: "Unsupported bundle")
        } finally {
            // The wipe runs on every exit, including the early returns and exceptions, but only
            // for the copy taken from credentials. An override array stays untouched because the
            // caller owns it.
            if (autoWiped) ph.fill('\u0000')   // override-ul rămâne al apelantului
        }

        // Verificare unitId: un bundle al altei unități e refuzat, dacă nu e
        // [force]. Un bundle fără licență nu e verificat.
        val mgr = LicenseManager(prefs)
        if (!force && bundle.license.isNotBlank()) {
            val mine = mgr.activeLicense()?.unitId
            val bundleUnit = mgr.unitOf(bundle.license)
            // The bundle is refused only when both unit ids are known and differ. If either side
            // can't be determined, the bundle goes through.
            if (mine != null && bundleUnit != null && mine != bundleUnit) {
                return ApplyOutcome.UnitMismatch(bundleUnit, mine)
            }
        }

        val result = merger.merge(bundle)

        // Dacă bundle-ul conține o licență, o activăm.
        val licenseInherited = bundle.license.isNotBlank() &&
            mgr.enter(bundle.license) is LicenseManager.EnterOutcome.Activated

        // Revocările din bundle se aplică automat; ce s-a șters e raportat în Applied.
        val revoked = revocations?.process(bundle.revocations) ?: 0

        // The marker is written only after merge, license entry and revocations have all returned.
        // If one of them throws, the file stays unmarked and pending() offers it again.
        markApplied(pending.file.name, pending.stamp)
        // momentul setărilor aplicate doar înaintează
        val fresh = bundle.createdAt > prefs.getLong(KEY_SETTINGS_APPLIED_AT, 0L)
        if (fresh) prefs.edit().putLong(KEY_SETTINGS_APPLIED_AT, bundle.createdAt).apply()
        return ApplyOutcome.Applied(result, licenseInherited, revoked, revocations?.lastPurged ?: emptyList())
    }

    /** Memorează passphrase-ul (după ce user-ul l-a tastat și a ales „memorează”). */
    fun rememberPassphrase(passphrase: String) {
        credentials.putProvisioningPassphrase(passphrase)
    }

    // ── internals ────────────────────────────────────────────────────────────

    private fun stampOf(f: File) = "${f.length()}:${f.lastModified()}"

    /**
     * Unparseable stored JSON reads as empty, which makes every bundle on disk look unapplied.
     */
    private fun appliedMarkers(): JSONObject = try {
        JSONObject(prefs.getString(KEY_APPLIED, null) ?: "{}")
    } catch (e: Exception) {
        JSONObject()
    }

    private fun markApplied(fileName: String, stamp: String) {
        val m = appliedMarkers().put(fileName, stamp)
        // The whole map is rewritten on each mark. Entries are only added or overwritten, never
        // removed.
        prefs.edit().putString(KEY_APPLIED, m.toString()).apply()
    }

    companion object {
        // Orice fișier peste plafon nu e tratat ca bundle — nu-l citim deloc.
        private const val MAX_BUNDLE_BYTES = 32L * 1024 * 1024
        private const val KEY_APPLIED = "provisioning_applied"
        private const val KEY_SELF_PUBLISHED = "provisioning_self_published"
        // createdAt-ul celui mai nou bundle aplicat
        const val KEY_SETTINGS_APPLIED_AT = "provisioning_settings_applied_at"
        private const val SELF_PUBLISHED_KEPT = 24

        /** Notează createdAt-ul unui bundle publicat de NOI, ca pending() să
         *  nu-l ofere din nou. Se păstrează ultimele [SELF_PUBLISHED_KEPT]. */
        fun noteSelfPublished(prefs: SharedPreferences, createdAt: Long) {
            // The list is sorted before takeLast, so the 24 largest createdAt values survive. A
            // 25th note drops the smallest, not the oldest inserted.
            val kept = (selfPublished(prefs) + createdAt).sorted()
                .takeLast(SELF_PUBLISHED_KEPT)
            prefs.edit().putString(KEY_SELF_PUBLISHED, kept.joinToString(",")).apply()
        }

        /**
         * Entries that don't parse as Long are dropped.
         */
        internal fun selfPublished(prefs: SharedPreferences): Set<Long> =
            prefs.getString(KEY_SELF_PUBLISHED, null)
                ?.split(',')?.mapNotNull { it.toLongOrNull() }?.toSet() ?: emptySet()
    }
}
