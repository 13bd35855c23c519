/*
 * Checks that the database survives a simulated process restart. The passphrase DbKeyProvider
 * creates on the first start must come back unchanged on the second. A row written before
 * endProcess must be read back after reopening through openAtStart.
 */
package com.quamevio.bastion.database

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quamevio.bastion.core.security.DbKeyProvider
import com.quamevio.bastion.library.model.DocumentFormat
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
        // Closes the database and drops the cached instance, so the next openAtStart builds a new
        // one from the stored passphrase.
        endProcess()

        assertArrayEquals(first, DbKeyProvider(prefs).getOrCreatePassphrase())
        assertEquals("Field guide", openAtStart(context).documentDao().getById("d1")?.title)
    }
}
