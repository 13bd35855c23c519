package com.quamevio.bastion.sync

/** Marks every id whose switch the user changed as touched, unless it only moved back to where fitting or bulk put it. */
internal class CurationSheetCollector<T>(
    private val before: kotlin.jvm.internal.Ref.ObjectRef<Map<String, Boolean>>,
    private val space: com.quamevio.bastion.sync.SpaceState
) : kotlinx.coroutines.flow.FlowCollector<Map<String, Boolean?>> {
    override suspend fun emit(value: Map<String, Boolean?>) {
        // Walks the keys of both maps, so an id dropped from the new map is compared as null and
        // still counts as a change.
        value.keys.plus(before.element.keys).forEach { id ->
            val now = value[id]
            if (now != before.element[id] &&
                (id !in space.fitted || now != false) && (id !in space.bulk || now != true)
            ) {
                space.touched[id] = true
                // Once the user flips an id, bulk no longer owns it.
                space.bulk.remove(id)
            }
        }
        before.element = value.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
    }
}
