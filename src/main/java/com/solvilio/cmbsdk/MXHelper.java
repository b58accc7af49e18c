/*
 * Detects whether the companion MX Connect service is installed by asking the package manager for
 * its service component under either the standard or the test application id, and reports which id
 * is present. The action and status strings are exposed for other code to use with that app.
 */
package com.solvilio.cmbsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class MXHelper {

    public static final String ACTION_MX_ATTACHED = "com.solvilio.mxconnect.action.MX_ATTACHED";
    public static final String ACTION_MX_DETACHED = "com.solvilio.mxconnect.action.MX_DETACHED";
    public static final String READER_AVAILABLE = "com.solvilio.mxconnect.status.READER_AVAILABLE";

    public static String getMXConnectApplicationId(Context context) {
        String appId = null;

        // The standard id wins when both are installed; null means neither is.
        if (isStandardInstalled(context)) {
            appId = "com.solvilio.mxconnect";
        } else if (isTestInstalled(context)) {
            appId = "com.solvilio.mxconnect.appconfigtest";
        }

        return appId;
    }

    public static boolean isMXConnectInstalled(Context context) {
        return isStandardInstalled(context) || isTestInstalled(context);
    }

    static boolean isStandardInstalled(Context context) {
        return isServiceAvailable(context, "com.solvilio.mxconnect");
    }

    static boolean isTestInstalled(Context context) {
        return isServiceAvailable(context, "com.solvilio.mxconnect.appconfigtest");
    }

    private static boolean isServiceAvailable(Context context, String appId) {
        ComponentName componentName = new ComponentName(appId, "com.solvilio.mxconnect.service.MXConnectService");
        Intent intent = new Intent();
        intent.setComponent(componentName);
        // Flag 0 requests no extra query options; any matching service counts as installed.
        return context.getPackageManager().queryIntentServices(intent,0).size() > 0;
    }
}
