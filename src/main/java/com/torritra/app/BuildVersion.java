package com.torritra.app;

import android.content.Context;

/** The installed version name, as the manifest gives it. */
final class BuildVersion {
  private BuildVersion() {}
  static String name(Context context) {
    try { String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; return name == null ? "" : name; }
    catch (Exception e) { return ""; }
  }
}
