package com.quamevio.bastion.core.profile

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The profiles and the active one for the UI, over [ProfileRepository]. */
class ProfileViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = ProfileRepository(app.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE))

    private val _profiles = MutableStateFlow(repo.loadAll())
    val profiles: StateFlow<List<OperationalProfile>> = _profiles.asStateFlow()

    private val _activeProfile = MutableStateFlow(repo.activeProfile())
    val activeProfile: StateFlow<OperationalProfile> = _activeProfile.asStateFlow()

    fun setActiveProfile(id: String) {
        repo.setActive(id)
        refresh()
    }

    fun saveProfile(profile: OperationalProfile) {
        repo.save(profile)
        refresh()
    }

    fun deleteProfile(id: String) {
        repo.delete(id)
        refresh()
    }

    private fun refresh() {
        _profiles.value = repo.loadAll()
        _activeProfile.value = repo.activeProfile()
    }
}
