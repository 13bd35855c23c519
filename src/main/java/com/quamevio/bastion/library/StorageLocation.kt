package com.quamevio.bastion.library

import android.content.Context
import android.content.SharedPreferences

import java.io.File

/**
 * Where the library's content files live on device storage.
 *
 * The library lives under a single relocatable **content root**; its `library/` folder holds the
 * documents. By default the root is the app's own internal storage. The user may move the root
 * to another device-visible directory (external or removable).
 */
object StorageLocation {

    private const val PREFS = "bastion_prefs"
    private const val KEY_ROOT = "lib_content_root"
    private const val KEY_IMPORT_MODE = "lib_default_import_mode"

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The active content root, creating it if needed; falls back to internal storage when it can't be used. */
    fun contentRoot(context: Context): File {
        val preferred = prefs(context).getString(KEY_ROOT, null)?.let { File(it) }
        // A stored root that is missing and can't be created is not cleared. The preference stays,
        // and this call alone uses internal storage instead.
        if (preferred != null && (preferred.exists() || preferred.mkdirs())) return preferred
        return context.filesDir
    }

    /** The `library/` folder under the active root. */
    fun libraryDir(context: Context): File =
        File(contentRoot(context), "library").also { it.mkdirs() }

    /** The current root's absolute path, for display. */
    fun currentRootPath(context: Context): String =
        prefs(context).getString(KEY_ROOT, null) ?: context.filesDir.absolutePath

    /** Sets the content root. A null value reverts to internal storage. */
    fun setContentRoot(context: Context, path: String?) {
        // A null path removes the key, so contentRoot and currentRootPath both fall back to
        // filesDir. apply() writes asynchronously.
        prefs(context).edit().putString(KEY_ROOT, path).apply()
    }

    /** Whether imports link in place by default. */
    fun isLinkDefault(context: Context): Boolean =
        prefs(context).getString(KEY_IMPORT_MODE, "COPY") == "LINK"

    /**
     * Stored as the string "LINK" or "COPY". An absent key, or any other value, reads as copy.
     */
    fun setLinkDefault(context: Context, link: Boolean) {
        prefs(context).edit()
            .putString(KEY_IMPORT_MODE, if (link) "LINK" else "COPY")
            .apply()
    }

    /** Storage locations the user can pick, each with a human label and absolute path. */
    data class RootOption(val label: String, val path: String)

    /**
     * The selectable storage roots visible to this device: internal storage first, then any
     * external/removable volumes.
     */
    fun availableRoots(context: Context): List<RootOption> {
        /**
         * Internal storage is always the first entry, so there is at least one choice even with no
         * external volume mounted.
         */
        val roots = mutableListOf(
            RootOption("Internal storage", context.filesDir.absolutePath),
        )
        // getExternalFilesDirs(null) returns every app-private external location, emulated
        // (shared) first then removable. Index 0 is the shared-storage root; the rest are SD/USB.
        context.getExternalFilesDirs(null).filterNotNull().forEachIndexed { i, dir ->
            roots.add(
                RootOption(
                    if (i == 0) "External (shared) storage" else "Removable storage (SD / USB)",
                    dir.absolutePath,
                )
            )
        }
        return roots
    }
}
