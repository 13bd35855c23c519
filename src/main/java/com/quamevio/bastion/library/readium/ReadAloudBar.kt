/*
 * Compose UI for reading aloud: a toolbar button, a player bar, a bottom sheet for choosing a
 * voice, and a reusable switch row. Each composable reads what it shows from a ReadAloud object
 * (barShown, state, notice, pieceNote, following, rate, voice). User actions go straight back to
 * ReadAloud method references such as pause, resume, next, faster, stop and useVoice. The voice
 * list is fetched inside a LaunchedEffect keyed on the ReadAloud instance and held in local state
 * until it arrives.
 */
package com.quamevio.bastion.library.readium

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.ui.theme.ForestGreen
import com.quamevio.bastion.ui.theme.GoldLight

/**
 * The reader's button that starts reading aloud.
 */
@Composable
internal fun ReadAloudButton(onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.testTag("reader_read_aloud")) {
        Icon(Icons.Filled.RecordVoiceOver, contentDescription = "Read aloud")
    }
}

/**
 * The read-aloud player bar: either the current notice with a dismiss button,
 * or where the voice is, followed by previous, play/pause, next, speed and stop.
 * Shown only while [ReadAloud.barShown] is set.
 */
@Composable
internal fun ReadAloudBar(readAloud: ReadAloud, chromeVisible: Boolean) {
    // Returning before the Row is emitted means a hidden bar takes no space at all.
    if (!readAloud.barShown) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ForestGreen)
            // without the chrome below it, the bar has to clear the navigation bar itself
            .then(if (chromeVisible) Modifier else Modifier.navigationBarsPadding())
            .heightIn(min = 52.dp)
            .padding(horizontal = 4.dp)
            .testTag("reader_read_aloud_bar"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both values are read once, so the notice branch, the status text and the controls below
        // all use the same snapshot.
        val notice = readAloud.notice
        val state = readAloud.state
        // a notice takes over the whole bar unless the player is paused
        if (notice != null && state != ReadAloud.State.PAUSED) {
            Text(
                notice,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .testTag("reader_read_aloud_notice"),
                color = GoldLight,
                fontSize = 13.sp,
            )
            IconButton(
                onClick = readAloud::dismissNotice,
                modifier = Modifier.testTag("reader_read_aloud_dismiss"),
            ) { Icon(Icons.Filled.Close, contentDescription = "Dismiss") }
            // This ends only the Row's content lambda, so while a notice shows there are no
            // status, skip, play, speed or stop controls; the reader must dismiss it, or the
            // player must be paused, to get them back.
            return@Row
        }
        // tapping the status goes to the sentence being read
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable(
                    onClickLabel = "Go to the sentence being read",
                    onClick = readAloud::goToSentence,
                )
                .heightIn(min = 48.dp)
                .testTag("reader_read_aloud_where"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.RecordVoiceOver,
                contentDescription = null,
                modifier = Modifier.padding(horizontal = 8.dp),
                tint = GoldLight.copy(alpha = 0.7f),
            )
            // A notice also wins over the state text here, which only happens while paused; for
            // example, PAUSED with notice "X" shows "X" next to a working play button. When not
            // following, the text invites a tap, which the surrounding clickable answers with
            // goToSentence.
            val status = notice ?: when (state) {
                ReadAloud.State.STARTING -> "Starting the voice…"
                ReadAloud.State.PAUSED -> if (readAloud.following) "Paused" else "Paused · tap to go there"
                else -> if (readAloud.following) "Reading aloud" else "Reading aloud · tap to go there"
            }
            val note = readAloud.pieceNote
            // The piece note is appended only when there is no notice and the voice is not
            // starting; for example, PLAYING, following, note "N" gives "Reading aloud · N", while
            // STARTING with the same note gives just "Starting the voice…".
            val fallback = if (note != null && notice == null && state != ReadAloud.State.STARTING) {
                "$status · $note"
            } else {
                status
            }
            // weight(1f) on the parent gives this text whatever width the buttons leave, and two
            // lines with an ellipsis keep a long notice from pushing the controls off the row.
            Text(
                fallback,
                modifier = Modifier.testTag("reader_read_aloud_status"),
                color = GoldLight,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }

        // skipping only works once the voice is playing or paused
        val live = state == ReadAloud.State.PLAYING || state == ReadAloud.State.PAUSED
        IconButton(
            onClick = readAloud::previous,
            modifier = Modifier.testTag("reader_read_aloud_prev"),
            enabled = live,
        ) { Icon(Icons.Filled.SkipPrevious, contentDescription = "Previous") }
        // Three cases: STARTING shows a spinner in a fixed 48dp box where the play/pause button
        // would be, PLAYING shows pause, and every other state shows play, which calls resume.
        if (state == ReadAloud.State.STARTING) {
            Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp).testTag("reader_read_aloud_starting"),
                    color = GoldLight,
                    strokeWidth = 2.dp,
                )
            }
        } else if (state == ReadAloud.State.PLAYING) {
            IconButton(onClick = readAloud::pause, modifier = Modifier.testTag("reader_read_aloud_pause")) { Icon(Icons.Filled.Pause, contentDescription = "Pause") }
        } else {
            IconButton(onClick = readAloud::resume, modifier = Modifier.testTag("reader_read_aloud_play")) { Icon(Icons.Filled.PlayArrow, contentDescription = "Play") }
        }
        IconButton(
            onClick = readAloud::next,
            modifier = Modifier.testTag("reader_read_aloud_next"),
            enabled = live,
        ) { Icon(Icons.Filled.SkipNext, contentDescription = "Next") }
        // Each tap calls faster; the label shows the current rate through speedLabel, so how the
        // rate steps or wraps is up to ReadAloud.
        TextButton(onClick = readAloud::faster, modifier = Modifier.testTag("reader_read_aloud_speed")) {
            Text(speedLabel(readAloud.rate), color = GoldLight, fontWeight = FontWeight.SemiBold)
        }
        IconButton(onClick = readAloud::stop, modifier = Modifier.testTag("reader_read_aloud_stop")) { Icon(Icons.Filled.Stop, contentDescription = "Stop") }
    }
}

