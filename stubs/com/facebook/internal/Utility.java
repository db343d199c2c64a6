/*
 * Stand-in for the Facebook SDK 3 (com.facebook.internal), which no registry serves: the app id
 * from the manifest's meta-data.
 */
package com.facebook.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class Utility {
  private static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

  private Utility() {
  }

  /** The manifest's com.facebook.sdk.ApplicationId meta-data, or null. */
  public static String getMetadataApplicationId(Context context) {
    try {
      ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
          PackageManager.GET_META_DATA);
      return info.metaData == null ? null : info.metaData.getString(APPLICATION_ID_PROPERTY);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
