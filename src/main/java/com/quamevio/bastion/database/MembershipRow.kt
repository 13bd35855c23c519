package com.quamevio.bastion.database

/** (item, category) membership pair. */
data class MembershipRow(val itemId: String, val categoryId: String)
