/*
 * Fills the caller's map with what identifies the sender: the token, the package name and the SDK
 * version always, and the version name and code when the package manager can find the app.
 */
package com.quanovel.lib;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quanovel.lib.core.Logger;

import java.util.Map;

/**
 * What tells the server which app and build sends.
 */
class BundleInfo {

    private BundleInfo() {
    }

    @SuppressWarnings("deprecation")
    static void pack(Application app, String appToken, Map<String, Object> info) {
        info.put("app_token", appToken);
        info.put("bundle_id", app.getPackageName());
        info.put("sdk_version", Constants.VERSION);
        try {
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            info.put("version_name", packageInfo.versionName);
            info.put("version_code", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("Package info of the app is not available", e);
        }
    }
}
