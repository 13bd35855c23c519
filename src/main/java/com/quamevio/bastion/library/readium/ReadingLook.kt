/*
 * Holds the reader's cosmetic settings as an immutable value and shows them in a bottom sheet. The
 * sheet keeps no state of its own: each chip or toggle copies the current look with one field
 * changed and hands it to onChange, so the caller must store that copy and pass it back for the
 * sheet to update. save and load round-trip the look through SharedPreferences, with enum fields
 * stored by name. Line spacing takes effect, and is shown, only while plain layout is on.
 */
package com.quamevio.bastion.library.readium

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.ui.theme.ForestGreen
import com.quamevio.bastion.ui.theme.GoldLight
import org.readium.r2.navigator.preferences.FontFamily

/**
 * The reader **look**: cosmetic settings (margins, OpenDyslexic font, plain
 * layout, line spacing, smart selection), persisted globally in
 * [SharedPreferences].
 */
data class ReadingLook(
    val margins: Margins = Margins.NORMAL,
    val dyslexicFont: Boolean = false,
    /** Plain layout; line spacing only applies while it is on. */
    val plain: Boolean = false,
    val spacing: Spacing = Spacing.NORMAL,
    val smartSelection: Boolean = false,
) {
    /** The reading margins: a multiplier off the Normal default. */
    enum class Margins(val label: String, val value: Double) {
        /**
         * save stores the entry name, so renaming an entry makes an earlier saved value fail
         * valueOf and load back as NORMAL.
         */
        NARROW("Narrow", 0.4),
        NORMAL("Normal", 1.0),
        WIDE("Wide", 1.9),
    }

    /**
     * The reading line spacing: a line-height **multiplier**, or null = the
     * renderer's default (Normal).
     */
    enum class Spacing(val label: String, val value: Double?) {
        NORMAL("Normal", null),     // renderer default
        /**
         * Example: with plain on, RELAXED gives lineHeight 1.6; with plain off, lineHeight is null
         * whatever spacing holds.
         */
        RELAXED("Relaxed", 1.6),
        WIDE("Wide", 2.0),
    }

    /** The font family — OpenDyslexic when chosen, else null = default. */
    val fontFamily: FontFamily?
        get() = if (dyslexicFont) FontFamily.OPEN_DYSLEXIC else null

    /** The line-height multiplier in the plain layout — null = renderer default. */
    val lineHeight: Double?
        get() = if (plain) spacing.value else null

    /**
     * Writes every field in one editor; apply updates the in-memory preferences at once and writes
     * to disk in the background, so load sees the new look immediately.
     */
    fun save(prefs: SharedPreferences) {
        prefs.edit()
            .putString(KEY_MARGINS, margins.name)
            .putBoolean(KEY_DYSLEXIC, dyslexicFont)
            .putBoolean(KEY_PLAIN, plain)
            .putString(KEY_SPACING, spacing.name)
            .putBoolean(KEY_SMART, smartSelection)
            .apply()
    }

    companion object {
        /**
         * These keys are shared by save and load; changing one leaves the old stored value unread,
         * and load returns the default for that field.
         */
        private const val KEY_MARGINS = "lib_readium_margins"
        private const val KEY_DYSLEXIC = "lib_readium_dyslexic_font"
        private const val KEY_PLAIN = "lib_readium_plain_layout"
        private const val KEY_SPACING = "lib_readium_line_spacing"
        private const val KEY_SMART = "lib_readium_smart_selection"

        /**
         * Missing or unreadable entries fall back to the same defaults as the constructor.
         */
        fun load(prefs: SharedPreferences): ReadingLook = ReadingLook(
            margins = runCatching {
                // A missing key gives null and !! throws, and an unknown name makes valueOf throw;
                // runCatching turns either into NORMAL.
                Margins.valueOf(prefs.getString(KEY_MARGINS, null)!!)
            }.getOrDefault(Margins.NORMAL),
            dyslexicFont = prefs.getBoolean(KEY_DYSLEXIC, false),
            plain = prefs.getBoolean(KEY_PLAIN, false),
            spacing = runCatching {
                // Same fallback as margins, here to Spacing.NORMAL.
                Spacing.valueOf(prefs.getString(KEY_SPACING, null)!!)
            }.getOrDefault(Spacing.NORMAL),
            smartSelection = prefs.getBoolean(KEY_SMART, false),
        )
    }
}

/**
 * The reading settings sheet and the button that opens it.
 *
 * Read-aloud voices are part of the same panel.
 */

/** The button that opens the reading settings. */
@Composable
fun ReadingLookButton(onClick: () -> Unit) {
  // Tagged so UI tests can find the button.
  IconButton(
    onClick = onClick,
    modifier = Modifier.testTag("reader_look"),
  ) {
    Icon(Icons.Rounded.Tune, contentDescription = "Reading settings", tint = GoldLight)
  }
}

