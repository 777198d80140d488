// Stand-in for React Native's display-metrics holder (f_2 in the build the app links): f takes
// the context's window metrics, h the screen's.
package com.facebook.react.uimanager;

import android.content.Context;
import android.util.DisplayMetrics;

public class f_2 {
  private static DisplayMetrics sWindow;
  private static DisplayMetrics sScreen;

  public static void f(Context context) {
    sWindow = new DisplayMetrics();
    sWindow.setTo(context.getResources().getDisplayMetrics());
  }

  public static void h(DisplayMetrics metrics) {
    sScreen = metrics;
  }

  public static DisplayMetrics getWindowDisplayMetrics() {
    return sWindow;
  }
}
