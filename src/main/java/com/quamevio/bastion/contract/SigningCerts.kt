package com.quamevio.bastion.contract

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

/**
 * Resolves the SHA-256 digest(s) of a package's APK signing cert(s), for the host origin check.
 */
public object SigningCerts {

    /**
     * The lower-case-hex SHA-256 of every cert `packageName`'s APK contents are signed with (empty set when the package is
     * unknown, so a caller fails closed). Uses `apkContentsSigners`.
     */
    public fun sha256Of(context: Context, packageName: String): Set<String> =
        try {
            // An unknown package throws NameNotFoundException, caught below, and a null
            // signingInfo gives an empty array, so both end in an empty set.
            val signers = context.packageManager
                .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners ?: emptyArray()
            signers.map { s -> hex(sha256(s.toByteArray())) }.toSet()
        } catch (e: PackageManager.NameNotFoundException) {
            emptySet()
        }

    /** True iff BOTH packages resolve to a non-empty, IDENTICAL cert set. */
    public fun sameSigner(context: Context, a: String, b: String): Boolean {
        val certs = sha256Of(context, a)
        // The emptiness check matters because two unknown packages both yield an empty set, and
        // empty sets compare equal.
        return certs.isNotEmpty() && certs == sha256Of(context, b)
    }

    /**
     * Is the installed [BastionContract.HOST_PACKAGE] genuine? True when its signing digests are exactly
     * [BastionContract.PTG_RELEASE_CERT_SHA256], or, with [alsoAcceptOwnSigner], when they equal this app's own signing
     * digests. Fail-closed: an uninstalled/unreadable host yields false.
     */
    public fun isGenuineHost(context: Context, alsoAcceptOwnSigner: Boolean = false): Boolean {
        val host = sha256Of(context, BastionContract.HOST_PACKAGE)
        if (host.isEmpty()) return false
        // This is exact set equality, so a host carrying the release cert alongside any other
        // signer fails this check.
        if (host == setOf(BastionContract.PTG_RELEASE_CERT_SHA256)) return true
        return alsoAcceptOwnSigner && host == sha256Of(context, context.packageName)
    }

    internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * The %02x format keeps leading zeros and prints negative bytes unsigned, e.g. 0x0a gives "0a"
     * and -1 gives "ff", so 32 digest bytes make 64 chars.
     */
    internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
