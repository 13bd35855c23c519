/*
 * Gates the app behind a PIN screen, with an optional biometric prompt and a switch to an
 * emergency info view. One private SharedPreferences file is shared by the PIN check, the failure
 * throttle, the biometric setting and the emergency profile lookup. A PIN submit either resets the
 * throttle and calls onUnlock, or records a failure and re-reads the lockout. Any positive lockout
 * starts a polling loop that refreshes the countdown until it runs out.
 */
package com.quamevio.bastion.ui.lock

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.quamevio.bastion.core.profile.ProfileRepository
import com.quamevio.bastion.core.security.BiometricGate
import com.quamevio.bastion.core.security.PinManager
import com.quamevio.bastion.core.security.PinThrottle
import com.quamevio.bastion.emergency.EmergencyScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** What the lock gate currently shows. */
private enum class LockMode { PIN, EMERGENCY }

/**
 * Full-screen PIN gate shown until the correct PIN is entered.
 */
@Composable
fun LockLayer(onUnlock: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one prefs instance, and so one PinManager and PinThrottle, across
    // recompositions.
    val prefs = remember { context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE) }
    val pinManager = remember { PinManager(prefs) }
    val throttle = remember { PinThrottle(prefs) }
    // Seeded from the throttle rather than 0, so a lockout already in progress shows at once.
    var lockoutMs by remember { mutableStateOf(throttle.remainingLockoutMs()) }
    var mode by remember { mutableStateOf(LockMode.PIN) }

    // Tick the lockout countdown while one is active.
    LaunchedEffect(lockoutMs > 0) {
        while (lockoutMs > 0) {
            delay(500)
            lockoutMs = throttle.remainingLockoutMs()
        }
    }

    // Biometric prompts need a FragmentActivity behind the context.
    val activity = remember { BiometricGate.fragmentActivity(context) }
    // The setting defaults to true when absent. It is read once per activity, so a change made
    // while the gate is shown is not seen here.
    val useBiometric = remember(activity) {
        activity != null && prefs.getBoolean("security_biometric_enabled", true) && BiometricGate.isAvailable(context)
    }
    // Remembered so the same lambda instance is passed down. With no FragmentActivity it does
    // nothing.
    val triggerBiometric: () -> Unit = remember(activity, onUnlock) {
        {
            activity?.let { BiometricGate.authenticate(it, onUnlock) }
        }
    }

    when (mode) {
        LockMode.PIN -> {
            // Offer biometrics on entry when available.
            LaunchedEffect(Unit) {
                if (useBiometric) triggerBiometric()
            }
            PinEntryScreen(
                title = "ENTER PIN",
                lockoutMs = lockoutMs,
                onSubmit = { entered ->
                    // Verify the PIN off the main thread.
                    val ok = withContext(Dispatchers.Default) { pinManager.verifyPin(entered) }
                    if (ok) {
                        // The throttle and the displayed lockout are cleared before onUnlock, so
                        // the next lock starts with no failures counted.
                        throttle.reset()
                        lockoutMs = 0L
                        onUnlock()
                    } else {
                        throttle.recordFailure()
                        // A positive value here flips the countdown effect's key and starts the
                        // polling loop.
                        lockoutMs = throttle.remainingLockoutMs()
                    }
                    ok
                },
                onEmergency = { mode = LockMode.EMERGENCY },
                onUseBiometric = if (useBiometric) triggerBiometric else null,
            )
        }
        // Emergency info stays reachable from the lock gate.
        LockMode.EMERGENCY -> {
            // System back returns to the PIN view instead of leaving the gate.
            BackHandler { mode = LockMode.PIN }
            LockedEmergency(prefs) { mode = LockMode.PIN }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LockedEmergency(prefs: SharedPreferences, onBack: () -> Unit) {
    // The active profile is read once, when the emergency view enters composition.
    val profile = remember { ProfileRepository(prefs).activeProfile() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("BASTION", fontWeight = FontWeight.Black) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back to PIN") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { innerPadding: PaddingValues ->
        Box(Modifier.fillMaxSize().padding(innerPadding)) { EmergencyScreen(profile = profile, locked = true) }
    }
}
