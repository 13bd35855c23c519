/*
 * Record of a category's id, module, name, optional color token and sort position.
 */
package com.quamevio.bastion.database

object CategorySeed {
    data class Seed(
        val id: String,
        val module: String,
        val name: String,
        val colorToken: String?,
        val sortOrder: Int,
    )

    val all = emptyList<Seed>()
}
