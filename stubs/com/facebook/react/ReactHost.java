// Stand-in for React Native's ReactHost. No JavaScript runs: start() creates the
// ReactApplicationContext and the native modules of the packages it was handed, as React Native
// does when it loads the bundle.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import java.util.List;

public class ReactHost {
  private final Context mContext;
  private final List<ReactPackage> mPackages;
  private ReactApplicationContext mCurrentContext;

  public ReactHost(Context context, List<ReactPackage> packages) {
    mContext = context;
    mPackages = packages;
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentContext;
  }

  public synchronized void start() {
    if (mCurrentContext != null) return;
    ReactApplicationContext context = new ReactApplicationContext(mContext);
    for (ReactPackage reactPackage : mPackages) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        context.addNativeModule(module);
      }
    }
    mCurrentContext = context;
  }

  /** Tears the context and its modules down, as a JavaScript reload does, and builds new ones. */
  public synchronized void reload(String reason) {
    if (mCurrentContext == null) return;
    for (NativeModule module : mCurrentContext.getNativeModules()) module.invalidate();
    Activity activity = mCurrentContext.getCurrentActivity();
    mCurrentContext = null;
    start();
    mCurrentContext.setCurrentActivity(activity);
  }

  public void onHostResume(Activity activity) {
    if (mCurrentContext != null) mCurrentContext.setCurrentActivity(activity);
  }
}
