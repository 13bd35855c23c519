/*
 * Stores assistance reports as one JSON array string under a single SharedPreferences key. Save
 * and delete each load the whole list, change it in memory and write the full array back. toJson
 * and toReport convert a report to and from its JSON object. Loading gives an empty list when the
 * key is absent or any part fails to parse.
 */
@file:JvmName("AssistanceReportKt")

package com.quamevio.bastion.emergency

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

private const val KEY_REPORTS = "assistance_reports"

fun SharedPreferences.loadAssistanceReports(): List<AssistanceReport> {
    // A missing key returns an empty list without touching JSON.
    val json = getString(KEY_REPORTS, null) ?: return emptyList()
    return try {
        val arr = JSONArray(json)
        (0 until arr.length()).map { arr.getJSONObject(it).toReport() }
    } catch (_: Exception) {
        // One malformed element fails the whole parse, so the result is empty rather than partial.
        emptyList()
    }
}

fun SharedPreferences.saveAssistanceReport(report: AssistanceReport) {
    val list = loadAssistanceReports().toMutableList()
    val idx = list.indexOfFirst { it.id == report.id }
    // Upsert by id: a report whose id already exists replaces that entry in place, keeping its
    // position; a new id is appended at the end.
    if (idx >= 0) list[idx] = report else list.add(report)
    val arr = JSONArray()
    list.forEach { arr.put(it.toJson()) }
    // apply() updates the in-memory preferences at once and writes to disk in the background, so
    // an immediate load sees the change.
    edit().putString(KEY_REPORTS, arr.toString()).apply()
}

fun SharedPreferences.deleteAssistanceReport(id: String) {
    // An id that matches nothing leaves the list unchanged, but it is still rewritten.
    val list = loadAssistanceReports().filter { it.id != id }
    val arr = JSONArray()
    list.forEach { arr.put(it.toJson()) }
    edit().putString(KEY_REPORTS, arr.toString()).apply()
}

fun AssistanceReport.toJson() = JSONObject().apply {
    put("id", id)
    put("timestampMs", timestampMs)
    put("fullName", fullName)
    put("aliases", aliases)
    put("tribeOrClan", tribeOrClan)
    put("addressOrVillage", addressOrVillage)
    put("phone", phone)
    put("nextOfKin", nextOfKin)
    put("eventDate", eventDate)
    put("location", location)
    put("serviceMemberNameRank", serviceMemberNameRank)
    put("natureOfAid", natureOfAid)
    put("witnesses", witnesses)
    put("paymentMethod", paymentMethod)
    put("currency", currency)
    // syncedAt is left out when null, and toReport's has() check then reads it back as null.
    syncedAt?.let { put("syncedAt", it) }
}

/**
 * A missing id gets a new random UUID and a missing timestamp gets the current time. Missing
 * string fields become empty strings.
 */
fun JSONObject.toReport() = AssistanceReport(
    id = optString("id", UUID.randomUUID().toString()),
    timestampMs = optLong("timestampMs", System.currentTimeMillis()),
    fullName = optString("fullName"),
    aliases = optString("aliases"),
    tribeOrClan = optString("tribeOrClan"),
    addressOrVillage = optString("addressOrVillage"),
    phone = optString("phone"),
    nextOfKin = optString("nextOfKin"),
    eventDate = optString("eventDate"),
    location = optString("location"),
    serviceMemberNameRank = optString("serviceMemberNameRank"),
    natureOfAid = optString("natureOfAid"),
    witnesses = optString("witnesses"),
    paymentMethod = optString("paymentMethod"),
    currency = optString("currency"),
    syncedAt = if (has("syncedAt")) optLong("syncedAt") else null,
)
