/*
 * Holds the fixed pieces of the sync screen's UI as top-level composable lambdas: button labels,
 * dialog titles and bodies, list section headings, dividers, hints and empty-state messages. None
 * of them takes parameters or reads state. Each lambda object is therefore created once and can be
 * handed out again on every recomposition without a new allocation. The receiver type decides
 * where a lambda fits. RowScope ones match button content slots, LazyItemScope ones match
 * LazyColumn item content, and plain ones match title or text slots such as AlertDialog's. Colors
 * are read from MaterialTheme.colorScheme during composition, except for one label that uses the
 * fixed GoldLight.
 */
package com.quamevio.bastion.sync

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlightTakeoff
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quamevio.bastion.core.tutorial.tutorialTarget
import com.quamevio.bastion.ui.theme.GoldLight

/**
 * Plain dismiss label with the default color, which keeps it visually weaker than the
 * primary-colored SemiBold label that follows.
 */
internal val lambda1251360316: @Composable RowScope.() -> Unit = {
    Text(text = "Later")
}

/**
 * Reads colorScheme.primary while composing, so the label follows the active theme, and SemiBold
 * makes it the stronger of the labels around it.
 */
internal val lambdaNeg192465758: @Composable RowScope.() -> Unit = {
    Text(text = "Open the setting", color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold)
}

internal val lambdaNeg1898595360: @Composable RowScope.() -> Unit = {
    Text(text = "Not now")
}

/**
 * This title and the body below it are plain () -> Unit rather than RowScope, so they match dialog
 * title and text slots, not button rows.
 */
internal val lambdaNeg1563692677: @Composable () -> Unit = {
    Text(text = "Allow BASTION to install apps")
}

/**
 * One Text holds three paragraphs separated by blank lines (\n\n), so wording edits must keep
 * those breaks and the escaped quotes around the setting name.
 */
internal val lambdaNeg269273830: @Composable () -> Unit = {
    Text(
        text = "Android asks for your OK once before BASTION can install apps from your unit.\n\nOn the next screen, turn on \"Allow from this source\", then come back \u2014 the install continues by itself.\n\nAndroid may also offer to scan the app first (Google Play Protect). That is Android's own check, not BASTION's."
    )
}

// Renders nothing.
internal val lambda1703206741: @Composable () -> Unit = {
}

internal val lambda1505305236: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
}

/**
 * The longer of the two uninstall labels; the next one leaves out the installer part, so keep the
 * wording of the two distinct.
 */
internal val lambdaNeg1525072737: @Composable RowScope.() -> Unit = {
    Text(text = "Uninstall the app and remove its installer")
}

internal val lambdaNeg1849081120: @Composable RowScope.() -> Unit = {
    Text(text = "Uninstall the app")
}

/**
 * Heading item whose uppercase text goes to SectionLabel as is, so any styling of the heading
 * comes from SectionLabel, not from here.
 */
internal val lambdaNeg2107534677: @Composable LazyItemScope.() -> Unit = { SectionLabel("NETWORK CONTROL") }

/**
 * The trailing ellipsis is the single character …, not three dots.
 */
internal val lambda232609174: @Composable RowScope.() -> Unit = {
    Text(text = "Tune auto-disarm…", color = MaterialTheme.colorScheme.primary)
}

/**
 * Icon row: an 18dp icon plus a 6dp spacer puts the text 24dp from the start of the content.
 * contentDescription is null because the Text beside it already names the action.
 */
internal val lambda24851516: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Wifi,
        null,
        Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Wi-Fi Panel", fontSize = 13.sp)
}

/**
 * Uses the same 18dp icon, 6dp gap and 13sp text as the Wi-Fi label, so the two labels share one
 * layout.
 */
internal val lambda1442692069: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.FlightTakeoff,
        null,
        Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Go Dark", fontSize = 13.sp)
}

/**
 * Divider item with 8dp padding above and below, 16dp of vertical room in all; each of the
 * identical divider lambdas in this file is a separate instance.
 */
internal val lambdaNeg990491599: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(Modifier.padding(vertical = 8.dp)) }

internal val lambda720159248: @Composable LazyItemScope.() -> Unit = { SectionLabel("AUTO-SYNC") }

internal val lambdaNeg601130393: @Composable RowScope.() -> Unit = { Text("Edit schedule…") }

/**
 * Hint text for the window shown above it. bodySmall with onSurfaceVariant marks it as secondary,
 * and the 2dp top padding keeps it close to that item.
 */
internal val lambdaNeg583601918: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "EMCON: the device auto-transmits ONLY inside the window above; a manual Go Dark always overrides. Inexact timing (±a few minutes).",
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 2.dp)
    )
}

internal val lambdaNeg153506354: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(Modifier.padding(vertical = 8.dp)) }

internal val lambda1557144493: @Composable LazyItemScope.() -> Unit = { SectionLabel("SERVERS") }

/**
 * Empty-state item for a server list with no entries; its 8dp vertical padding matches the other
 * empty-state texts here.
 */
