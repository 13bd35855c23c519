package com.quamevio.bastion.database

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.security.DbBootState
import com.quamevio.bastion.core.security.DbKeyProvider
import com.quamevio.bastion.library.model.DocumentFormat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseStartTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("bastion_prefs", Context.MODE_PRIVATE)

    @After
    fun tearDown() {
        endProcess()
    }

    @Test
    fun secondStartReopensTheSameDataWithTheSamePassphrase() = runBlocking {
        val first = DbKeyProvider(prefs).getOrCreatePassphrase()
        openAtStart(context).documentDao().insert(
            DocumentEntity("d1", "Field guide", "/f.pdf", DocumentFormat.PDF, null, null, 1L, null, null, "m1"),
        )
        endProcess()

        assertArrayEquals(first, DbKeyProvider(prefs).getOrCreatePassphrase())
        assertEquals("Field guide", openAtStart(context).documentDao().getById("d1")?.title)
    }

    @Test
    fun aFileThatCannotBeOpenedPutsTheAppIntoRecovery() {
        endProcess() // the app's own start opened the database; this is the next start
        context.getDatabasePath("bastion.db").apply { parentFile?.mkdirs() }.writeBytes(ByteArray(4096) { 7 })
        assertFalse(DbBootState.failed.value)
        try {
            // The start's own sequence: open, and on failure enter recovery mode.
            try {
                openAtStart(context)
            } catch (ex: Exception) {
                DbBootState.markFailed()
            }
            assertTrue(DbBootState.failed.value)
            // The unreadable file is kept, not replaced by an empty database.
            assertEquals(7, context.getDatabasePath("bastion.db").readBytes()[0].toInt())
        } finally {
            resetBootState()
        }
    }

    // DbBootState lives for the process; other test classes in this JVM expect a good start.
    private fun resetBootState() {
        val field = DbBootState::class.java.getDeclaredField("_failed").apply { isAccessible = true }
        (field.get(DbBootState) as MutableStateFlow<Boolean>).value = false
    }
}
