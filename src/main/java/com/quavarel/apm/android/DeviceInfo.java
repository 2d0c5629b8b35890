/*
 * Gathers device and app facts for the agent's log. print joins the phone model, Android release,
 * active network type and the package's version name and code into one AgentLog.info line. Both
 * version getters share getPackageInfo, which looks up the running app's own package.
 */
package com.quavarel.apm.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.ConnectivityManager;
import android.os.Build;

/**
 * 设备信息
 */
public class DeviceInfo {

    // 打印设备信息
    public static void print(Context context) {
        AgentLog.info("model: " + getMobileType() + ", android: " + getAndroidVersion()
                + ", network: " + getNetWorkType(context) + ", versionName: " + getVersionName(context)
                + ", versionCode: " + getVersionCode(context));
    }

    // 当前网络类型，无网络时返回 NONE
    public static String getNetWorkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network and a network that is not connected both give NONE; otherwise the
        // type name, such as WIFI, is returned.
        return info != null && info.isConnected() ? info.getTypeName() : "NONE";
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static String getVersionCode(Context context) {
        // versionCode is an int, so a package declaring none prints as 0, as ApmAgentTest expects
        // under Robolectric.
        return String.valueOf(getPackageInfo(context).versionCode);
    }

    public static String getMobileType() {
        return Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The checked lookup failure is rethrown unchecked, so both version getters propagate
            // it rather than returning null.
            throw new IllegalStateException(e);
        }
    }
}
