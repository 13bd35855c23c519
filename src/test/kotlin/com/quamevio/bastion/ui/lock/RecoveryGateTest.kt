package com.quamevio.bastion.ui.lock

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecoveryGateTest {
    @get:Rule val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun resetWipesTheIndexAndSettingsAndKeepsBookFiles() {
        context.openOrCreateDatabase("bastion.db", Context.MODE_PRIVATE, null).close()
        val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("operational_profiles", "[]").commit()
        val book = File(context.filesDir, "books/field-manual.epub").apply { parentFile!!.mkdirs(); writeText("book") }

        compose.setContent { RecoveryGate() }
        compose.onNodeWithTag("recovery_reset").performClick()
        compose.onNodeWithTag("recovery_reset_confirm").performClick()
        compose.waitForIdle()

        assertFalse(context.getDatabasePath("bastion.db").exists())
        assertFalse(prefs.contains("operational_profiles"))
        assertTrue(book.exists())
    }
}
