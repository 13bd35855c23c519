/*
 * Holds the blood chit fields as plain strings, each defaulting to empty, so a chit that was never
 * saved is all blank.
 */
package com.quamevio.bastion.emergency

data class BloodChitData(
    val fullName: String = "",
    val bloodType: String = "",
    val allergies: String = "",
    val medications: String = "",
    val medicalConditions: String = "",
    val emergencyContactName: String = "",
    val emergencyContactPhone: String = "",
    val notes: String = "",
)
