// Stand-in for React Native's DisplayMetricsHolder: initDisplayMetrics takes the context's window
// metrics, setScreenDisplayMetrics the screen's.
package com.facebook.react.uimanager;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayMetricsHolder {
  private static DisplayMetrics sWindow;
  private static DisplayMetrics sScreen;

  public static void initDisplayMetrics(Context context) {
    sWindow = new DisplayMetrics();
    sWindow.setTo(context.getResources().getDisplayMetrics());
  }

  public static void setScreenDisplayMetrics(DisplayMetrics metrics) {
    sScreen = metrics;
  }

  public static DisplayMetrics getWindowDisplayMetrics() {
    return sWindow;
  }
}
