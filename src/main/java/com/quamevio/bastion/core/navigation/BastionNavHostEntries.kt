/*
 * Composable destination bodies for a navigation host, each an extension on AnimatedContentScope
 * that receives its back stack entry. The backup and enterprise destinations get their ViewModels
 * through viewModel(), which looks them up from the current LocalViewModelStoreOwner.
 */
package com.quamevio.bastion.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.quamevio.bastion.core.enterprise.EnterpriseOptionsScreen
import com.quamevio.bastion.core.enterprise.EnterpriseOptionsViewModel
import com.quamevio.bastion.modules.ModuleDetailsScreen
import com.quamevio.bastion.sync.backup.BackupRestoreScreen
import com.quamevio.bastion.sync.backup.BackupViewModel

@Composable
fun AnimatedContentScope.moduleDetailsEntry(backStack: NavBackStackEntry) {
    // If the arguments are null or hold no "packageName" string, the let chain is skipped and the
    // destination draws nothing instead of failing.
    backStack.arguments?.getString("packageName")?.let { pkg -> ModuleDetailsScreen(pkg) }
}

@Composable
fun AnimatedContentScope.backupEntry(it: NavBackStackEntry) { BackupRestoreScreen(viewModel<BackupViewModel>()) }

@Composable
fun AnimatedContentScope.enterpriseOptionsEntry(it: NavBackStackEntry) {
    val vm = viewModel<EnterpriseOptionsViewModel>()
    EnterpriseOptionsScreen(vm)
}