internal val lambda394634360: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "No server profiles yet.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(vertical = 8.dp)
    )
}

/**
 * The leading + is part of the string, not an icon, and primary color marks the label as an
 * action.
 */
internal val lambdaNeg677736785: @Composable RowScope.() -> Unit = { Text(text = "+ Add Server", color = MaterialTheme.colorScheme.primary) }

internal val lambda1491786780: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Sync pulls only gold and your team's set. Shares are reviewed and picked; nothing already in gold is ever shared again.",
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 2.dp)
    )
}

/**
 * colorScheme.error with bodySmall presents leaving the team as a small destructive action.
 */
internal val lambdaNeg1885538166: @Composable RowScope.() -> Unit = {
    Text(
        text = "Leave team & clean up my lane…",
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error
    )
}

internal val lambdaNeg1457267520: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(Modifier.padding(vertical = 8.dp)) }

/**
 * SemiBold with the default color, the same styling as the save labels at the end.
 */
internal val lambdaNeg2079139582: @Composable RowScope.() -> Unit = { Text("Sync Now", fontWeight = FontWeight.SemiBold) }

internal val lambda626681040: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(Modifier.padding(vertical = 8.dp)) }

internal val lambdaNeg1957635409: @Composable LazyItemScope.() -> Unit = {
    // Marks the section label as the tutorial's "p2p_section" target.
    Box(Modifier.tutorialTarget("p2p_section")) { SectionLabel("PEER-TO-PEER SHARING") }
}

internal val lambdaNeg246984562: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Share directly with a nearby device — over the same Wi-Fi or a hotspot, or Wi-Fi Direct. No server needed.",
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(bottom = 8.dp)
    )
}

/**
 * This label sets no fontSize, so its text takes the surrounding default size, unlike the 13sp
 * Wi-Fi and Go Dark labels.
 */
internal val lambdaNeg260285729: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.WifiTethering,
        null,
        Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Open Peer-to-Peer Sharing")
}

internal val lambdaNeg1120650164: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(Modifier.padding(vertical = 8.dp)) }

internal val lambda590000683: @Composable LazyItemScope.() -> Unit = { SectionLabel("SYNCED APPS") }

/**
 * Explains an empty synced-apps list; the /apps path is shown text only and is not read by any
 * code here.
 */
internal val lambda1231619605: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "APKs placed in the server's /apps folder appear here after a sync.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(vertical = 8.dp)
    )
}

/**
 * Uses the error color instead of onSurfaceVariant so the install warning stands apart from the
 * neutral hints.
 */
internal val lambda323500012: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "⚠ APKs are apps from your sync server — only install from a server you trust. Android shows its own install confirmation.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.padding(vertical = 4.dp)
    )
}

/**
 * A text glyph ✕ serves as the close mark instead of an icon, tinted onSurfaceVariant to stay
 * low-key.
 */
internal val lambda2029672919: @Composable RowScope.() -> Unit = { Text(text = "✕", color = MaterialTheme.colorScheme.onSurfaceVariant) }

internal val lambdaNeg1352696844: @Composable LazyItemScope.() -> Unit = { SectionLabel("RECALLED") }

/**
 * Error-colored like the install warning, with 4dp vertical padding instead of the 8dp used by the
 * neutral hints.
 */
internal val lambdaNeg620282275: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Your unit recalled the version of these apps installed on this device. Update to the fixed build where one is here, otherwise uninstall.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.padding(vertical = 4.dp)
    )
}

/**
 * At 12sp, this status label is smaller than the default-sized Uninstall label that follows.
 */
internal val lambda2102980973: @Composable RowScope.() -> Unit = {
    Text(
        "Already removed",
        fontSize = 12.sp,
    )
}

internal val lambda287899674: @Composable RowScope.() -> Unit = { Text("Uninstall") }

internal val lambdaNeg1994315766: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(Modifier.padding(vertical = 8.dp)) }

internal val lambdaNeg545577051: @Composable RowScope.() -> Unit = { Text("Clear") }

internal val lambda357954003: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "No syncs recorded yet.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(vertical = 8.dp)
    )
}

/**
 * Final 24dp spacer item that leaves empty room below the last list entry.
 */
internal val lambdaNeg1304051949: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }

internal val lambdaNeg1639920787: @Composable () -> Unit = { Text("Prune lane?") }

/**
 * Confirm label for the prune prompt titled just above, styled like the other primary SemiBold
 * confirms.
 */
internal val lambda1288184596: @Composable RowScope.() -> Unit = { Text("Prune", color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold) }

internal val lambdaNeg2115708078: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Long confirmation body; the capitalised CLEAN UP is part of the wording, and the text makes the
 * cost of leaving plain before the Leave label below.
 */
internal val lambdaNeg947063816: @Composable () -> Unit = { Text(text = "Are you sure you want to leave this team? This will CLEAN UP your remote directory — your shared content lane for this team is deleted from the server — and the team is removed from this device. Content teammates already pulled, or that was published or shared with the unit, is unaffected. This can't be undone.") }

