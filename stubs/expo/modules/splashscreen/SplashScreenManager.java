// Stand-in for Expo's SplashScreenManager. Nothing is rendered here, so there is no splash to show.
package expo.modules.splashscreen;

import android.app.Activity;

public class SplashScreenManager {
  public static void registerOnActivity(Activity activity) {}
}
