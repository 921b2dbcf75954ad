package org.calmelio.analytics.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Checks if specific application with package name is enabled on the device.
 */
public class AppEnabledChecker {

  /**
   * Checks if specific application with package name is enabled on the device.
   *
   * @param context    the context
   * @param packageName the package name
   * @return true if the application is installed and enabled
   */
  public static boolean isAppEnabled(Context context, String packageName) {
    boolean appStatus = false;
    try {
      // Flags 0 request no extra metadata; only the enabled flag is read.
      ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
      if (ai != null) {
        appStatus = ai.enabled;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return appStatus;
  }
}
