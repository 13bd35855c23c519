package com.quamevio.bastion.modules

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.time.LocalDate

/**
 * BASTION's own story about notifications, and the seam between that story and
 * the Android settings screen.
 *
 * Two kinds of notice, one rulebook: BASTION notices (background sync) and
 * Tool notices (one per tool update), each a preference this app can
 * truthfully describe — a switch reads on only when both BASTION wants it and
 * Android allows it. A kind with no saved answer of its own falls back to the
 * legacy notifications switch, so nobody's old "off" resets; without either,
 * the default is on.
 */
object ToolNotices {
    private const val KEY_ON = "bastion_notices_on"
    private const val KEY_REFUSALS = "bastion_notices_android_refusals"
    private const val KEY_BLOCKED = "bastion_notices_android_blocked"
    private const val KEY_NEVER_ASK = "bastion_notices_never_ask"
    private const val KEY_SYSTEM_ASKED = "bastion_notices_system_asked"
    private const val KEY_LAST_ASKED_DAY = "bastion_notices_last_asked_day"

    const val WAY_BACK =
        "BASTION notices and tool notices are off. Turn them on any time in Settings → Notifications."

    /** The two kinds of notice BASTION sends, each with its switch key and channels. */
    enum class Kind(val label: String, internal val key: String, internal val channels: List<String>) {
        /**
         * Both channels must be unblocked for this kind to count as allowed.
         */
        BASTION("BASTION notices", "bastion_notices_host_on",
            listOf(AUTO_SYNC_CHANNEL, BACKGROUND_SYNC_CHANNEL)),
        TOOLS("Tool notices", "bastion_notices_tools_on", listOf(ToolUpdateNotifier.CHANNEL_ID))
    }

    private const val AUTO_SYNC_CHANNEL = "bastion_auto_sync"
    private const val BACKGROUND_SYNC_CHANNEL = "bastion_bg_sync"

    /**
     * Whether to put the notification question to the user: Android 13 or
     * later, some switch on, no permission yet, not told never to ask, not
     * blocked by Android, and not already asked today.
     */
    fun shouldAsk(
        sdk: Int,
        switchOn: Boolean,
        granted: Boolean,
        neverAsk: Boolean,
        androidBlocked: Boolean,
        lastAskedDay: Long?,
        today: Long
    ): Boolean =
        sdk >= 33 && switchOn && !granted && !neverAsk && !androidBlocked &&
            (lastAskedDay == null || today > lastAskedDay)

    /** What "Turn this on" should do, given what Android will still let us do. */
    fun turnOn(
        sdk: Int,
        androidAllows: Boolean,
        granted: Boolean,
        systemAskedBefore: Boolean,
        showRationale: Boolean
    ): TurnOn = when {
        // Checked first, so nothing is requested or opened when Android already lets these notices
        // through.
        androidAllows -> TurnOn.DONE
        // The system dialog only helps if it has never been shown or Android still offers a
        // rationale; otherwise it would not appear, so Settings is the only route. Example: sdk
        // 33, not granted, asked before, no rationale gives OPEN_SETTINGS.
        sdk >= 33 && !granted && (!systemAskedBefore || showRationale) -> TurnOn.REQUEST
        else -> TurnOn.OPEN_SETTINGS
    }

    /**
     * The line a switch shows underneath, or null when BASTION wants the
     * notices and Android allows them.
     */
    fun switchNote(label: String, preferenceOn: Boolean, androidAllows: Boolean, androidBlocks: Boolean): String? =
        when {
            // The user's own off is checked before Android's state, so that note never blames
            // Android.
            preferenceOn && androidAllows -> null
            !preferenceOn -> "$label are off. Turn them on any time here."
            androidBlocks ->
                "$label are off: Android is blocking them — turn them on there. The switch opens BASTION's page in Android's settings."
            else ->
                "$label are off: Android has not allowed them yet. The switch asks Android."
        }

    /**
     * A kind's switch value, given its own saved answer and the legacy
     * notifications switch: the own answer wins, else the legacy one, else on.
     */
    fun preferenceValue(own: Boolean?, old: Boolean?): Boolean = own ?: old ?: true

    /** A switch shows on only when BASTION's switch is on *and* Android allows it. */
    fun switchShows(preferenceOn: Boolean, androidAllows: Boolean): Boolean =
        preferenceOn && androidAllows

