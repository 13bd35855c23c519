package com.quamevio.bastion.library

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Emit the pinned ids of the given profile's emergency pins into [collector].
 */
internal suspend fun LibraryViewModel.emitPinnedIds(
    collector: FlowCollector<Set<String>>,
    profileId: String,
) = collector.emitAll(emergencyPins.observeForProfile(profileId).pinnedIdsMap())