/**
 * Whole rates drop the decimal and others keep Float.toString: 1.0 gives "1×", 1.5 gives "1.5×",
 * 0.75 gives "0.75×".
 */
internal fun speedLabel(rate: Float): String =
    (if (rate % 1f == 0f) rate.toInt().toString() else rate.toString()) + "×"

/**
 * Bottom sheet with the read-aloud voice picker, followed by any extra
 * settings passed in [more].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReadAloudVoiceSheet(
    readAloud: ReadAloud,
    onDismiss: () -> Unit,
    more: (@Composable () -> Unit)? = null,
) {
    // Swiping or tapping outside only calls onDismiss; the caller has to take the sheet out of the
    // composition for it to go away.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("pdf_voice_sheet"),
        containerColor = ForestGreen,
    ) {
        Column(modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 28.dp)) {
            Text(
                "READING SETTINGS",
                color = GoldLight.copy(alpha = 0.7f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            // The voice list always comes first, and any extra settings from the caller follow in
            // the same padded column.
            ReadAloudVoices(readAloud)
            more?.invoke()
        }
    }
}

/**
 * A labelled on/off row: label over a dimmer detail line on the left, a display-only Switch on the
 * right. The whole row is one toggleable with the Switch role, and it calls onChange with the new
 * value. The caller owns checked, so the switch only moves once the caller passes the new value
 * back. tag is applied to the row, which is the node tests and accessibility act on.
 */
@Composable
internal fun ReadAloudSwitch(label: String, detail: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    // the whole row is the toggle
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(value = checked, onValueChange = onChange, role = Role.Switch)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
            Text(label, color = GoldLight, fontSize = 15.sp)
            Text(detail, color = GoldLight.copy(alpha = 0.7f), fontSize = 12.sp)
        }
        // display only: the row handles the toggle
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * The tablet's offline voices, and the reader's pick among them. The list is
 * loaded asynchronously.
 */
@Composable
internal fun ReadAloudVoices(readAloud: ReadAloud) {
    // null means the list has not arrived yet. The state is not keyed, so if a different ReadAloud
    // is passed, the old list stays on screen until the relaunched effect replaces it.
    val offline = remember { mutableStateOf<List<VoiceChoice>?>(null) }
    // The effect restarts only when the ReadAloud instance changes, so the list is fetched once
    // per instance, not on every recomposition.
    LaunchedEffect(readAloud) { offline.value = readAloud.voices() }
    Column(modifier = Modifier.testTag("reader_look_voices")) {
        Text("Read-aloud voice", color = GoldLight, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp, bottom = 2.dp))
        Text("Only voices that work offline", color = GoldLight.copy(alpha = 0.75f), fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
        val voices = offline.value
        // null shows the loading text, an empty list explains how to get an offline voice, and
        // anything else draws the radio list.
        when {
            voices == null -> Text("Looking for voices…", color = GoldLight.copy(alpha = 0.75f), fontSize = 13.sp)
            voices.isEmpty() -> Text(
                "This tablet has no voice that works offline. In Android's text-to-speech settings, " +
                    "download a voice once while connected — BASTION never goes online for one.",
                color = GoldLight,
                fontSize = 13.sp,
                modifier = Modifier.testTag("reader_look_no_voice"),
            )
            else -> {
                // a saved voice the tablet no longer offers counts as none picked
                val picked = readAloud.voice?.takeIf { id -> voices.any { it.name == id } }
                Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                    voices.forEach { voice ->
                        val chosen = voice.name == picked
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(selected = chosen, onClick = { readAloud.useVoice(voice.name) }, role = Role.RadioButton)
                                .padding(vertical = 2.dp)
                                .testTag("reader_look_voice"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so the radio button does not take taps of its own;
                            // the row's selectable handles them and it stays one accessible item.
                            RadioButton(
                                selected = chosen,
                                onClick = null,
                                colors = RadioButtonDefaults.colors(selectedColor = GoldLight, unselectedColor = GoldLight.copy(alpha = 0.6f)),
                                modifier = Modifier.padding(end = 8.dp),
                            )
                            Text(voice.label, color = GoldLight, fontSize = 14.sp)
                        }
                    }
                    // Shown whenever nothing matches, including when the saved voice is no longer
                    // offered, so the reader knows which voice will be used instead.
                    if (picked == null) {
                        Text(
                            "None picked: the tablet's own voice, or one for the book's language.",
                            color = GoldLight.copy(alpha = 0.75f),
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                }
            }
        }
    }
}
