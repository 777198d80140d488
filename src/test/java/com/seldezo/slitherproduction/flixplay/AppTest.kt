package com.seldezo.slitherproduction.flixplay

import android.os.Build
import android.view.KeyEvent
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.DisplayMetricsHolder
import expo.modules.ReactActivityDelegateWrapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication
    private val events = mutableListOf<Pair<String, JSONObject>>()

    @Before
    fun listen() = ReactContext.setDeviceEventListener { name, data -> events += name to data as JSONObject }

    @Test
    fun `app start hands the host all four own packages`() {
        assertNull(app.reactHost.currentReactContext)
        launch()
        assertEquals(
            setOf("ElvanoqSecureStorage", "ElvanoqUpdateIntegrity", "ElvanoqCatalogDatabase", "ElvanoqDeviceProfile"),
            app.reactHost.currentReactContext!!.nativeModules.map { it.name }.toSet()
        )
    }

    @Test
    fun `main screen starts the wrapped delegate of the main component`() {
        val delegate = launch().get().reactActivityDelegate
        assertTrue(delegate is ReactActivityDelegateWrapper)
        assertEquals("main", delegate.mainComponentName)
    }

    @Test
    fun `mapped key-ups reach JavaScript once React has a context`() {
        // Attached but not created: the delegate has not started the host yet.
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        controller.get().window.decorView
        fun press(code: Int) {
            controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            controller.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        press(KeyEvent.KEYCODE_DPAD_UP)
        controller.setup()
        press(KeyEvent.KEYCODE_A)
        press(KeyEvent.KEYCODE_ENTER)
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals(listOf("ELVANOQ_REMOTE_KEY", "ELVANOQ_REMOTE_KEY"), events.map { it.first })
        assertEquals(listOf("select", "channelUp"), events.map { it.second.getString("key") })
        assertEquals("66", events[0].second.getString("code"))
        assertEquals("up", events[0].second.getString("eventType"))
    }

    @Test
    fun `back at the root finishes above API 30 and moves the task back at 30`() {
        val current = launch().get()
        current.onBackPressed()
        assertTrue(current.isFinishing)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            val older = launch().get()
            older.onBackPressed()
            assertTrue(shadowOf(older).isTaskMovedToBack)
            assertFalse(older.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    private fun densityAt(controller: ActivityController<MainActivity>, qualifiers: String): Float {
        changeConfiguration(controller, qualifiers)
        return controller.get().resources.displayMetrics.density
    }

    @Test
    fun `a 1920x1080 television gets density 2 while a phone is left alone`() {
        val controller = launch()
        assertEquals(1f, densityAt(controller, "+w1920dp-h1080dp-land-mdpi"))
        assertEquals(2f, densityAt(controller, "+television"))
        assertEquals(2f, app.resources.displayMetrics.density)
        assertEquals(2f, DisplayMetricsHolder.getWindowDisplayMetrics().density)
    }

    @Test
    fun `television density is clamped and left alone within 3 percent`() {
        val controller = launch()
        assertEquals(0.75f, densityAt(controller, "+w640dp-h360dp-land-television-mdpi"))
        assertEquals(1f, densityAt(controller, "+w980dp-h540dp"))
    }
}
