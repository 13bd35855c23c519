/*
 * Shows the server setup guide as a column of help items that are always expanded. The first
 * overload reads the enterprise flag and the bundled markdown once, then passes them to the second
 * overload. The second overload parses the markdown through guideBlocks into HelpPage items.
 */
package com.quamevio.bastion.sync

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.quamevio.bastion.core.license.LicenseManager
import com.quamevio.bastion.settings.HelpDocument
import com.quamevio.bastion.settings.HelpItem
import com.quamevio.bastion.settings.HelpPage

@Composable
fun ServerLayoutGuide(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Because of remember, the license check does not rerun on recomposition, so a later change in
    // unlock state is not picked up while the composable stays on screen.
    val enterprise = remember {
        LicenseManager(context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)).isEnterpriseUnlocked()
    }
    val markdown = remember {
        // If the asset is missing or cannot be read, runCatching turns the failure into an empty
        // string instead of throwing.
        runCatching { context.assets.open("help/server-setup.md").bufferedReader().use { it.readText() } }
            .getOrDefault("")
    }
    ServerLayoutGuide(markdown = markdown, enterprise = enterprise, modifier = modifier)
}

@Composable
fun ServerLayoutGuide(markdown: String, enterprise: Boolean, modifier: Modifier = Modifier) {
    // The parse reruns only when the markdown or the enterprise flag changes.
    val items = remember(markdown, enterprise) {
        HelpPage(guideBlocks(markdown, enterprise)).items
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        items.forEach { item -> HelpItem(item = item) }
    }
}

// Skips everything before the first level-2 heading that is not the table of contents.
fun guideBlocks(markdown: String, enterprise: Boolean): List<HelpDocument.Block> {
    val afterIntro = HelpDocument.parse(markdown, enterprise).dropWhile {
        // For example, the blocks [H1 Title, paragraph, H2 Contents, list, H2 Install] start from
        // H2 Install. If no level-2 heading other than Contents exists, the result is empty.
        it !is HelpDocument.Block.Heading || it.level != 2 || HelpDocument.text(it.text).equals("Contents", true)
    }
    return afterIntro
}
