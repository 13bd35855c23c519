/*
 * Draws the lock-screen keypad and holds the typed PIN only in composition state. Digit keys
 * append to the entry up to MAX_PIN_LENGTH, and backspace trims it. The check key passes a copy of
 * the entry to the suspending onSubmit, in a coroutine tied to this composable; while that check
 * runs, busy turns every key off. A false answer clears the entry and shows the wrong-PIN line,
 * which the next digit hides again. lockoutMs is read anew on each composition, so the countdown
 * changes only when the caller passes new values.
 */
package com.quamevio.bastion.ui.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * This is the same upper bound as the settings form's 4..12 check and its twelve-digit field, so
 * any PIN that can be set can also be typed here.
 */
private const val MAX_PIN_LENGTH = 12

/**
 * A PIN keypad. [onSubmit] answers whether the PIN was right; a wrong one clears the entry. While
 * [lockoutMs] is above zero the keypad is shut and the time left is shown. Emergency stays
 * reachable, and [onUseBiometric], when given, offers the biometric prompt again.
 */
@Composable
fun PinEntryScreen(
    title: String,
    lockoutMs: Long,
    onSubmit: suspend (String) -> Boolean,
    onEmergency: () -> Unit,
    onUseBiometric: (() -> Unit)?,
) {
    // The entry is held only with remember, so it is lost when the composable leaves composition;
    // it leaves this function only through onSubmit.
    var entered by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // This flag is true from submit until onSubmit returns. While it is set the keys are off, so a
    // second tap cannot start a second check.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val lockedOut = lockoutMs > 0
    // One flag covers digits, backspace and submit alike: a lockout or a running check turns them
    // all off. Emergency and biometric are not affected.
    val keysOn = !lockedOut && !busy

    // submit checks keysOn and an empty entry itself, as well as through the submit key's enabled
    // flag.
    fun submit() {
        if (entered.isEmpty() || !keysOn) return
        // The PIN is captured here, so the check uses the entry as it stood at the tap.
        val pin = entered
        busy = true
        scope.launch {
            val ok = onSubmit(pin)
            if (!ok) {
                // Only a wrong PIN clears the entry. On true the entry is left as it is, and what
                // follows a right PIN is up to onSubmit's caller.
                entered = ""
                wrong = true
            }
            // busy is reset in both cases, which turns the keys back on unless lockoutMs has risen
            // above zero in the meantime.
            busy = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp, color = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(16.dp))
        Row(Modifier.testTag("pin_dots"), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // One dot is drawn per typed digit; the digits themselves are never shown.
            repeat(entered.length) {
                Box(Modifier.size(12.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
            }
        }
        Spacer(Modifier.height(12.dp))
        // The lockout message takes precedence over the wrong-PIN line. The empty Text still takes
        // up a line, so the keypad does not move when a message appears.
        when {
            // Seconds round up: 1500 ms gives (1500 + 999) / 1000 = 2 s, and 1 ms still shows 1 s
            // rather than 0.
            lockedOut -> Text(
                "Too many wrong PINs. Try again in ${(lockoutMs + 999) / 1000} s",
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("pin_lockout"),
            )
            wrong -> Text("Wrong PIN", color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("pin_wrong"))
            else -> Text("")
        }
        Spacer(Modifier.height(16.dp))
        val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"))
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Once twelve digits are entered, further taps are ignored. Each accepted digit
                // also clears the wrong-PIN flag.
                row.forEach { d -> PinKey("pin_key_$d", keysOn, { if (entered.length < MAX_PIN_LENGTH) { entered += d; wrong = false } }) { Text(d, fontSize = 24.sp) } }
            }
            Spacer(Modifier.height(12.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Backspace on an empty entry does nothing, since dropLast(1) of "" is "".
            PinKey("pin_backspace", keysOn, { entered = entered.dropLast(1) }, ComposableSingletonsPinEntry.lambda938781545)
            PinKey("pin_key_0", keysOn, { if (entered.length < MAX_PIN_LENGTH) { entered += "0"; wrong = false } }) { Text("0", fontSize = 24.sp) }
            // The submit key is enabled only when at least one digit is entered, matching the
            // guard inside submit.
            PinKey("pin_submit", keysOn && entered.isNotEmpty(), { submit() }) {
                Icon(Icons.Filled.Check, "Unlock", tint = MaterialTheme.colorScheme.primary)
            }
        }
        Spacer(Modifier.height(20.dp))
        // The biometric button appears only when a callback is passed in.
        if (onUseBiometric != null) {
            TextButton(onClick = onUseBiometric, modifier = Modifier.testTag("pin_biometric"), content = ComposableSingletonsPinEntry.lambda872564138)
        }
        Spacer(Modifier.height(8.dp))
        // Emergency is clickable without regard to keysOn, so it works during a lockout and while
        // a check runs.
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.testTag("pin_emergency").clickable(onClick = onEmergency),
            content = ComposableSingletonsPinEntry.lambda906952392,
        )
    }
}

/**
 * Each key is a round 64 dp surface. enabled only gates the tap; the key's colour stays the same
 * either way.
 */
@Composable
private fun PinKey(tag: String, enabled: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.size(64.dp).testTag(tag).clickable(enabled = enabled, onClick = onClick),
    ) {
        Box(contentAlignment = Alignment.Center) { content() }
    }
}
