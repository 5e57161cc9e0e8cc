/*
 * Holds process-wide app details (token, version, build number, device id and debug flag) in
 * static fields that setInfo fills in one call and the getters read back. Until setInfo runs, the
 * getters return empty strings, zero and false.
 */
package app.util2;

import androidx.annotation.NonNull;

public final class AppInfoHolder {

  private static @NonNull String deviceId = "";
  private static @NonNull String appVersion = "";
  private static int buildNumber = 0;
  private static @NonNull String token = "";
  private static boolean debugMode = false;

  public static @NonNull String getToken() { return token; }

  public static @NonNull String getAppVersion() { return appVersion; }

  public static int getBuildNumber() { return buildNumber; }

  public static @NonNull String getDeviceId() { return deviceId; }

  public static boolean isDebugMode() { return debugMode; }

  public static void setInfo(@NonNull String tokenStr, int build, @NonNull String device,
                             @NonNull String version, boolean debug) {

    token = tokenStr;
    debugMode = debug;
    appVersion = version;
    buildNumber = build;
    deviceId = device;
  }
}