internal val lambda733034864: @Composable RowScope.() -> Unit = { Text(
        text = "Leave", color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold) }

internal val lambdaNeg83012366: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val lambda1146859734: @Composable () -> Unit = { Text("Clear sync history?") }

/**
 * Says that clearing affects only the local log, so this text must stay in step with what the
 * clear action does.
 */
internal val lambda738836119: @Composable () -> Unit = { Text(text = "Remove all recorded sync runs from this device. This only clears the local log — it doesn't touch any server content.") }

internal val lambdaNeg1876032497: @Composable RowScope.() -> Unit = { Text("Clear", color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold) }

internal val lambda1602887569: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val lambda277848225: @Composable () -> Unit = { Text("Reason (recorded)") }

/**
 * The Recall confirm uses the error color, unlike the primary-colored confirms of the other
 * prompts.
 */
internal val lambdaNeg1042420343: @Composable RowScope.() -> Unit = { Text("Recall", color = MaterialTheme.colorScheme.error) }

internal val lambdaNeg1706412661: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Title of a prompt whose confirm below is error-colored, since that button proceeds despite the
 * difference it warns about.
 */
internal val lambdaNeg2063298408: @Composable () -> Unit = { Text("Different Unit") }

internal val lambdaNeg1883773743: @Composable RowScope.() -> Unit = { Text("Apply anyway",
            color = MaterialTheme.colorScheme.error) }

internal val lambda1295225427: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * A 12sp Recall label, a separate instance from the Recall confirm above, with its own size.
 */
internal val lambdaNeg2041317876: @Composable RowScope.() -> Unit = { Text(
        "Recall", color = MaterialTheme.colorScheme.error,
        fontSize = 12.sp,
    ) }

internal val lambdaNeg1695151976: @Composable RowScope.() -> Unit = { Text(
        text = "✕", color = MaterialTheme.colorScheme.onSurfaceVariant,
    ) }

/**
 * The only label colored with the fixed GoldLight instead of a colorScheme entry, so it does not
 * change with the theme's scheme.
 */
internal val lambdaNeg719723345: @Composable RowScope.() -> Unit = { Text("Later",
        color = GoldLight) }

/**
 * Title and field label for passphrase entry; as plain () -> Unit they fit slots such as a dialog
 * title or a text field label.
 */
internal val lambda2090269782: @Composable () -> Unit = { Text("Provisioning Passphrase") }

internal val lambda1321452391: @Composable () -> Unit = { Text("Passphrase") }

internal val lambdaNeg532306865: @Composable RowScope.() -> Unit = { Text("Apply",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold) }

internal val lambdaNeg1238903471: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val lambda1650204324: @Composable () -> Unit = { Text("Export Provisioning Bundle") }

/**
 * Field label text; "(provenance)" is shown to the user as part of the label.
 */
internal val lambda1064704307: @Composable () -> Unit = { Text("Source label (provenance)") }

internal val lambdaNeg1574821557: @Composable RowScope.() -> Unit = { Text("Export",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold) }

internal val lambda669736841: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Only text: any cancel or hide behavior belongs to the onClick of the button that holds this
 * label.
 */
internal val lambda1195103892: @Composable RowScope.() -> Unit = { Text("Cancel Sync") }

internal val lambda1555150550: @Composable RowScope.() -> Unit = { Text("Hide") }

/**
 * The & is literal text; this confirm uses the same primary SemiBold styling as the other
 * confirms.
 */
internal val lambda758803610: @Composable RowScope.() -> Unit = { Text("Trust & Sync",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold) }

internal val lambda602823068: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Neutral title for the identity check; the mismatch title below uses error color and capitals to
 * set the failure case apart.
 */
internal val lambdaNeg1602169183: @Composable () -> Unit = { Text("Verify Server Identity") }

internal val lambda1849475217: @Composable RowScope.() -> Unit = { Text("Abort",
            color = MaterialTheme.colorScheme.error) }

internal val lambda697353432: @Composable () -> Unit = { Text(text = "SERVER KEY MISMATCH",
    color = MaterialTheme.colorScheme.error) }

internal val lambdaNeg1159009774: @Composable RowScope.() -> Unit = { Text("OK",
            color = MaterialTheme.colorScheme.primary) }

internal val lambda1937222567: @Composable RowScope.() -> Unit = { Text("Done") }

internal val lambda1632720000: @Composable () -> Unit = { Text("Clean up team lanes") }

internal val lambda1029736659: @Composable RowScope.() -> Unit = { Text("Prune",
            color = MaterialTheme.colorScheme.primary) }

/**
 * The two SemiBold save labels differ only in wording and are separate instances, so changing one
 * leaves the other as it is.
 */
internal val lambda574714196: @Composable RowScope.() -> Unit = { Text("Save schedule",
            fontWeight = FontWeight.SemiBold) }

internal val lambdaNeg1655564487: @Composable RowScope.() -> Unit = { Text("Save",
            fontWeight = FontWeight.SemiBold) }