/**
 * Each control reports a full copied look rather than the single changed field, so onChange can
 * save or apply it directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReadingLookSheet(
  look: ReadingLook,
  onChange: (ReadingLook) -> Unit,
  /** Null hides the read-aloud voices. */
  readAloud: ReadAloud? = null,
  onDismiss: () -> Unit,
) {
  // skipPartiallyExpanded opens the sheet at full height instead of stopping at a half-expanded
  // state.
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    sheetState = sheetState,
    containerColor = ForestGreen,
    modifier = Modifier.testTag("reader_look_sheet"),
  ) {
    // Scrolls so every setting stays reachable when the content is taller than the sheet.
    Column(
      modifier = Modifier
        .verticalScroll(rememberScrollState())
        .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
    ) {
      Heading("READING SETTINGS")

      Label("Margins")
      // Each chip gets a test tag from its label, e.g. reader_look_margins_wide for Wide.
      Choices(
        options = ReadingLook.Margins.entries,
        chosen = look.margins,
        label = { it.label },
        testTag = "reader_look_margins",
        onPick = { onChange(look.copy(margins = it)) },
      )

      Toggle(
        title = "Dyslexia-friendly font",
        detail = "OpenDyslexic instead of the book's own font",
        checked = look.dyslexicFont,
        testTag = "reader_look_dyslexic",
        onChange = { onChange(look.copy(dyslexicFont = it)) },
      )

      // Switching plain off keeps the chosen spacing in the look, but lineHeight then yields null,
      // so the spacing returns when plain is switched back on.
      Toggle(
        title = "Plain layout",
        detail = "Sets the book's own styling aside — for a book whose layout is hard to read",
        checked = look.plain,
        testTag = "reader_look_plain",
        onChange = { onChange(look.copy(plain = it)) },
      )

      // Line spacing is offered only with plain layout.
      if (look.plain) {
        Label("Line spacing")
        Choices(
          options = ReadingLook.Spacing.entries,
          chosen = look.spacing,
          label = { it.label },
          testTag = "reader_look_spacing",
          onPick = { onChange(look.copy(spacing = it)) },
        )
      }

      Toggle(
        title = "Smart text selection",
        detail = "A long press may select a whole name or phrase Android recognises. " +
          "Off: just the word pressed",
        checked = look.smartSelection,
        testTag = "reader_look_smart",
        onChange = { onChange(look.copy(smartSelection = it)) },
      )

      if (readAloud != null) ReadAloudVoices(readAloud)
    }
  }
}

@Composable
private fun Heading(text: String) {
  Text(
    text,
    color = GoldLight.copy(alpha = 0.7f),
    fontSize = 11.sp,
    fontWeight = FontWeight.Bold,
    letterSpacing = 2.sp,
    modifier = Modifier.padding(vertical = 8.dp),
  )
}

@Composable
private fun Label(text: String) {
  Text(
    text,
    color = GoldLight,
    fontSize = 15.sp,
    fontWeight = FontWeight.SemiBold,
    modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
  )
}

/**
 * Single-choice chip row: a chip shows as selected when its option equals chosen, and picking one
 * only calls onPick, leaving the new choice to the caller's next look. Tags join testTag and the
 * lowercased label, so labels must differ to keep tags unique.
 */
@Composable
private fun <T> Choices(
  options: List<T>,
  chosen: T,
  label: (T) -> String,
  testTag: String,
  onPick: (T) -> Unit,
) {
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Options keep their list order, so chips appear in enum declaration order, e.g. Narrow,
    // Normal, Wide.
    options.forEach { option ->
      FilterChip(
        selected = option == chosen,
        onClick = { onPick(option) },
        label = { Text(label(option)) },
        colors = FilterChipDefaults.filterChipColors(
          selectedContainerColor = GoldLight,
          labelColor = GoldLight,
          selectedLabelColor = ForestGreen,
        ),
        modifier = Modifier.testTag("${testTag}_${label(option).lowercase()}"),
      )
    }
  }
}

/**
 * Holds no state: checked comes from the caller, and on each tap anywhere in the row toggleable
 * passes the opposite of checked to onChange.
 */
@Composable
private fun Toggle(
  title: String,
  detail: String,
  checked: Boolean,
  testTag: String,
  onChange: (Boolean) -> Unit,
) {
  Row(
    verticalAlignment = Alignment.CenterVertically,
    modifier = Modifier
      .fillMaxWidth()
      // The whole row is the control.
      .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
      .padding(top = 14.dp),
  ) {
    // weight(1f) gives the text all the width the switch leaves, pushing the switch to the row's
    // end.
    Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
      Text(title, color = GoldLight, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
      Text(detail, color = GoldLight.copy(alpha = 0.75f), fontSize = 12.sp)
    }
    // The row itself is the toggle, so the switch takes no clicks of its own.
    Switch(
      checked = checked,
      onCheckedChange = null,
      colors = SwitchDefaults.colors(checkedThumbColor = ForestGreen, checkedTrackColor = GoldLight),
      modifier = Modifier.testTag(testTag),
    )
  }
}
