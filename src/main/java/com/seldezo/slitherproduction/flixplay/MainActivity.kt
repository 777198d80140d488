/*
 * Hosts the React Native root component "main" through Expo's delegate wrapper and runs TvDensity
 * on create, resume and every configuration change. Releases of D-pad, select and channel keys are
 * sent to JavaScript as "ELVANOQ_REMOTE_KEY" device events, but only once a React context exists;
 * every key event still goes on to normal native dispatch. Back presses on API 30 and below send
 * the task to the background instead of running the default back handling.
 */
package com.seldezo.slitherproduction.flixplay

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.content.res.Configuration

import com.facebook.react.bridge.Arguments
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.seldezo.slitherproduction.flixplay.device.TvDensity

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Expo's wrapper surrounds the default delegate, which gets the "main" component name and the
   * Fabric flag from the new-architecture entry point.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate = ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {})

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    TvDensity.apply(this)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The splash registration and density step both run before super.onCreate, so they come before
    // the React delegate creates its view.
    SplashScreenManager.registerOnActivity(this)
    TvDensity.apply(this)
    // Saved instance state is deliberately not restored.
    super.onCreate(null)
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Only key releases are reported, so holding a key sends one event rather than one per down or
    // repeat.
    if (event.action == KeyEvent.ACTION_UP) {
      val key = when (event.keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> "up"
        KeyEvent.KEYCODE_DPAD_DOWN -> "down"
        KeyEvent.KEYCODE_DPAD_LEFT -> "left"
        KeyEvent.KEYCODE_DPAD_RIGHT -> "right"
        // Four key codes map to the same "select" name, so JavaScript cannot tell them apart
        // except by "code".
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER,
        KeyEvent.KEYCODE_BUTTON_A -> "select"
        KeyEvent.KEYCODE_CHANNEL_UP -> "channelUp"
        KeyEvent.KEYCODE_CHANNEL_DOWN -> "channelDown"
        else -> null
      }
      if (key != null) {
        // The host is reached through the application; while no React context exists, the key is
        // not sent to JavaScript but is still dispatched natively.
        val reactContext = (application as MainApplication).reactHost.currentReactContext
        if (reactContext != null) {
          val payload = Arguments.createMap().apply {
            putString("key", key)
            // The numeric key code is sent as a string, e.g. D-pad left gives key "left", code
            // "21".
            putString("code", event.keyCode.toString())
            putString("eventType", "up")
            putDouble("timestamp", System.currentTimeMillis().toDouble())
          }
          reactContext.emitDeviceEvent("ELVANOQ_REMOTE_KEY", payload)
        }
      }
    }
    // The result comes from normal dispatch, so native focus movement is unaffected by the
    // JavaScript event.
    return super.dispatchKeyEvent(event)
  }

  override fun onResume() {
    super.onResume()
    TvDensity.apply(this)
  }

  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack(false) returns false when this activity is not the task root; only then
      // does the default back handling run.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
