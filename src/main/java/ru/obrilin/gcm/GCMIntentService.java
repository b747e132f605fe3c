/*
 * Handles push events. On registration it forwards the id to native code, and on each message
 * carrying a "message" extra it saves the text and posts a status-bar notification. The last
 * message lives in a static field mirrored in a private file, so getLastMessage can recover it
 * after the process restarts, and reading it empties both copies. Notification text is built from
 * a compact payload: a leading 't' marks a plain test text, and otherwise counts follow 'i' and
 * 'n', each ending at a colon.
 */
package ru.obrilin.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.Scanner;

import ru.melteria.russia4d.R;

public class GCMIntentService extends GCMBaseIntentService
{
    private static final String TAG = "MPS_NOTIF";

    public GCMIntentService()
    {
        Log.v(TAG, "JAVA | GCMIntentService, Start SERVICE");
    }

    /**
     * Stays empty until the registration call assigns it; getSenderIds returns whatever value is
     * here at the time it is called.
     */
    public static String senderId = "";
    
	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		Log.i(TAG, "JAVA | GCMIntentService, Device registered: " + registrationId);
		
		// call back to native code
		try
		{
			// UnsatisfiedLinkError is caught because the native method may not be bound; in that
			// case the id is only logged.
			native_onRegisteredCallback(registrationId);   
		}
		catch (UnsatisfiedLinkError error)
		{
			Log.i(TAG, "JAVA | GCMIntentService, Failed callback");
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		Log.i(TAG, "JAVA | GCMIntentService, Device unregistered");
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		// A message without a "message" extra gives null and is only logged.
		String msg = (String) intent.getExtras().getCharSequence("message");
		
		Log.i(TAG, "JAVA | GCMIntentService, Received new message: " + (msg != null ? msg : "null"));
		
        if (msg != null)
        {
            // Stored before notifying, so the text is saved even if building the notification
            // throws.
            storeMessage(this, msg);
            notificationToStatusBar(context, msg);
        }
	}

