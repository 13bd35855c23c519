package com.quamevio.bastion.tools

import com.quamevio.bastion.modules.ModuleScanner

/**
 * Map of package-name → [ModuleScanner.InstalledModule] for the full
 * installed app list. A failed scan yields an empty map.
 */
internal fun scanInstalledApps(model: ToolsViewModel): Map<String, ModuleScanner.InstalledModule> =
    runCatching { model.moduleHost.scanner.scan().associateBy { it.packageName } }
        .getOrDefault(emptyMap())
