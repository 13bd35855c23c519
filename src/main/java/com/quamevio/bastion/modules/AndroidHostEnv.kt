package com.quamevio.bastion.modules

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.quamevio.bastion.core.enterprise.EnterpriseIdentityStore
import com.quamevio.bastion.core.license.LicenseManager
import com.quamevio.bastion.ui.theme.ThemeController
import com.quamevio.bastion.ui.theme.backgroundDark
import com.quamevio.bastion.ui.theme.backgroundLight
import com.quamevio.bastion.ui.theme.emergencyRed
import com.quamevio.bastion.ui.theme.goldLight
import com.quamevio.bastion.ui.theme.onGoldDark
import com.quamevio.bastion.ui.theme.onGoldLight
import com.quamevio.bastion.ui.theme.onSurfaceDark
import com.quamevio.bastion.ui.theme.onSurfaceLight
import com.quamevio.bastion.ui.theme.onSurfaceVariantDark
import com.quamevio.bastion.ui.theme.onSurfaceVariantLight
import com.quamevio.bastion.ui.theme.outlineDark
import com.quamevio.bastion.ui.theme.outlineLight
import com.quamevio.bastion.ui.theme.phoenixGold
import com.quamevio.bastion.ui.theme.surfaceDark
import com.quamevio.bastion.ui.theme.surfaceLight
import com.quamevio.bastion.ui.theme.surfaceVariantDark
import com.quamevio.bastion.ui.theme.surfaceVariantLight

/**
 * Android implementation of ModuleHostCore.Env.
 */
class AndroidHostEnv(private val context: Context) : ModuleHostCore.Env {

    /**
     * identity() reads its stores from this file, so renaming it leaves them with empty state.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    // Effective dark state: the selected theme mode, or the system night mode for SYSTEM.
    override val dark: Boolean get() = when (ThemeController.mode.value) {
        ThemeController.Mode.DARK -> true
        ThemeController.Mode.LIGHT -> false
        // Read from the current configuration on every access, so SYSTEM follows a night-mode
        // change without a restart.
        ThemeController.Mode.SYSTEM ->
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Built fresh on each call from the current dark value, so callers must call again after a
     * theme switch to get the new palette.
     */
    override fun themeTokens(): Map<String, Int> {
        // Dark or light palette colour per token; `error` is the same in both.
        fun pick(darkColor: Color, lightColor: Color): Int = (if (dark) darkColor else lightColor).toArgb()
        return mapOf(
            "primary"          to pick(goldLight, phoenixGold),
            "onPrimary"        to pick(onGoldDark, onGoldLight),
            "background"       to pick(backgroundDark, backgroundLight),
            "onBackground"     to pick(onSurfaceDark, onSurfaceLight),
            "surface"          to pick(surfaceDark, surfaceLight),
            "onSurface"        to pick(onSurfaceDark, onSurfaceLight),
            "surfaceVariant"   to pick(surfaceVariantDark, surfaceVariantLight),
            "onSurfaceVariant" to pick(onSurfaceVariantDark, onSurfaceVariantLight),
            "outline"          to pick(outlineDark, outlineLight),
            "error"            to emergencyRed.toArgb(),
        )
    }

    /**
     * Loads identity and licence state from prefs on every call; nothing is cached, so changes
     * apply at the next call.
     */
    override fun identity(): ModuleIdentity.Identity {
        val ps = EnterpriseIdentityStore(prefs).load()
        return ModuleIdentity.of(
            enterpriseUnlocked = LicenseManager(prefs).isEnterpriseUnlocked(),
            role = ps.role, callsign = ps.callsign, team = ps.teamName,
        )
    }

    /**
     * Fixed literals, not read from the package; update them together with versionName.
     */
    override val versionCode: Long get() = 10200L

    override val versionName: String get() = "1.2.0"
}
