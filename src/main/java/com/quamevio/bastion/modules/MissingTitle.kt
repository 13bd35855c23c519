/*
 * Looks up the missing screen's item title and returns whether one came back, together with the
 * title.
 */
package com.quamevio.bastion.modules

internal suspend fun missingTitle(host: ModuleHost, screen: ModuleHostCore.Screen.Missing): Pair<Boolean, String?> {
    val title = runCatching { host.items.title(screen.ref.kind, screen.ref.id) }.getOrNull()
    // A thrown lookup becomes null, so the result is (false, null).
    return (title != null) to title
}
