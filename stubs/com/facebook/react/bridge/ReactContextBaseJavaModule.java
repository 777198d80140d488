// Stand-in for React Native's ReactContextBaseJavaModule.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext mReactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    mReactApplicationContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return mReactApplicationContext;
  }

  /** Values JavaScript reads once, when it first loads the module. */
  public Map<String, Object> getConstants() {
    return null;
  }
}
