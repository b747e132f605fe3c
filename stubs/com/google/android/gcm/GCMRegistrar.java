/*
 * Replacement for the GCM client library's GCMRegistrar, which no registry serves here: it checks
 * the device and the manifest, keeps the registration id and sends GCM's registration request.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar
{
    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String PROPERTY_REG_ID = "regId";

    public static void checkDevice(Context context)
    {
        try
        {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    public static void checkManifest(Context context)
    {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try
        {
            context.getPackageManager().getPermissionInfo(permission, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static String getRegistrationId(Context context)
    {
        // Returns the stored id as it is, whereas the GCM library also returns an empty id when
        // the stored app version differs from the current one.
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds)
    {
        // Sends only the sender extra; the GCM library also attaches an app PendingIntent that
        // identifies the caller.
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    static void setRegistrationId(Context context, String registrationId)
    {
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    private static SharedPreferences preferences(Context context)
    {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
