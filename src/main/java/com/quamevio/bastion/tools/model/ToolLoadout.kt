package com.quamevio.bastion.tools.model

import java.util.UUID

/**
 * A named tool configuration (Loadout), optionally scoped to a Profile.
 *
 * appEntries — the slots in this loadout.
 */
data class ToolLoadout(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val profileId: String? = null,
    val appEntries: List<ToolEntry> = emptyList()
)
