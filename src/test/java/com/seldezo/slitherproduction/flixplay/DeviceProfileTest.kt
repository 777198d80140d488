package com.seldezo.slitherproduction.flixplay

import android.content.ComponentCallbacks2
import android.os.Looper
import android.os.Process
import android.view.WindowManager
import com.seldezo.slitherproduction.flixplay.device.CrashRecorder
import com.seldezo.slitherproduction.flixplay.device.DeviceProfileModule
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class DeviceProfileTest {
    private lateinit var activity: MainActivity
    private lateinit var profile: DeviceProfileModule

    @Before
    fun start() {
        activity = launch().get()
        profile = module("ElvanoqDeviceProfile") as DeviceProfileModule
    }

    private fun result(call: (Answer) -> Unit) = Answer().also(call).await().value as JSONObject

    @Test
    fun `constants describe memory and TV mode`() {
        assertEquals(setOf("totalMemMb", "lowRam", "memoryClassMb", "isTv"), profile.constants.keys)
    }

    @Test
    fun `probeHost tells a listener from a closed port and an unknown name`() {
        val loopback = InetAddress.getLoopbackAddress().hostAddress!!
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { listener ->
            assertEquals("ok", result { profile.probeHost(loopback, listener.localPort, 500, it) }.getString("connect"))
        }
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals("refused", result { profile.probeHost(loopback, closed, 500, it) }.getString("connect"))
        val unknown = result { profile.probeHost("no-such-host.invalid", 80, 500, it) }
        assertFalse(unknown.getBoolean("resolved"))
        assertEquals("skipped", unknown.getString("connect"))
    }

    @Test
    fun `a recorded crash is handed out once`() {
        // Every test's app lives in this one JVM, while on a device the process is the app: the
        // recorder is installed afresh for this test's app.
        CrashRecorder::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
        Thread.setDefaultUncaughtExceptionHandler(null)
        CrashRecorder.install(activity.application)
        Thread { throw IllegalStateException("boom", RuntimeException("cause")) }.apply { start() }.join()
        val text = result { profile.getExitReasons(it) }.getJSONObject("lastCrash").getString("text")
        assertTrue(text.startsWith("java.lang.IllegalStateException: boom"))
        assertTrue(text.contains("\nCausa: java.lang.RuntimeException: cause"))
        assertFalse(result { profile.getExitReasons(it) }.has("lastCrash"))
    }

    @Test
    fun `keep screen on sets and clears the window flag`() {
        fun keptOn(enabled: Boolean): Boolean {
            profile.setKeepScreenOn(enabled)
            shadowOf(Looper.getMainLooper()).idle()
            return activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        }
        assertTrue(keptOn(true))
        assertFalse(keptOn(false))
    }

    @Test
    fun `memory snapshot counts the running trim levels only`() {
        activity.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        activity.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        val snapshot = result { profile.getMemorySnapshot(it) }
        assertEquals(1, snapshot.getInt("trimCount"))
        assertEquals(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, snapshot.getInt("lastTrimLevel"))

        // After a reload only the new module counts.
        (activity.application as MainApplication).reactHost.reload("test")
        activity.application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertEquals(1, result { profile.getMemorySnapshot(it) }.getInt("trimCount"))
        val reloaded = module("ElvanoqDeviceProfile") as DeviceProfileModule
        assertEquals(1, result { reloaded.getMemorySnapshot(it) }.getInt("trimCount"))
    }

    @Test
    fun `exitApp finishes the activity, then kills the process`() {
        profile.exitApp()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
