/*
 * Sets up the process-wide React Native host and startup order. The host is built lazily from the
 * autolinked package list plus four app packages. onCreate installs the crash recorder first, then
 * sets the release level, applies TvDensity, loads React Native and finally notifies Expo
 * lifecycle listeners. Configuration changes apply TvDensity before forwarding to Expo.
 */
package com.seldezo.slitherproduction.flixplay

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.seldezo.slitherproduction.flixplay.data.CatalogDatabasePackage
import com.seldezo.slitherproduction.flixplay.device.CrashRecorder
import com.seldezo.slitherproduction.flixplay.device.DeviceProfilePackage
import com.seldezo.slitherproduction.flixplay.device.TvDensity
import com.seldezo.slitherproduction.flixplay.security.SecureStoragePackage
import com.seldezo.slitherproduction.flixplay.update.UpdateIntegrityPackage

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {
  /**
   * Built on first access, for example when loading React Native or when MainActivity reads the
   * current context; after that, every caller shares this one host.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
        applicationContext,
        packageList =
            PackageList(this).packages
                .apply {
                  // The app's own packages are added after the autolinked ones from PackageList.
                  add(SecureStoragePackage())
                  add(UpdateIntegrityPackage())
                  add(CatalogDatabasePackage())
                  add(DeviceProfilePackage())
                })
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    TvDensity.apply(this)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()
    // The crash recorder is installed before any other startup step.
    CrashRecorder.install(this)
    // "stable".uppercase() is "STABLE", so valueOf resolves to ReleaseLevel.STABLE; any
    // IllegalArgumentException also falls back to STABLE.
    val releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // The release level must be set before loadReactNative below so that it is in place when React
    // Native starts.
    DefaultNewArchitectureEntryPoint.releaseLevel = releaseLevel
    TvDensity.apply(this)

    ReactNativeApplicationEntryPoint.loadReactNative(this)

    // Expo listeners are notified only after React Native has been loaded.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }
}
