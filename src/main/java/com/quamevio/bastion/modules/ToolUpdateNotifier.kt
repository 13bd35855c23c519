/*
 * Posts a tool-update notification for a package and pairs each post with a random token, so a tap
 * can later be traced back to that package. post checks the TOOLS switch in ToolNotices, creates
 * the channel, records a token with remember, and puts it in the MainActivity intent under
 * EXTRA_TOKEN. take redeems a token once: it returns the package and deletes the entry. The token
 * map is kept as a JSON string in the same bastion_prefs file that ToolNotices uses, under its own
 * key.
 */
package com.quamevio.bastion.modules

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quamevio.bastion.MainActivity
import com.quamevio.bastion.sync.ModuleDataLayout
import org.json.JSONObject
import java.util.UUID

class ToolUpdateNotifier(private val context: Context) {

    fun post(packageName: String, notice: ModuleDataLayout.Notice) {
        if (!ToolNotices.preferenceOn(context, ToolNotices.Kind.TOOLS)) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID, "Tool updates",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        val token = remember(packageName)
        // The request code is the package's hash, so each package keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT swaps in the newest token.
        val pending = PendingIntent.getActivity(
            context, packageName.hashCode(),
            Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_TOKEN, token)
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // On a secure lock screen only PUBLIC_TEXT shows, because the full notice is
        // VISIBILITY_PRIVATE.
        val publicNotice = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(PUBLIC_TEXT).build()
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(notice.title)
            .setContentText(notice.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notice.text))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotice)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        try {
            // The tag plus package hash form the id, so a newer notice for the same package
            // replaces the older one; a SecurityException from notify is dropped rather than
            // passed to the caller.
            NotificationManagerCompat.from(context).notify(
                NOTIFICATION_TAG, packageName.hashCode(), notification
            )
        } catch (e: SecurityException) {}
    }

    @Synchronized
    private fun remember(packageName: String): String {
        val token = UUID.randomUUID().toString()
        // Keys keep insertion order, so the newest token is last; with 17 entries, dropLast(16)
        // leaves the single oldest entry to remove.
        val tokens = tokens().put(token, packageName)
        // Keep only the newest MAX_TOKENS tokens.
        tokens.keys().asSequence().toList().dropLast(MAX_TOKENS).forEach(tokens::remove)
        prefs.edit().putString(KEY_TOKENS, tokens.toString()).apply()
        return token
    }

    @Synchronized
    fun take(token: String?): String? {
        if (token.isNullOrBlank()) return null
        val tokens = tokens()
        val packageName = tokens.optString(token)
        // optString gives an empty string for a missing key, so both an unknown token and an empty
        // stored name return null.
        if (!tokens.has(token) || packageName.isEmpty()) return null
        tokens.remove(token)
        prefs.edit().putString(KEY_TOKENS, tokens.toString()).apply()
        return packageName
    }

    /**
     * If the stored JSON cannot be parsed, an empty map is used, which drops every token.
     */
    private fun tokens(): JSONObject = runCatching {
        JSONObject(prefs.getString(KEY_TOKENS, "{}") ?: "{}")
    }.getOrDefault(JSONObject())

    private val prefs get() =
        context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    companion object {
        const val CHANNEL_ID = "bastion_tool_updates"
        private const val NOTIFICATION_TAG = "tool_update"
        const val PUBLIC_TEXT = "BASTION: a tool's data was updated"
        private const val KEY_TOKENS = "tool_update_tokens"
        private const val MAX_TOKENS = 16
        const val EXTRA_TOKEN = "com.quamevio.bastion.extra.TOOL_UPDATE"
    }
}
