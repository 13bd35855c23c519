/*
 * Supplies the module host with theme state, colour tokens, user identity and build version,
 * reading ThemeController and the app's shared preferences. The dark getter is re-evaluated on
 * each read, and themeTokens and identity build fresh values on each call, so results follow later
 * theme or preference changes. themeTokens depends on dark to choose between the dark and light
 * palettes.
 */
package com.quamevio.bastion.modules

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.quamevio.bastion.BuildConfig
import com.quamevio.bastion.core.enterprise.EnterpriseIdentityStore
import com.quamevio.bastion.core.license.LicenseManager
import com.quamevio.bastion.ui.theme.ThemeController
import com.quamevio.bastion.ui.theme.BackgroundDark
import com.quamevio.bastion.ui.theme.BackgroundLight
import com.quamevio.bastion.ui.theme.EmergencyRed
import com.quamevio.bastion.ui.theme.GoldLight
import com.quamevio.bastion.ui.theme.OnGoldDark
import com.quamevio.bastion.ui.theme.OnGoldLight
import com.quamevio.bastion.ui.theme.OnSurfaceDark
import com.quamevio.bastion.ui.theme.OnSurfaceLight
import com.quamevio.bastion.ui.theme.OnSurfaceVariantDark
import com.quamevio.bastion.ui.theme.OnSurfaceVariantLight
import com.quamevio.bastion.ui.theme.OutlineDark
import com.quamevio.bastion.ui.theme.OutlineLight
import com.quamevio.bastion.ui.theme.PhoenixGold
import com.quamevio.bastion.ui.theme.SurfaceDark
import com.quamevio.bastion.ui.theme.SurfaceLight
import com.quamevio.bastion.ui.theme.SurfaceVariantDark
import com.quamevio.bastion.ui.theme.SurfaceVariantLight

/**
 * Android implementation of ModuleHostCore.Env.
 */
class AndroidHostEnv(private val context: Context) : ModuleHostCore.Env {

    /**
     * Private preferences passed to both EnterpriseIdentityStore and LicenseManager, so profile
     * and licence state come from the same store.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    // Effective dark state: the selected theme mode, or the system night mode for SYSTEM.
    override val dark: Boolean get() = when (ThemeController.mode.value) {
        ThemeController.Mode.DARK -> true
        ThemeController.Mode.LIGHT -> false
        // Reads the current configuration on each access; only night bits equal to
        // UI_MODE_NIGHT_YES count as dark, so an undefined night mode is treated as light.
        ThemeController.Mode.SYSTEM ->
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Returns a new map from token name to packed ARGB Int on each call; onBackground and
     * onSurface get the same colours.
     */
    override fun themeTokens(): Map<String, Int> {
        // Dark or light palette colour per token; `error` is the same in both.
        fun pick(darkColor: Color, lightColor: Color): Int = (if (dark) darkColor else lightColor).toArgb()
        return mapOf(
            "primary"          to pick(GoldLight, PhoenixGold),
            "onPrimary"        to pick(OnGoldDark, OnGoldLight),
            "background"       to pick(BackgroundDark, BackgroundLight),
            "onBackground"     to pick(OnSurfaceDark, OnSurfaceLight),
            "surface"          to pick(SurfaceDark, SurfaceLight),
            "onSurface"        to pick(OnSurfaceDark, OnSurfaceLight),
            "surfaceVariant"   to pick(SurfaceVariantDark, SurfaceVariantLight),
            "onSurfaceVariant" to pick(OnSurfaceVariantDark, OnSurfaceVariantLight),
            "outline"          to pick(OutlineDark, OutlineLight),
            "error"            to EmergencyRed.toArgb(),
        )
    }

    /**
     * Loads the stored profile and licence flag on every call with nothing cached here. Role,
     * callsign and team come from the profile, and licensed comes from LicenseManager.
     */
    override fun identity(): ModuleIdentity.Identity {
        val ps = EnterpriseIdentityStore(prefs).load()
        return ModuleIdentity.of(
            licensed = LicenseManager(prefs).isEnterpriseUnlocked(),
            role = ps.role, callsign = ps.callsign, team = ps.teamName,
        )
    }

    /** Read from the build, so modules are told the version that is installed. */
    override val versionCode: Long get() = BuildConfig.VERSION_CODE.toLong()

    /**
     * Like versionCode, this is fixed by the build.
     */
    override val versionName: String get() = BuildConfig.VERSION_NAME
}
