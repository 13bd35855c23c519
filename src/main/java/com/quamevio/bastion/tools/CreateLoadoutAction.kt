package com.quamevio.bastion.tools

/**
 * Create a new loadout and pass the allocated id to {@code onCreated}.
 */
internal suspend fun ToolsViewModel.createLoadoutAndNotify(
    name: String,
    onCreated: (String) -> Unit,
) {
    val id = repository.createLoadout(name)
    // Runs only after createLoadout returns; if it throws, onCreated is never called.
    onCreated(id)
}
