/*
 * Gives native code two entry points for push notifications. The first returns the device's stored
 * registration id, or starts registration and returns an empty string so the caller can ask again
 * later. The second hands back the message the intent service last saved. Before registering, the
 * sender id is copied into the service's static field, because the service reports that field as
 * its sender id.
 */
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.ideaworks3d.marmalade.LoaderActivity;

import ru.obrilin.gcm.GCMIntentService;

class mpAndroidNotifications
{
    /*
     * Returns the stored GCM registration id, or starts registration and returns "" when there is none yet
     */
    public String mpAndroidNotificationsGetRegistrationId(String senderId)
    {
        Log.v("MPS_NOTIF", "JAVA | mpAndroidNotificationsGetRegistrationId, SenderId : " + senderId);

        // These two checks run outside the try block, so any exception they raise reaches the
        // caller instead of being logged.
        GCMRegistrar.checkDevice(LoaderActivity.m_Activity);
        GCMRegistrar.checkManifest(LoaderActivity.m_Activity);

        try
        {
            final String registrationId = GCMRegistrar.getRegistrationId(LoaderActivity.m_Activity);

            Log.v("MPS_NOTIF", "JAVA | mpAndroidNotificationsGetRegistrationId, registartionId : "+ registrationId);

            Log.v("MPS_NOTIF", "JAVA | mpAndroidNotificationsGetRegistrationId, *********************");

            //////
            // Already registered
            //////
            if ( !registrationId.equals("") )
            {
                return registrationId;
            }

            Log.v("MPS_NOTIF", "JAVA | mpAndroidNotificationsGetRegistrationId, run task register");
            // Set before register so that getSenderIds in the service returns this id rather than
            // its empty default.
            GCMIntentService.senderId = senderId;
            //////
            // Register on GCM Server
            //////
            GCMRegistrar.register(LoaderActivity.m_Activity, senderId);

        }
        catch (Exception e)
        {
            Log.v("MPS_NOTIF", "JAVA | mpAndroidNotificationsGetRegistrationId, ERROR! " + e.getMessage());
        }

        // Reached both after registration has started and after an error, so an empty string never
        // means the id is known; the id later reaches native code through the service's registered
        // callback.
        return "";
    }

    /**
     Returns the last received message and clears the stored copy.
     */
    public String mpAndroidNotificationsGetMessage()
    {
        return GCMIntentService.getLastMessage(LoaderActivity.m_Activity);
    }

}
