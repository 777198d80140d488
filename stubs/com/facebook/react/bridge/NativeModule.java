// Stand-in for React Native's NativeModule: a module that JavaScript calls by name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  /** Called when the context that holds the module is torn down. */
  default void invalidate() {}
}
