package com.quamevio.bastion.modules

import android.content.SharedPreferences

/**
 * Следит за сменой идентичности устройства ([ModuleIdentity.Identity]) и при смене отправляет
 * событие role_changed модулям из [ModuleEvents.roleChangedRecipients].
 *
 * Первый взгляд после запуска лишь запоминает снимок и ничего не отправляет.
 */
class ModuleRoleWatch(
    private val prefs: SharedPreferences,
    private val identity: () -> ModuleIdentity.Identity,
    private val modules: () -> List<ModuleScanner.InstalledModule>,
    private val access: ModuleAccessStore,
    private val offThread: (work: () -> Unit) -> Unit,
    private val send: (packageName: String, event: Map<String, String>) -> Unit,
) {
    /**
     * Последний известный снимок; null — ещё не смотрели, и следующий взгляд лишь запомнит снимок.
     */
    private var told: ModuleIdentity.Identity? = null

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        // Реагируем только на ключи enterprise_* и на очистку настроек (key == null).
        if (key == null || key.startsWith(KEY_PREFIX)) {
            offThread { look() }
        }
    }

    /** Запоминает начальный снимок вне main-потока и подписывается на изменения настроек. */
    fun start() {
        // The first snapshot is also read off the main thread. If look() runs before it is stored,
        // look() finds null, only records and sends nothing.
        offThread { told = identity() }
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    /** Сверяет текущую идентичность с прошлым снимком и при смене извещает получателей. */
    private fun look() {
        val now = identity()
        val was = told
        // The snapshot is replaced before sending, so a later look() with an unchanged identity
        // sends nothing again.
        told = now
        // Без прошлого снимка это не смена, а первый взгляд — молчим.
        if (was != null && was != now) {
            // Recipients are recomputed on every change, so modules installed or granted since
            // start() are included.
            for (pkg in ModuleEvents.roleChangedRecipients(modules(), access)) {
                send(pkg, ModuleEvents.event("role_changed"))
            }
        }
    }

    private companion object {
        const val KEY_PREFIX = "enterprise_"
    }
}
