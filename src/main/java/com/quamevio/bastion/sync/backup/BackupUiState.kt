package com.quamevio.bastion.sync.backup

/** What the backup screen shows: nothing running, a step under way, its outcome, or a restart. */
sealed interface BackupUiState {
    data object Idle : BackupUiState
    data class Working(val message: String) : BackupUiState
    data class Done(val message: String) : BackupUiState
    data class Error(val message: String) : BackupUiState

    /** A restore is staged; it is applied when the app starts again. */
    data object RestartToApply : BackupUiState
}
