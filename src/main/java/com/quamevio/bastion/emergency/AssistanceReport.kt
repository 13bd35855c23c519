/*
 * Holds one assistance report as an immutable value; every field has a default, so an empty report
 * can be built and then filled through copy.
 */
package com.quamevio.bastion.emergency

import java.util.UUID

/**
 * Unless the caller supplies them, each instance gets a fresh random id and the current clock
 * time, and syncedAt stays null.
 */
data class AssistanceReport(
    val id: String = UUID.randomUUID().toString(),
    val timestampMs: Long = System.currentTimeMillis(),
    
    // Report Details
    val fullName: String = "",
    val aliases: String = "",
    val tribeOrClan: String = "",
    val addressOrVillage: String = "",
    val phone: String = "",
    val nextOfKin: String = "",
    val eventDate: String = "",
    val location: String = "",
    val serviceMemberNameRank: String = "",
    val natureOfAid: String = "",
    val witnesses: String = "",
    val paymentMethod: String = "",
    val currency: String = "",
    
    // Sync Metadata
    val syncedAt: Long? = null
)
