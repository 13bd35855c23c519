package com.quamevio.bastion.modules

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Told by Android's share sheet which app the person chose for a module's text
 * ([ModuleHost.shareSheetOpening] makes the callback); hands the choice to [ModuleHost.shareChosen].
 */
class ModuleShareChoiceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val chosen = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
        }
        ModuleHost.get(context).shareChosen(intent, chosen?.packageName)
    }
}
