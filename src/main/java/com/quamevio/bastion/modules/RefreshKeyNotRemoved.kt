package com.quamevio.bastion.modules

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Removes the remembered key for [packageName] through [ModuleHost.removeRememberedKey],
 * records in [keyNotRemoved] whether no key was recorded, and bumps [round].
 */
suspend fun refreshKeyNotRemoved(
	host: ModuleHost,
	packageName: String,
	keyNotRemoved: MutableState<Boolean>,
	round: MutableIntState,
) {
	// Any failure inside removeRememberedKey propagates, leaving both keyNotRemoved and round
	// untouched.
	val removal = host.removeRememberedKey(packageName)
	// True only for NOT_RECORDED; every other removal result clears the flag.
	keyNotRemoved.value = removal == ModuleKeys.Removal.NOT_RECORDED
	// Bumped on every call, even when the flag keeps its value, so readers of round see each
	// refresh.
	round.value++
}