	@Override
	protected void onDeletedMessages(Context context, int total)
	{
		Log.i(TAG, "JAVA | GCMIntentService, Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId)
	{
		Log.i(TAG, "JAVA | GCMIntentService, Received error: " + errorId);

	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId)
	{
		// log message
		Log.i(TAG, "JAVA | GCMIntentService, Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

    /**
     * null means the file has not been read yet in this process, and "" means no message is
     * pending.
     */
    private static String lastMessage = null;
    private static final String MSG_FILE = ".message";

    public static synchronized String getLastMessage(Context context)
    {
        // Loaded lazily on the first call in a process, because a message stored before a restart
        // survives only in the file.
        if (null == lastMessage)
        {
            GCMIntentService.readMessage(context);
        }

        String result = lastMessage;
        // reset last message upon retrieval
        if (!result.equals(""))
        {
            // Overwriting with "" clears both the field and the file, so each message is returned
            // once; an empty result skips this write.
            GCMIntentService.storeMessage(context, "");
        }

        return result;
    }

    private static synchronized void storeMessage(Context context, String message)
    {
        // The field is updated before the write, so a failed write still leaves the message
        // readable within this process.
        lastMessage = message;
        OutputStreamWriter osw = null;
        try
        {
            osw = new OutputStreamWriter(context.openFileOutput(MSG_FILE, Context.MODE_PRIVATE));
            osw.write(lastMessage);
            Log.i(TAG, "JAVA | GCMIntentService, saved message to file");
        }
        catch (Exception e)
        {
            Log.e(TAG, "JAVA | GCMIntentService, Could not save message to file: " + e.toString());
        }
        finally
        {
            if (null != osw)
            {
                try
                {
                    osw.close();
                }
                catch (Exception e2)
                {
                }
            }
        }
    }

    private static void readMessage(Context context)
    {
        // Defaults to "" so that a missing or empty file counts as no message and lastMessage
        // never stays null.
        lastMessage = "";
        Scanner scanner = null;
        try
        {
            // The \A delimiter matches only at the start of input, so next returns the whole file
            // as one token.
            scanner = new Scanner(context.openFileInput(MSG_FILE)).useDelimiter("\\A");
            if (scanner.hasNext())
            {
                lastMessage = scanner.next();
                Log.i(TAG, "JAVA | GCMIntentService, loaded message from file: " + lastMessage);
            }
            else
            {
                Log.e(TAG, "JAVA | GCMIntentService, Could not load message from file: Scanner.hasNext() returned false");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "JAVA | GCMIntentService, Could not load message from file: " + e.toString());
        }
        finally
        {
            if (null != scanner)
            {
                try
                {
                    scanner.close();
                }
                catch (Exception e2)
                {
                }
            }
        }
    }

    @Override
    protected String[] getSenderIds(Context context) {
        Log.i(TAG, "JAVA | GCMIntentService.getSenderIds(): senderId=" + senderId);
        // Built from the shared field at call time, so it is empty if registration was never
        // started through the bridge.
        return new String[] {senderId};
    }

    private static void notificationToStatusBar(Context context, String msg)
    {
        Log.i(TAG, "JAVA | GCMIntentService, notificationToStatusBar: " + msg);
        int icon = R.drawable.com_facebook_tooltip_blue_background;
        CharSequence tickerText = computeNotificationText(msg);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        Intent startIntent = pm.getLaunchIntentForPackage(packageName);
        // The launch intent opens the app's entry activity; SINGLE_TOP reuses that activity if it
        // is already on top.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        CharSequence contentTitle = context
                .getString(com.facebook.android.R.string.app_name);
        CharSequence contentText = computeNotificationText(msg);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                startIntent, 0);

        // A fixed id makes each new message replace the previous notification instead of adding
        // another.
        final int NOTIFICATION_ID = 0;

        notification.setLatestEventInfo(context, contentTitle, contentText,
                contentIntent);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private static String computeNotificationText(String msg)
    {
        // Retrieve last news and issues
        String message = "";
        String res = "";

        boolean isRussian = Locale.getDefault().getLanguage().equals("ru");

        // For example, "t:Hello" shows "Hello".
        if(msg.charAt(0) == 't')
        {
            //It's a test message, skip the first two characters ("t:")
            message = msg.substring(2);
            return message;
        }

        // Uses the first 'i' and the first colon. For "i3:n5:", indexOf("i") is 0 and indexOf(":")
        // is 2, giving "3"; below, 'n' at 3 and the last colon at 5 give "5", so the text is "3
        // new issues, 5 news".
        int issuesCount = Integer.valueOf(msg.substring(msg.indexOf("i") + 1, msg.indexOf(":")));

        if(issuesCount > 0)
        {
            message += String.format(isRussian ? "%d \u0420\u0405\u0420\u0455\u0420\u0406\u0421\u2039\u0421\u2026 \u0420\u0406\u0421\u2039\u0420\u0457\u0421\u0453\u0421\u0403\u0420\u0454\u0420\u0455\u0420\u0406" : "%d new issues", issuesCount);
        }

        int newsCount = Integer.valueOf(msg.substring(msg.indexOf("n") + 1, msg.lastIndexOf(":")));

        if(newsCount > 0)
        {
            // The separator is added only when issue text already exists; when both counts are
            // zero the message stays "".
            if(!message.equals("")) message += ", ";

            message += String.format(isRussian ? "%d \u0420\u0405\u0420\u0455\u0420\u0406\u0420\u0455\u0421\u0403\u0421\u201a\u0420\u00b5\u0420\u2116" : "%d news", newsCount);
        }

        try
        {
            Log.i(TAG, "JAVA | GCMIntentService, computeNotificationText, convert Cp1251 -> UTF-8, message: " + message);

            // Encodes the text as Cp1251 bytes and decodes those bytes as UTF-8; if this throws,
            // res stays "" and the notification shows empty text.
            res = new String(message.getBytes("Cp1251"), "UTF-8");
        }
        catch(Exception e)
        {
            // string stays empty
        }

        return res;
    }

	// called to pass a registration id back to the native layer after
	// successfully registering
	private static native void native_onRegisteredCallback(String id);
}
