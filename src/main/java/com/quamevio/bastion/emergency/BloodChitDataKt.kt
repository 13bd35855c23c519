/*
 * Saves a BloodChitData as eight separate string keys in SharedPreferences, one per field, and
 * reads it back. Load and save spell the key names independently, so renaming a key in one means
 * renaming it in the other. bloodTypeOptions gives the choices for blood type.
 */
@file:JvmName("BloodChitDataKt")

package com.quamevio.bastion.emergency

import android.content.SharedPreferences

/**
 * The stored bloodType is a free string and is not checked against this list.
 */
val bloodTypeOptions = listOf("A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-", "Unknown")

/**
 * Absent keys load as empty strings; the extra ?: "" turns a null from getString into an empty
 * string too.
 */
fun SharedPreferences.loadBloodChit(): BloodChitData = BloodChitData(
    fullName = getString("chit_name", "") ?: "",
    bloodType = getString("chit_blood_type", "") ?: "",
    allergies = getString("chit_allergies", "") ?: "",
    medications = getString("chit_medications", "") ?: "",
    medicalConditions = getString("chit_conditions", "") ?: "",
    emergencyContactName = getString("chit_contact_name", "") ?: "",
    emergencyContactPhone = getString("chit_contact_phone", "") ?: "",
    notes = getString("chit_notes", "") ?: "",
)

fun SharedPreferences.saveBloodChit(data: BloodChitData) {
    // All eight fields are put on one editor and committed together by a single apply().
    edit()
        .putString("chit_name", data.fullName)
        .putString("chit_blood_type", data.bloodType)
        .putString("chit_allergies", data.allergies)
        .putString("chit_medications", data.medications)
        .putString("chit_conditions", data.medicalConditions)
        .putString("chit_contact_name", data.emergencyContactName)
        .putString("chit_contact_phone", data.emergencyContactPhone)
        .putString("chit_notes", data.notes)
        .apply()
}
