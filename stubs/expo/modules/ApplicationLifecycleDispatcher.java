// Stand-in for Expo's ApplicationLifecycleDispatcher. No Expo module is linked into this build,
// so there is no lifecycle listener to tell.
package expo.modules;

import android.app.Application;
import android.content.res.Configuration;

public class ApplicationLifecycleDispatcher {
  public static void onApplicationCreate(Application application) {}

  public static void onConfigurationChanged(Application application, Configuration newConfig) {}
}
