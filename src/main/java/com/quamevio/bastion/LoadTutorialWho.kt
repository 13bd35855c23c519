/*
 * Builds the enterprise identity store and the licence manager from one shared preferences
 * instance and passes both to TutorialController.who.
 */
package com.quamevio.bastion

import android.content.SharedPreferences
import com.quamevio.bastion.core.enterprise.EnterpriseIdentityStore
import com.quamevio.bastion.core.license.LicenseManager
import com.quamevio.bastion.core.tutorial.TutorialController

// Resolves the tutorial audience from the stored enterprise identity and
// whether the licence has enterprise unlocked; null if reading either fails.
internal fun loadTutorialWho(prefs: SharedPreferences): TutorialController.Who? =
  runCatching {
    // Any exception from loading the identity, from the licence check or from who() itself is
    // caught and turned into null.
    TutorialController.who(
      EnterpriseIdentityStore(prefs).load(),
      licensed = LicenseManager(prefs).isEnterpriseUnlocked(),
    )
  }.getOrNull()
