// Stand-in for React Native's WritableMap: an org.json object, so callers read what was put.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class WritableMap extends JSONObject {
  private void set(String key, Object value) {
    try {
      put(key, value == null ? JSONObject.NULL : value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public void putString(String key, String value) {
    set(key, value);
  }

  /**
   * A NaN or infinite value makes set throw IllegalArgumentException here, while React Native's
   * map accepts such values.
   */
  public void putDouble(String key, double value) {
    set(key, value);
  }

  public void putInt(String key, int value) {
    set(key, value);
  }

  public void putBoolean(String key, boolean value) {
    set(key, value);
  }

  public void putMap(String key, WritableMap value) {
    set(key, value);
  }

  public void putArray(String key, WritableArray value) {
    set(key, value);
  }
}
