/*
 * Replacement for the GCM client library's GCMBaseIntentService, which no registry serves here: it
 * hands GCM's registration results and messages to the subclass's hooks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
    protected GCMBaseIntentService()
    {
        super("GCMIntentService");
    }

    protected abstract String[] getSenderIds(Context context);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total)
    {
    }

    protected boolean onRecoverableError(Context context, String errorId)
    {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        // Takes and releases no wake lock, unlike the GCM library's service, which releases the
        // lock that its receiver took.
        Context context = getApplicationContext();
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action))
        {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (registrationId != null)
            {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            }
            else if (intent.getStringExtra("unregistered") != null)
            {
                String oldId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldId);
            }
            else if ("SERVICE_NOT_AVAILABLE".equals(error))
            {
                // The GCM library delays this retry with an alarm and a growing backoff; this stub
                // registers again at once.
                if (onRecoverableError(context, error))
                {
                    GCMRegistrar.register(context, getSenderIds(context));
                }
            }
            else
            {
                onError(context, error);
            }
        }
        else if ("com.google.android.c2dm.intent.RECEIVE".equals(action))
        {
            if ("deleted_messages".equals(intent.getStringExtra("message_type")))
            {
                String total = intent.getStringExtra("total_deleted");
                onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
            }
            else
            {
                onMessage(context, intent);
            }
        }
    }
}
