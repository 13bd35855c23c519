/*
 * Exposes the repository's active loadout for the given profile id.
 */
package com.quamevio.bastion.tools

internal fun ToolsViewModel.activeLoadoutFor(profileId: String) =
    repository.activeLoadout(profileId)
