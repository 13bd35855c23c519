package com.quamevio.bastion.modules

import com.quamevio.bastion.database.ModuleActivityEntity

// Default activity handler: does nothing with the row.
internal suspend fun onModuleActivity(entity: ModuleActivityEntity) {
}
