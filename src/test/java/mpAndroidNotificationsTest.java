/*
 * Checks, under Robolectric, how the app's GCM glue behaves: launching Main, asking GCM for a
 * registration id, retrying after a recoverable error, turning received messages into
 * notifications and handing the last message to the engine once. Each test first launches Main
 * through the launcher intent. It then either calls mpAndroidNotifications as the engine would, or
 * feeds GCM intents straight into a fresh GCMIntentService. GCMIntentService keeps the last
 * message both in a static field, lastMessage, and in app storage; restart clears the field so
 * later reads must go to storage. Three static latches order two threads in the one concurrent
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.melteria.russia4d.Main;
import ru.obrilin.gcm.GCMIntentService;

@RunWith(RobolectricTestRunner.class)
public class mpAndroidNotificationsTest
{
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final mpAndroidNotifications notifications = new mpAndroidNotifications();
    private Application app;
    private Intent launch;
    private Main main;

    @Before
    public void launch()
    {
        app = RuntimeEnvironment.getApplication();
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume, so Main's onCreate has already set
        // LoaderActivity.m_Activity before any test body runs.
        main = Robolectric.buildActivity(Main.class, launch).setup().get();
    }

    @Test
    public void launcherStartsMainAsTheExtensionsContext()
    {
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        // m_Activity must hold the very Main instance that the launcher intent created.
        assertSame(main, LoaderActivity.m_Activity);
    }

    @Test
    public void registrationIdIsAskedOfGcm()
    {
        installGcm();
        // No id is stored yet, so the call returns an empty string and starts a REGISTER request
        // to GCM instead.
        assertEquals("", notifications.mpAndroidNotificationsGetRegistrationId("123"));
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("123", request.getStringExtra("sender"));
    }

    /**
     * Without installGcm there is no gsf package, and the UnsupportedOperationException from
     * GCMRegistrar.checkDevice passes through the call uncaught.
     */
    @Test(expected = UnsupportedOperationException.class)
    public void deviceWithoutGcmReachesTheCaller()
    {
        notifications.mpAndroidNotificationsGetRegistrationId("123");
    }

    @Test
    public void recoverableErrorRetriesAndRegistrationIdIsKept()
    {
        installGcm();
        notifications.mpAndroidNotificationsGetRegistrationId("456");
        // Drops the first REGISTER so that the next started service can only be the retry.
        shadowOf(app).clearStartedServices();
        // SERVICE_NOT_AVAILABLE is the one error the base service treats as recoverable: it
        // registers again with getSenderIds, which must therefore give back the sender 456 that
        // the engine asked with.
        gcm(REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
        assertEquals("456", shadowOf(app).getNextStartedService().getStringExtra("sender"));

        gcm(REGISTRATION, "registration_id", "id-1");
        // Once an id is stored it is returned directly, and no further request is started.
        assertEquals("id-1", notifications.mpAndroidNotificationsGetRegistrationId("456"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void messageIsShownAsNotification()
    {
        Notification notification = receive("i3:n5:");
        assertEquals("Russia4D", shadowOf(notification).getContentTitle());
        assertEquals("3 new issues, 5 news", shadowOf(notification).getContentText());
        // The notification must cancel itself when tapped, and its content intent must open Main.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Main.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // A t: message shows its text as it is, and it replaces the earlier notification under id
        // 0.
        assertEquals("hello", shadowOf(receive("t:hello")).getContentText());
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianDeviceGetsRussianText()
    {
        // Matches a count followed by one lowercase Cyrillic word, so the language is checked
        // without pinning the exact words; with i0 the issues part is left out, so only "2 ..."
        // remains, unlike "3 new issues, 5 news" for i3:n5:.
        assertTrue(shadowOf(receive("i0:n2:")).getContentText().toString().matches("2 [\u0430-\u044f]+"));
    }

    @Test
    public void receiveWithoutMessageStoresAndShowsNothing()
    {
        // A RECEIVE without a message extra must post nothing and must create no .message file.
        gcm(RECEIVE, "from", "123");
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        assertFalse(new File(app.getFilesDir(), ".message").exists());
    }

    @Test
    public void lastMessageIsReadOnceAlsoAfterRestart() throws Exception
    {
        gcm(RECEIVE, "message", "t:hello");
        // After restart the message can only come from storage; the first read returns it and
        // clears it.
        restart();
        assertEquals("t:hello", notifications.mpAndroidNotificationsGetMessage());
        assertEquals("", notifications.mpAndroidNotificationsGetMessage());
        // The second restart shows that the clearing reached storage too, not just memory.
        restart();
        assertEquals("", notifications.mpAndroidNotificationsGetMessage());
    }

    /**
     * Order the race in messageArrivingWhileTheLastIsReadIsKept: reading opens once the engine
     * thread starts opening the file, storing once the service starts writing, and read once the
     * engine thread has its result.
     */
    private static final CountDownLatch reading = new CountDownLatch(1), storing = new CountDownLatch(1),
            read = new CountDownLatch(1);

    /**
     * Holds back the write of a new message until the engine thread has finished its read, so the
     * store lands after the read.
     */
    public static class SlowService extends GCMIntentService
    {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException
        {
            storing.countDown();
            await(read);
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void messageArrivingWhileTheLastIsReadIsKept() throws Exception
    {
        gcm(RECEIVE, "message", "t:a");
        // Clearing the in-memory copy forces getLastMessage to open the file through slowFiles,
        // where the hook sits.
        restart();
        Context slowFiles = new ContextWrapper(app)
        {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException
            {
                reading.countDown();
                await(storing);
                return super.openFileInput(name);
            }
        };
        String[] got = new String[1];
        // A one-element array carries the result out, because a lambda can only capture
        // effectively final locals.
        Thread engine = new Thread(() -> { got[0] = GCMIntentService.getLastMessage(slowFiles); read.countDown(); });
        engine.start();
        await(reading);
        // Runs on this thread once the reader is inside openFileInput; storing then lets the
        // reader go on, and openFileOutput waits for read, so t:b is stored after t:a has been
        // read.
        Robolectric.buildIntentService(SlowService.class, new Intent(RECEIVE).putExtra("message", "t:b"))
                .create().handleIntent();
        engine.join();
        // The reader gets the old message, and the new one survives the clearing done by that
        // read.
        assertEquals("t:a", got[0]);
        assertEquals("t:b", notifications.mpAndroidNotificationsGetMessage());
    }

    private static void await(CountDownLatch latch)
    {
        try
        {
            // A timeout returns false, which is ignored, so a broken ordering makes the test carry
            // on after one second instead of hanging it.
            latch.await(1, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets the message kept in memory, as a new process would. */
    private static void restart() throws Exception
    {
        // setAccessible lets the test write the field whatever its access; passing null as the
        // target relies on the field being static.
        Field cache = GCMIntentService.class.getDeclaredField("lastMessage");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    private void installGcm()
    {
        // GCMRegistrar.checkDevice only looks up this package name, so an otherwise empty
        // PackageInfo is enough.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);
    }

    private void gcm(String action, String key, String value)
    {
        // A fresh service is built for each intent, and handleIntent runs it on this thread, so
        // its effects are visible when gcm returns.
        Robolectric.buildIntentService(GCMIntentService.class, new Intent(action).putExtra(key, value))
                .create().handleIntent();
    }

    private Notification receive(String message)
    {
        gcm(RECEIVE, "message", message);
        // The service posts under id 0, and each message replaces the one before it.
        return shadowOf(notificationManager()).getNotification(0);
    }

    private NotificationManager notificationManager()
    {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
