package com.quamevio.bastion.modules

import com.quamevio.bastion.database.ModuleLinkEntity

/**
 * Pure decision functions that name which installed modules may hear which
 * events, each gated through [ModuleGate] under the module's standing and the
 * access store's decisions.
 */
object ModuleEvents {
	/** Lowest module level that receives link-removal reasons. */
	const val LEVEL_LINK_REASONS = 2

	/**
	 * Recall facts. [documents] = recalled document ids; [apps] = package →
	 * newest recalled version code.
	 */
	data class Recalls(val documents: Set<String>, val apps: Map<String, Long>) {
		val isEmpty: Boolean get() = documents.isEmpty() && apps.isEmpty()
	}

	/**
	 * Which linked refs are hit by [recalls]: documents whose id is recalled,
	 * and tools whose installed version is not newer than the recalled one
	 * (an unknown installed version, null from [installedVersion], counts as
	 * recalled). Pure for tests.
	 */
	fun recalled(
		linked: Set<ModuleHostCore.Ref>,
		recalls: Recalls,
		installedVersion: (String) -> Long?,
	): Set<ModuleHostCore.Ref> {
		// With no recalls, installedVersion is never called.
		if (recalls.isEmpty) return emptySet()
		val out = mutableSetOf<ModuleHostCore.Ref>()
		for (ref in linked) {
			val hit = when (ref.kind) {
				"document" ->
					ref.id in recalls.documents
				"tool" -> {
					val recalledVersion = recalls.apps[ref.id]
					if (recalledVersion != null) {
						val installed = installedVersion(ref.id)
						// Equal versions count as recalled: recalled 12 with installed 12 is a
						// hit, installed 13 is not.
						installed == null || installed <= recalledVersion
					} else {
						// A tool with no recall entry is never hit, whatever its installed
						// version.
						false
					}
				}
				else -> false
			}
			if (hit) out += ref
		}
		return out
	}

	/** The link-removed event; [reason] defaults to `"recalled"`. */
	fun linkRemoved(ref: ModuleHostCore.Ref, reason: String = "recalled") =
		mapOf("event" to "link_removed", "kind" to ref.kind, "id" to ref.id, "reason" to reason)

	/**
	 * Which removed links each installed module was named to and may hear,
	 * keyed by package name. Pure for tests.
	 */
	fun linkRemovedRecipients(
		rows: List<ModuleLinkEntity>,
		removed: Set<ModuleHostCore.Ref>,
		modules: List<ModuleScanner.InstalledModule>,
		access: ModuleAccessStore,
	): Map<String, List<ModuleHostCore.Ref>> {
		val out = mutableMapOf<String, MutableList<ModuleHostCore.Ref>>()
		for (module in modules) {
			// Modules the gate refuses get no entry, even when named to removed links.
			if (!mayHear(module, "links", access)) continue
			val named = rows
				.filter { it.moduleId == module.moduleId }
				.map { ModuleHostCore.Ref(it.kind, it.hostId) }
				.filter(removed::contains)
				.distinct()
			// Modules with nothing removed get no key rather than an empty list; modules sharing a
			// package name share one list.
			if (named.isNotEmpty()) out.getOrPut(module.packageName) { mutableListOf() }.addAll(named)
		}
		return out
	}

	/**
	 * Keeps only the recipients whose level is at least [LEVEL_LINK_REASONS];
	 * a missing level counts as 0.
	 */
	fun removedByUserRecipients(
		recipients: Map<String, List<ModuleHostCore.Ref>>,
		levels: Map<String, Int>,
	): Map<String, List<ModuleHostCore.Ref>> {
		// Level 1 or an absent package is dropped; level 2 or higher is kept.
		return recipients.filterKeys { (levels[it] ?: 0) >= LEVEL_LINK_REASONS }
	}

	/** Package names of the modules that may hear identity events. */
	fun roleChangedRecipients(modules: List<ModuleScanner.InstalledModule>, access: ModuleAccessStore): List<String> =
		modules.filter { mayHear(it, "identity", access) }
			.map { it.packageName }

	/**
	 * Carries only the event name, with no other fields.
	 */
	fun event(name: String): Map<String, String> = mapOf("event" to name)

	/** Whether the gate lets [module] hear events of [capability]; status 0 means allowed. */
	fun mayHear(
		module: ModuleScanner.InstalledModule,
		capability: String,
		access: ModuleAccessStore,
	): Boolean = ModuleGate.status(
		module.standing,
		access.decided(module),
		false,
		capability,
		access.granted(module),
	) == 0
}
