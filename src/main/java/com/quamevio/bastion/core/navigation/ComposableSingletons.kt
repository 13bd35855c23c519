/*
 * Holds composable lambdas as single shared values: screen bodies that a navigation host can
 * register, each taking the back stack entry, and top bar pieces for a settings icon and an empty
 * action row. The screens that need state fetch their view model through viewModel() when the
 * lambda runs, so its lifetime follows the current view model store owner, not this object.
 */
package com.quamevio.bastion.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.quamevio.bastion.core.enterprise.EnterpriseOptionsScreen
import com.quamevio.bastion.core.enterprise.EnterpriseOptionsViewModel
import com.quamevio.bastion.modules.ModuleDetailsScreen
import com.quamevio.bastion.settings.FieldSopScreen
import com.quamevio.bastion.settings.ServerSetupHelpScreen
import com.quamevio.bastion.sync.backup.BackupRestoreScreen
import com.quamevio.bastion.sync.backup.BackupViewModel
import com.quamevio.bastion.ui.theme.GoldLight

internal object ComposableSingletons {

    internal object BastionNavHostKt {

        val serverSetupHelp: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { ServerSetupHelpScreen() }

        /**
         * viewModel() hands back the same instance on each recomposition while the owner lives, so
         * the screen keeps its state.
         */
        val enterpriseOptions: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {

            val viewModel: EnterpriseOptionsViewModel = viewModel()

            EnterpriseOptionsScreen(viewModel = viewModel)
        }

        val backupRestore: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {

            val viewModel: BackupViewModel = viewModel()

            BackupRestoreScreen(viewModel = viewModel)
        }

        val fieldSop: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { FieldSopScreen() }

        val moduleDetails: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStack ->

            // Nothing is shown when the route carries no packageName
            val packageName: String? = backStack.arguments?.getString("packageName")
            if (packageName != null) {
                ModuleDetailsScreen(packageName = packageName)
            }
        }
    }

    internal object BastionTopBarKt {
        /**
         * The content description gives screen readers a label, since the icon has no text.
         */
        val settingsIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Settings, contentDescription = "Settings", tint = GoldLight) }

        /**
         * Passed where an actions slot is required but nothing should appear.
         */
        val noActions: @Composable RowScope.() -> Unit = { }
    }
}