    /**
     * Below API 33 there is no runtime permission, so it counts as granted.
     */
    fun granted(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * Android's own switches, not merely the runtime permission: the app
     * switch and each channel's importance. An importance-0 channel is what
     * "blocking in Android" literally means.
     */
    fun androidAllows(context: Context, kind: Kind): Boolean {
        // The app-wide switch overrides every channel, so a kind counts as blocked even when its
        // channels look fine.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        // With no manager to ask, channels are not held against the kind.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return true
        return kind.channels.all { channel ->
            // A channel that does not exist yet is not a blocked channel.
            manager.getNotificationChannel(channel)?.importance !=
                android.app.NotificationManager.IMPORTANCE_NONE
        }
    }

    /** BASTION's own answer for a kind: its own switch, else the legacy one, else on. */
    fun preferenceOn(context: Context, kind: Kind): Boolean {
        val p = prefs(context)
        // contains() is needed because getBoolean cannot tell an unset key from a saved true; only
        // an unset key should fall through to the legacy switch.
        val own = if (p.contains(kind.key)) p.getBoolean(kind.key, true) else null
        val old = if (p.contains(KEY_ON)) p.getBoolean(KEY_ON, true) else null
        return preferenceValue(own, old)
    }

    /** Is any kind's switch on? */
    fun anyPreferenceOn(context: Context): Boolean =
        Kind.values().any { preferenceOn(context, it) }

    /** Is this kind of notice allowed to reach the shade at all, right now? */
    fun enabled(context: Context, kind: Kind): Boolean =
        switchShows(preferenceOn(context, kind), androidAllows(context, kind))

    /** Write a kind's switch. */
    fun setPreference(context: Context, kind: Kind, on: Boolean) {
        prefs(context).edit().putBoolean(kind.key, on).apply()
    }

    fun systemAskedBefore(context: Context): Boolean = prefs(context).getBoolean(KEY_SYSTEM_ASKED, false)

    /**
     * Android will not show the system dialog again: the permission is still
     * missing and Android refused at least twice with no rationale left to give.
     */
    fun androidBlocked(context: Context): Boolean =
        !granted(context) && prefs(context).getBoolean(KEY_BLOCKED, false)

    fun neverAsk(context: Context): Boolean = prefs(context).getBoolean(KEY_NEVER_ASK, false)

    /**
     * -1 marks "never asked". Epoch days before 1970 are negative, so they would read as never
     * asked too.
     */
    fun lastAskedDay(context: Context): Long? =
        prefs(context).getLong(KEY_LAST_ASKED_DAY, -1L).takeIf { it >= 0 }

    /** Raise the notification question when [shouldAsk] says so; at most once a day. */
    fun offer(context: Context, today: Long = LocalDate.now().toEpochDay()) {
        // One runtime permission covers both kinds, so a single switch that is on is enough to
        // ask.
        if (shouldAsk(
                Build.VERSION.SDK_INT, anyPreferenceOn(context), granted(context), neverAsk(context),
                androidBlocked(context), lastAskedDay(context), today
            )
        ) _ask.value = true
    }

    /**
     * The question's answer. Either way it counts as asked today; continuing
     * marks the system dialog as asked, dismissing shows the way back.
     */
    fun answered(context: Context, continued: Boolean, dontAskAgain: Boolean, today: Long = LocalDate.now().toEpochDay()) {
        // A single editor commits the day, never-ask and asked flags together.
        prefs(context).edit().apply {
            putLong(KEY_LAST_ASKED_DAY, today)
            if (dontAskAgain) putBoolean(KEY_NEVER_ASK, true)
            if (continued) putBoolean(KEY_SYSTEM_ASKED, true)
        }.apply()
        _ask.value = false
        // Only a dismissal shows the way back; continuing leads on to the system dialog instead.
        if (!continued) _wayBack.value = true
    }

    /**
     * Sets the same flag that answered() sets when the user continues.
     */
    fun systemAsked(context: Context) {
        prefs(context).edit().putBoolean(KEY_SYSTEM_ASKED, true).apply()
    }

    /**
     * Android answered the system dialog. A grant clears every refusal; a
     * second refusal with no rationale left to give marks Android as blocking.
     */
    fun androidAnswered(context: Context, granted: Boolean, showRationale: Boolean, showWayBack: Boolean) {
        if (granted) {
            // A grant clears both the count and the blocked mark, so a later revoke starts the
            // count again from zero.
            prefs(context).edit().putInt(KEY_REFUSALS, 0).putBoolean(KEY_BLOCKED, false).apply()
            return
        }
        // Each refusal adds one. Example: the first refusal gives 1, never blocked; a second with
        // no rationale gives 2, which is blocked.
        val refusals = prefs(context).getInt(KEY_REFUSALS, 0) + 1
        prefs(context).edit().putInt(KEY_REFUSALS, refusals)
            .putBoolean(KEY_BLOCKED, androidBlocks(refusals, showRationale)).apply()
        // The caller decides whether this refusal gets the way-back line.
        if (showWayBack) _wayBack.value = true
    }

    /** The note has been shown; one answer, one line. */
    fun wayBackSeen() {
        _wayBack.value = false
    }

    /** Android's notification settings screen for this app. */
    fun settingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * True when at least a second Android refusal stands and no rationale can
     * still be shown.
     */
    fun androidBlocks(refusals: Int, showRationale: Boolean): Boolean =
        refusals >= 2 && !showRationale

    /** Whether the notification question should be on screen. */
    private val _ask = MutableStateFlow(false)
    /**
     * Set by offer() and cleared by answered() and forgetAsked().
     */
    val ask = _ask.asStateFlow()

    /** Whether to show the line telling where notices can be turned back on. */
    private val _wayBack = MutableStateFlow(false)
    /**
     * Raised on a dismissal or on a refusal that asks for it; cleared by wayBackSeen().
     */
    val wayBack = _wayBack.asStateFlow()

    /** Re-arm "ask me again tomorrow" without waiting for tomorrow. */
    fun setLastAskedDayForTest(context: Context, day: Long) {
        // Writes any day, including a past one, so shouldAsk sees today as later than the last
        // ask.
        prefs(context).edit().putLong(KEY_LAST_ASKED_DAY, day).apply()
    }

    /** Forget everything asked and every saved switch. */
    fun forgetAsked(context: Context) {
        // KEY_ON goes too, so every kind falls back to the default of on. The inner apply is
        // Kotlin's scope function on the editor; the trailing apply() is what writes.
        prefs(context).edit()
            .remove(KEY_NEVER_ASK)
            .remove(KEY_LAST_ASKED_DAY)
            .remove(KEY_SYSTEM_ASKED)
            .remove(KEY_REFUSALS)
            .remove(KEY_BLOCKED)
            .remove(KEY_ON)
            .apply { Kind.values().forEach { remove(it.key) } }
            .apply()
        _ask.value = false
        _wayBack.value = false
    }

    /** What turning a switch on should do. */
    enum class TurnOn { DONE, REQUEST, OPEN_SETTINGS }

    /**
     * This file is shared with ToolUpdateNotifier, so key names here must not collide with its
     * keys.
     */
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private const val PREFS = "bastion_prefs"
}
