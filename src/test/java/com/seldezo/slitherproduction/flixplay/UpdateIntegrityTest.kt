/*
 * Verifies a million-byte temporary file against a fixed SHA-256 through the started host's
 * module, and reads back how each promise settled.
 */
package com.seldezo.slitherproduction.flixplay

import com.seldezo.slitherproduction.flixplay.update.UpdateIntegrityModule
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateIntegrityTest {
    @Test
    fun `an update file is checked against its SHA-256`() {
        // module() reads the host's current context, which exists only once the launched
        // activity's delegate has started the host.
        launch()
        val integrity = module("ElvanoqUpdateIntegrity") as UpdateIntegrityModule
        fun verify(path: String) = Answer().also {
            // The SHA-256 of a million "a" characters, from the standard's test vectors.
            integrity.verifyFile(path, "CDC76E5C9914FB9281A1C7E284D73E67F1809A48A497200E046D39CCC7112CD0", it)
        }.await()
        val file = File.createTempFile("update", ".apk").apply { deleteOnExit() }
        file.writeText("a".repeat(1_000_000))
        val good = verify(file.path).value as JSONObject
        assertTrue(good.getBoolean("valid"))
        // The expected hash went in uppercase and comes back lowercase, yet it matches, so the
        // comparison ignores case.
        assertEquals("cdc76e5c9914fb9281a1c7e284d73e67f1809a48a497200e046d39ccc7112cd0", good.getString("sha256"))
        assertEquals(1_000_000, good.getInt("size"))
        // The length stays the same and only the last byte changes, so only the hash can make this
        // file invalid.
        file.writeText("a".repeat(999_999) + "b")
        assertFalse((verify(file.path).value as JSONObject).getBoolean("valid"))
        assertEquals("update_integrity", verify(file.path + ".missing").code)
    }
}
