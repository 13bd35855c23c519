package com.quamevio.bastion.tools

import com.quamevio.bastion.core.profile.AOR
import com.quamevio.bastion.database.CategoryEntity
import com.quamevio.bastion.tools.ToolsViewModel.CategoryFilter
import com.quamevio.bastion.tools.model.ToolEntry
import com.quamevio.bastion.tools.model.ToolLoadout
import org.junit.Assert.assertEquals
import org.junit.Test

class VisibleEntriesTest {
    private val comms = CategoryEntity("c", "TOOLS", "Comms", null, false, 0)
    private val loadout = ToolLoadout(
        appEntries = listOf(
            ToolEntry("1", "a", primary = comms, sortOrder = 2),
            ToolEntry("2", "b", secondaries = listOf(comms), sortOrder = 1),
            ToolEntry("3", "c", aorTag = AOR.EUCOM.name, sortOrder = 0),
        )
    )

    private fun shown(filter: CategoryFilter, aor: AOR? = null, favourites: Set<String> = emptySet()) =
        visibleEntries(loadout, filter, aor, favourites).map { it.packageName }

    @Test
    fun filtersByCategoryFavouritesAndTheActiveAor() {
        assertEquals(listOf("c", "b", "a"), shown(CategoryFilter.All))
        assertEquals(listOf("b", "a"), shown(CategoryFilter.Of("c")))
        assertEquals(listOf("c", "b"), shown(CategoryFilter.Uncategorized))
        assertEquals(listOf("a"), shown(CategoryFilter.Pinned, favourites = setOf("a")))
        assertEquals(listOf("c", "b", "a"), shown(CategoryFilter.All, AOR.EUCOM))
        assertEquals(listOf("b", "a"), shown(CategoryFilter.All, AOR.CENTCOM))
    }
}
