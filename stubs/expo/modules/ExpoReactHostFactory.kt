// Stand-in for Expo's ExpoReactHostFactory: the host is the ReactHost stand-in over the packages
// it is handed.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
      ReactHost(context, packageList)
}
