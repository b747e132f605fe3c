/*
 * The start: plays the app's hosts and no more. Android launches Main, the device has GCM, the
 * engine's native side calls mpAndroidNotifications, and GCM answers the registration request and
 * delivers the messages given:
 * mvn -B test -Dtest=Example -Dsender=123456 -Dmessages=i3:n5:,t:hello [-Dlanguage=ru]
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;

import ru.melteria.russia4d.Main;
import ru.obrilin.gcm.GCMIntentService;

/**
 * Plays one scripted session under Robolectric and prints what each step yields; its inputs come
 * from the system properties language, sender and messages.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void run()
    {
        String language = System.getProperty("language", "");
        // An empty language, the default, keeps the runner's default qualifiers; a value such as
        // ru is applied before Main is built, so the notification text comes out in that locale.
        if (!language.isEmpty())
        {
            RuntimeEnvironment.setQualifiers(language);
        }
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Main.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Installs the gsf package that GCMRegistrar.checkDevice looks for; without it the
        // registration call throws UnsupportedOperationException.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);

        mpAndroidNotifications engine = new mpAndroidNotifications();
        String sender = System.getProperty("sender", "123456");
        // No id is stored yet, so this prints an empty string and starts the REGISTER service that
        // is read next.
        System.out.println("GetRegistrationId: \"" + engine.mpAndroidNotificationsGetRegistrationId(sender) + "\"");
        Intent request = shadowOf(app).getNextStartedService();
        System.out.println("GCM: REGISTER for sender " + request.getStringExtra("sender"));
        // Answers with a random id, which the service stores, so the second call prints it.
        gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", UUID.randomUUID().toString()));
        System.out.println("GetRegistrationId: \"" + engine.mpAndroidNotificationsGetRegistrationId(sender) + "\"");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Delivers each comma-separated message in turn; the default gives two, i3:n5: shown as "3
        // new issues, 5 news" and t:hello shown as "hello".
        for (String message : System.getProperty("messages", "i3:n5:,t:hello").split(","))
        {
            gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", sender).putExtra("message", message));
            // Reads notification id 0 each time, since every message replaces the previous one
            // under that id.
            ShadowNotification shown = shadowOf(shadowOf(manager).getNotification(0));
            System.out.println("GCM: message " + message + " -> notification: " + shown.getContentTitle() + " | " + shown.getContentText());
        }
        // Only the last message is kept, and a read consumes it: the first call prints it and the
        // second prints an empty string.
        System.out.println("GetMessage: \"" + engine.mpAndroidNotificationsGetMessage() + "\"");
        System.out.println("GetMessage: \"" + engine.mpAndroidNotificationsGetMessage() + "\"");
    }

    private static void gcm(Intent intent)
    {
        // Builds a fresh GCMIntentService per intent and runs handleIntent on this thread, so its
        // effects are visible on return.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }
}
