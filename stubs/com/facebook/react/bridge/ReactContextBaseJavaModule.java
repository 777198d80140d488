// Stand-in for React Native's ReactContextBaseJavaModule.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {}

  /** Values JavaScript reads once, when it first loads the module. */
  public Map<String, Object> getConstants() {
    return null;
  }
}
