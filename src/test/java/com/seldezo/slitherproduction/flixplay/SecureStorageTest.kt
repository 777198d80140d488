package com.seldezo.slitherproduction.flixplay

import android.content.Context
import com.seldezo.slitherproduction.flixplay.security.SecureStorageModule
import java.security.Security
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    private lateinit var storage: SecureStorageModule

    @Before
    fun start() {
        // The device's keystore, as Android has it.
        Security.addProvider(AndroidKeyStoreStandIn())
        launch()
        storage = module("ElvanoqSecureStorage") as SecureStorageModule
    }

    private fun get(key: String) = Answer().also { storage.getItem(key, it) }.await()

    @Test
    fun `a value is kept encrypted, read back and removed`() {
        Answer().also { storage.setItem("token", "s3cret", it) }.await()
        Answer().also { storage.setItem("user", "ana", it) }.await()
        assertEquals("s3cret", get("token").value)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("elvanoq_secure", Context.MODE_PRIVATE)
        assertFalse(prefs.getString("token", null)!!.contains("s3cret"))
        Answer().also { storage.removeItem("token", it) }.await()
        assertNull(get("token").value)
        assertEquals("ana", get("user").value)
    }

    @Test
    fun `a stored value that does not decrypt is refused`() {
        Answer().also { storage.setItem("token", "s3cret", it) }.await()
        RuntimeEnvironment.getApplication().getSharedPreferences("elvanoq_secure", Context.MODE_PRIVATE)
            .edit().putString("token", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit()
        assertEquals("secure_storage", get("token").code)
    }
}
