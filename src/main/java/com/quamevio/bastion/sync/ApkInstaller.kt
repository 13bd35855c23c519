package com.quamevio.bastion.sync

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings

/**
 * Installs and removes synced apps through the platform: an install streams the cached APK into
 * a [PackageInstaller] session whose outcome comes back to [ResultReceiver], which records it in
 * [AppSyncRepository.onInstallResult]; an uninstall is the platform's own uninstall screen.
 */
object ApkInstaller {

    private const val ACTION_RESULT = "com.quamevio.bastion.APK_INSTALL_RESULT"
    private const val EXTRA_PACKAGE = "pkg"
    private const val EXTRA_VERSION_CODE = "versionCode"
    private const val EXTRA_VERSION_NAME = "versionName"
    private const val EXTRA_LABEL = "label"
    private const val EXTRA_LAUNCHER = "hasLauncher"

    /** The platform's uninstall screen for [packageName]. */
    fun uninstallIntent(packageName: String): Intent =
        Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName"))

    /** Whether Android lets BASTION install apps; if not, the user allows it once in [allowIntent]. */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** The setting that lets BASTION install apps ("Allow from this source"). */
    fun allowIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    /** Hands [apk] to the platform installer; returns the session id. The outcome arrives later. */
    fun install(context: Context, apk: SyncedApk): Result<Int> = runCatching {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName(apk.packageName) }
        val id = installer.createSession(params)
        try { installer.openSession(id).use { session ->
            apk.file.inputStream().use { input ->
                session.openWrite("base.apk", 0, apk.file.length()).use { out ->
                    input.copyTo(out)
                    session.fsync(out)
                }
            }
            val result = Intent(context, ResultReceiver::class.java).setAction(ACTION_RESULT)
                .putExtra(EXTRA_PACKAGE, apk.packageName)
                .putExtra(EXTRA_VERSION_CODE, apk.versionCode)
                .putExtra(EXTRA_VERSION_NAME, apk.versionName)
                .putExtra(EXTRA_LABEL, apk.label)
                .apply { apk.hasLauncher?.let { putExtra(EXTRA_LAUNCHER, it) } }
            // Mutable: the installer adds its status to the intent.
            val pending = PendingIntent.getBroadcast(
                context, id, result, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(pending.intentSender)
        } } catch (e: Exception) {
            runCatching { installer.abandonSession(id) }
            throw e
        }
        id
    }

    /** The installer's answer: the user's confirmation is asked for, or the outcome is recorded. */
    class ResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            }
            val pkg = intent.getStringExtra(EXTRA_PACKAGE) ?: return
            AppSyncRepository.onInstallResult(
                context, pkg,
                intent.getLongExtra(EXTRA_VERSION_CODE, 0L),
                intent.getStringExtra(EXTRA_LABEL) ?: pkg,
                status == PackageInstaller.STATUS_SUCCESS,
                intent.getStringExtra(EXTRA_VERSION_NAME),
                if (intent.hasExtra(EXTRA_LAUNCHER)) intent.getBooleanExtra(EXTRA_LAUNCHER, false) else null,
            )
        }
    }
}
