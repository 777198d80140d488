// Stand-in for the PackageList that React Native's autolinking generates. No native library is
// linked into this build, so the list starts empty.
package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;

public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
