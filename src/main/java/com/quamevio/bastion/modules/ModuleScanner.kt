package com.quamevio.bastion.modules

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.quamevio.bastion.contract.SigningCerts

/**
 * Builds the list of Bastion modules installed on the device: every app other than Bastion
 * that declares a service for the module action, with its declared facts and the standing
 * [ModuleClassifier] gives it.
 */
class ModuleScanner(private val context: Context, private val access: ModuleAccessStore) {

    /**
     * One Bastion module installed on the device, as found by [scan]: [label]/[versionName]
     * come from the package itself, [serviceClass] is the service the query matched.
     */
    data class InstalledModule(
        /** Who it is and what it asks — everything [ModuleClassifier] turns into a standing. */
        val facts: ModuleFacts,
        /** Standing assigned by [ModuleClassifier]. */
        val standing: ModuleStanding,
        /** User-visible app name (android:label → package fallback). */
        val label: String,
        /** Installed version name for the row subtitle, null when unreadable. */
        val versionName: String?,
        /** Class name of the service the module query matched. */
        val serviceClass: String,
    ) {
        val packageName: String get() = facts.packageName

        /** Module id declared in the service meta-data, trimmed; null when absent. */
        val moduleId: String? get() = facts.moduleId

        val service: ComponentName get() = ComponentName(packageName, serviceClass)
    }

    fun scan(): List<InstalledModule> {
        val pm = context.packageManager
        val intent = Intent("com.quamevio.bastion.module.SERVICE")
        // GET_META_DATA is what fills service.metaData. Without it, moduleId and the contract
        // range would always be null. distinctBy keeps only the first matching service of each
        // package.
        val declared = pm.queryIntentServices(intent, PackageManager.GET_META_DATA)
            .mapNotNull { it.serviceInfo }
            .filter { it.packageName != context.packageName } // Bastion never lists itself
            .distinctBy { it.packageName }

        // Collect the declared facts of each module.
        val facts = declared.map { service ->
            val meta = service.metaData
            ModuleFacts(
                packageName = service.packageName,
                moduleId = meta?.getString("bastion.module.id")?.trim(),
                contractMin = meta?.intOrNull("bastion.module.contractMin"),
                contractMax = meta?.intOrNull("bastion.module.contractMax"),
                certs = SigningCerts.sha256Of(context, service.packageName),
                holdsInternet = holdsInternet(service.packageName),
            )
        }
        // Classify the whole set at once against Bastion's own cert and the stored certs.
        val standings = ModuleClassifier.classifyAll(
            all = facts,
            hostCerts = SigningCerts.sha256Of(context, context.packageName),
            acceptedCerts = access.acceptedCertsByPackage(),
            answeredCerts = access.answeredCertsByPackage(),
        )

        // facts was mapped from declared in the same order, so zip pairs each service with its own
        // facts. getValue requires classifyAll to return a standing for every scanned package.
        return declared.zip(facts).map { (service, f) ->
            InstalledModule(
                facts = f,
                standing = standings.getValue(f.packageName),
                // Falls back to the package name when the label can't be read.
                label = runCatching { pm.getApplicationLabel(service.applicationInfo).toString() }
                    .getOrDefault(f.packageName),
                versionName = runCatching { pm.getPackageInfo(f.packageName, 0).versionName }.getOrNull(),
                serviceClass = service.name,
            )
        }.sortedBy { it.label.lowercase() }
    }

    /**
     * Runs a full scan on every call; nothing is cached between calls.
     */
    fun find(packageName: String): InstalledModule? = scan().firstOrNull { it.packageName == packageName }

    /**
     * Returns the installed module whose package belongs to [uid], or null when no package of
     * that UID is an installed Bastion module.
     */
    fun forUid(uid: Int): InstalledModule? {
        // Several packages can share one UID. The first match in label order wins.
        val packageNames = context.packageManager.getPackagesForUid(uid)?.toSet().orEmpty()
        if (packageNames.isEmpty()) return null
        return scan().firstOrNull { it.packageName in packageNames }
    }

    /**
     * Whether [packageName] requests the INTERNET permission; false when the package can't be
     * found.
     */
    private fun holdsInternet(packageName: String): Boolean = try {
        val requested = context.packageManager
            .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions
        // requestedPermissions can be null for a package that requests nothing, which counts as
        // false.
        requested?.contains(Manifest.permission.INTERNET) == true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Accepts an Int or a numeric string, e.g. " 3 " gives 3. A float, "3.0" or any other type
     * gives null, as does an absent key.
     */
    private fun Bundle.intOrNull(key: String): Int? =
        if (!containsKey(key)) null
        else when (val v = get(key)) {
            is Int -> v
            is String -> v.trim().toIntOrNull()
            else -> null
        }
}
