/*
 * Holds one assistance report as an immutable record: a string id, a millisecond timestamp, text
 * fields about a person and event, and a nullable sync time.
 */
package com.quamevio.bastion.database

/**
 * syncedAt is the only nullable field; being a data class, equality compares every field, and
 * copy() can give a version with syncedAt set.
 */
data class AssistanceReportEntity(
    val id: String,
    val timestampMs: Long,
    val fullName: String,
    val aliases: String,
    val tribeOrClan: String,
    val addressOrVillage: String,
    val phone: String,
    val nextOfKin: String,
    val eventDate: String,
    val location: String,
    val serviceMemberNameRank: String,
    val natureOfAid: String,
    val witnesses: String,
    val paymentMethod: String,
    val currency: String,
    val syncedAt: Long?,
)
