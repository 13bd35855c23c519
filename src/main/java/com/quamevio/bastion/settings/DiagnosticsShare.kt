package com.quamevio.bastion.settings

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import com.quamevio.bastion.core.diagnostics.Diagnostics
import java.io.File
import java.io.FileNotFoundException
import java.time.Instant
import java.util.Locale

/**
 * Exports the diagnostic log to a cache file and shares it through the system
 * share sheet via [FileProvider].
 */
object DiagnosticsShare {

    const val FILE_NAME = "bastion-sync-diagnostics.txt"

    /** Human-readable size label for a byte count. */
    fun sizeLabel(bytes: Long): String = when {
        bytes <= 0 -> "Empty"
        bytes < 1_048_576 -> "${(bytes + 1023) / 1024}"
        else -> String.format(Locale.ROOT, "", bytes / 1_048_576.0)
    }

    /**
     * Writes the log, prefixed with app and device details, to the app cache.
     * Returns null when the log is empty.
     */
    @Throws(FileNotFoundException::class)
    fun export(context: Context): File? {
        val log = Diagnostics.readAll()
        if (log.isEmpty()) return null

        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()

        val document = buildString {
            append("BASTION sync diagnostics\n")
            append("app ").append(version ?: "?")
            append(" · Android ").append(Build.VERSION.RELEASE)
            append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
            append("written ").append(Instant.now()).append(" · times are UTC\n\n")
            append(log)
        }

        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val out = File(dir, FILE_NAME)
        out.writeText(document, Charsets.UTF_8)
        return out
    }

    /** A chooser wrapping an ACTION_SEND intent for the exported log. */
    @Throws(FileNotFoundException::class)
    fun intent(context: Context): Intent? {
        val file = export(context) ?: return null
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "BASTION sync diagnostics")
            clipData = ClipData.newRawUri(FILE_NAME, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, "Share sync diagnostics").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * Exports and opens the share sheet. Returns true when the sheet opened.
     */
    fun share(context: Context): Boolean = try {
        val i: Intent = intent(context) ?: return false
        context.startActivity(i)
        true
    } catch (_: Exception) {
        false
    }
}
