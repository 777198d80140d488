// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the settings the app reads and sets.
package com.facebook.react.defaults;

import com.facebook.react.common.ReleaseLevel;

public class DefaultNewArchitectureEntryPoint {
  public static boolean fabricEnabled = true;
  public static ReleaseLevel releaseLevel = ReleaseLevel.STABLE;
}
