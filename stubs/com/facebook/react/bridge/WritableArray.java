// Stand-in for React Native's WritableArray: an org.json array, so callers read what was pushed.
package com.facebook.react.bridge;

import org.json.JSONArray;

public class WritableArray extends JSONArray {
  public void pushMap(WritableMap map) {
    put(map);
  }
}
