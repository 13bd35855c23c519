/*
 * Stands in for a module app: another app on the device that declares a service for
 * com.quamevio.bastion.module.SERVICE and answers IBastionModule. "Field notes" holds notes (id ->
 * text) and answers describe / list / export / import for them; it records the host events it is
 * told. It draws no panel (a renderer): createPanel answers status 5, so the host falls back to its
 * own app. [FieldNotesModule.install] puts it (or any other module a test makes, with its own
 * meta-data and signing key) into Robolectric's package manager and wires binding to it.
 */
package com.example.fieldnotes

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.quamevio.bastion.contract.IBastionModule
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** The module's own data and its answers to the host. */
class FieldNotes(
    private val moduleId: String = FieldNotesModule.MODULE_ID,
    /** The contract level it reports in describe(). */
    var level: Int = 2,
    var capabilities: List<String> = listOf("identity", "links", "share", "panel"),
) : IBastionModule.Stub() {
    /** id -> text; the first line is the title. */
    val notes = linkedMapOf<String, String>()
    /** Every host event it was told. */
    val events = mutableListOf<Bundle>()

    override fun describe(): Bundle = Bundle().apply {
        putInt("status", 0)
        putString("moduleId", moduleId)
        putString("name", "Field notes")
        putInt("contractLevel", level)
        putString("shareability", "TEAM_SHAREABLE")
        putStringArrayList("editRoles", arrayListOf("STANDALONE", "MEMBER"))
        putInt("schemaVersion", SCHEMA)
        putStringArrayList("capabilities", ArrayList(capabilities))
    }

    override fun onHostEvent(event: Bundle?) {
        synchronized(events) { event?.let { events += Bundle(it) } }
    }

    override fun listShareableItems(request: Bundle?): Bundle = Bundle().apply {
        putInt("status", 0)
        putParcelableArrayList("items", ArrayList(notes.map { (id, text) ->
            Bundle().apply {
                putString("id", id)
                putString("title", text.lineSequence().first())
                putString("detail", "${text.length} characters")
            }
        }))
    }

    override fun exportData(out: ParcelFileDescriptor, request: Bundle?): Bundle {
        val wanted = request?.getStringArrayList("itemIds")
        val chosen = notes.filterKeys { wanted == null || it in wanted }
        ParcelFileDescriptor.AutoCloseOutputStream(out).use { it.write(JSONObject(chosen).toString().toByteArray()) }
        return Bundle().apply {
            putInt("status", 0)
            putInt("schemaVersion", SCHEMA)
            putString("title", "Field notes")
            putInt("count", chosen.size)
        }
    }

    override fun importData(input: ParcelFileDescriptor, request: Bundle?): Bundle {
        val json = ParcelFileDescriptor.AutoCloseInputStream(input).use { JSONObject(it.readBytes().decodeToString()) }
        val incoming = json.keys().asSequence().associateWith { json.getString(it) }
        var added = 0
        var changed = 0
        var unchanged = 0
        val removed = if (request?.getString("importMode") == "replace") (notes.keys - incoming.keys).size else 0
        if (removed > 0) notes.keys.retainAll(incoming.keys)
        for ((id, text) in incoming) {
            when (notes.put(id, text)) {
                null -> added++
                text -> unchanged++
                else -> changed++
            }
        }
        return Bundle().apply {
            putInt("status", 0)
            putString("result", if (added + changed + removed == 0) "unchanged" else "applied")
            putInt("added", added)
            putInt("changed", changed)
            putInt("removed", removed)
            putInt("unchanged", unchanged)
            putString("title", "Field notes")
        }
    }

    override fun createPanel(request: Bundle?): Bundle = Bundle().apply { putInt("status", 5) }

    override fun resizePanel(request: Bundle?): Bundle = Bundle().apply { putInt("status", 5) }

    override fun releasePanel(request: Bundle?) = Unit

    override fun panelBack(request: Bundle?): Bundle = Bundle().apply {
        putInt("status", 0)
        putBoolean("handled", false)
    }

    private companion object {
        const val SCHEMA = 1
    }
}

object FieldNotesModule {
    const val PACKAGE = "com.example.fieldnotes"
    const val MODULE_ID = "field_notes"
    const val UID = 10_321
    const val LABEL = "Field notes"

    /** The stand-in's own signing certificate (any bytes: only their SHA-256 is compared). */
    val KEY = "field-notes-release".toByteArray()

    /**
     * Installs a module app into Robolectric's package manager: its package, label, uid, signing
     * key, INTERNET permission, a launcher activity, and the module service with its meta-data,
     * bound to [binder]. Returns [binder].
     */
    fun <B : IBastionModule.Stub> install(
        context: Context,
        binder: B,
        packageName: String = PACKAGE,
        moduleId: String? = MODULE_ID,
        uid: Int = UID,
        key: ByteArray = KEY,
        contract: IntRange? = 1..1,
        label: String = LABEL,
        internet: Boolean = true,
    ): B {
        val app = context.applicationContext as Application
        val pm = shadowOf(app.packageManager)
        val appInfo = ApplicationInfo().apply {
            this.packageName = packageName
            this.uid = uid
            nonLocalizedLabel = label
        }
        val service = ServiceInfo().apply {
            this.packageName = packageName
            name = "$packageName.NotesService"
            applicationInfo = appInfo
            exported = true
            metaData = Bundle().apply {
                moduleId?.let { putString("bastion.module.id", it) }
                contract?.let {
                    putInt("bastion.module.contractMin", it.first)
                    putInt("bastion.module.contractMax", it.last)
                }
            }
        }
        val launcher = ActivityInfo().apply {
            this.packageName = packageName
            name = "$packageName.MainActivity"
            applicationInfo = appInfo
            exported = true
        }
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            versionName = "1.0"
            applicationInfo = appInfo
            requestedPermissions = if (internet) arrayOf(Manifest.permission.INTERNET) else arrayOf()
            signingInfo = signedWith(key)
        })
        pm.addOrUpdateService(service)
        pm.addOrUpdateActivity(launcher)
        val serviceName = ComponentName(packageName, service.name)
        pm.addIntentFilterForService(serviceName, IntentFilter("com.quamevio.bastion.module.SERVICE"))
        pm.addIntentFilterForActivity(
            ComponentName(packageName, launcher.name),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        pm.setPackagesForUid(uid, packageName)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.quamevio.bastion.module.SERVICE").setComponent(serviceName), serviceName, binder,
        )
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        return binder
    }

    /** Installs the stand-in "Field notes" module. */
    fun install(context: Context, key: ByteArray = KEY): FieldNotes = install(context, FieldNotes(), key = key)

    /** Gives BASTION itself a signing key, so a module signed with the same key reads as PTG's. */
    fun signHost(context: Context, key: ByteArray) {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signedWith(key)
    }

    private fun signedWith(key: ByteArray): SigningInfo =
        Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature(key))) }
}
