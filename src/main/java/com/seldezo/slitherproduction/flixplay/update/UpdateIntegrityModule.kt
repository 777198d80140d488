package com.seldezo.slitherproduction.flixplay.update

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.security.MessageDigest

class UpdateIntegrityModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName(): String = "ElvanoqUpdateIntegrity"

    @ReactMethod
    fun verifyFile(path: String, expectedSha256: String, promise: Promise) {
        // An update file can be large: it is read on a new thread and digested in chunks, never
        // held whole in memory.
        Thread {
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(BUFFER_BYTES)
                var size = 0L
                File(path).inputStream().use { input ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        size += read
                    }
                }
                val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
                val result = Arguments.createMap()
                // The expected digest may come in either case.
                result.putBoolean("valid", sha256.equals(expectedSha256, ignoreCase = true))
                result.putString("sha256", sha256)
                result.putDouble("size", size.toDouble())
                promise.resolve(result)
            } catch (err: Exception) {
                promise.reject("update_integrity", err)
            }
        }.start()
    }

    private companion object {
        const val BUFFER_BYTES = 65536
    }
}
