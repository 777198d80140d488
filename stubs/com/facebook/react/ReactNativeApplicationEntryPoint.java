// Stand-in for React Native's ReactNativeApplicationEntryPoint. React Native's native libraries
// are built for devices and cannot load on the JVM, so there is nothing to load.
package com.facebook.react;

import android.content.Context;

public class ReactNativeApplicationEntryPoint {
  public static void loadReactNative(Context context) {}
}
