package com.quamevio.bastion.core.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.graphics.Color
import com.quamevio.bastion.ui.theme.EmergencyOrange
import com.quamevio.bastion.ui.theme.EmergencyRed
import com.quamevio.bastion.ui.theme.GoldLight
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The color of the Emergency button. Global, not per-profile. Persisted via SharedPreferences and
 * cached in a StateFlow so composables observe it reactively.
 */
object EmergencyButtonStyle {

  /** The selectable accent colors. */
  enum class Accent(val label: String, val color: Color) {
    GOLD("Gold", GoldLight),
    RED("Red", EmergencyRed),
    ORANGE("Orange", EmergencyOrange),
    WHITE("White", Color.White),
  }

  private const val PREFS_NAME = "bastion_prefs"
  /**
   * The enum name is stored, so renaming a constant sends old saved values back to GOLD.
   */
  const val KEY = "emergency_accent"

  /**
   * GOLD until init restores the saved value.
   */
  private val _accent = MutableStateFlow(Accent.GOLD)
  val accent: StateFlow<Accent> = _accent.asStateFlow()

  private var prefs: SharedPreferences? = null

  /** Restore the persisted accent, falling back to GOLD when it is missing or unknown. */
  fun init(context: Context) {
    val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).also { prefs = it }
    // valueOf throws for a stored name with no matching constant; runCatching turns that into
    // GOLD. The non-null default means !! only sees a stored or default string.
    _accent.value = runCatching { Accent.valueOf(p.getString(KEY, Accent.GOLD.name)!!) }
      .getOrDefault(Accent.GOLD)
  }

  fun setAccent(accent: Accent) {
    _accent.value = accent
    // Before init, prefs is null: the accent changes in memory but is not saved.
    prefs?.edit()?.putString(KEY, accent.name)?.apply()
  }
}
