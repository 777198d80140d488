// Stand-in for React Native's ReactContext: holds the native modules and the current activity.
// With no JavaScript running, each device event goes to the listener that the JavaScript side's
// stand-in sets (the start example, a test); with none set it is dropped.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class ReactContext extends ContextWrapper {
  private static volatile BiConsumer<String, Object> sDeviceEventListener;
  private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
  private volatile Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public static void setDeviceEventListener(BiConsumer<String, Object> listener) {
    sDeviceEventListener = listener;
  }

  public void emitDeviceEvent(String eventName, Object data) {
    BiConsumer<String, Object> listener = sDeviceEventListener;
    if (listener != null) listener.accept(eventName, data);
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    mCurrentActivity = activity;
  }

  public void addNativeModule(NativeModule module) {
    mNativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String moduleName) {
    return mNativeModules.get(moduleName);
  }

  public Collection<NativeModule> getNativeModules() {
    return mNativeModules.values();
  }
}
