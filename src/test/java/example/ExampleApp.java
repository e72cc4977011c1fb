/*
 * Runs the library the way an app would: it sends the Play Store referrer broadcast for a
 * campaign, starts the tracker, then records a session and two engagements. It prints each track
 * the local AppMonServer receives and the tracking id. The server is stopped in finally, so port
 * 8765 is freed even when a call throws.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import appmon.AppMonServer;
import com.dalrira.myroitracking.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * An app using MyRoiTracking, with Robolectric as its device and
 * stubs/appmon/AppMonServer.java as the AppMon server: mvn -B test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp
{
    @Test
    public void run() throws Exception
    {
        AppMonServer server = new AppMonServer(8765, "test-key");
        try
        {
            Application app = RuntimeEnvironment.getApplication();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // The Play Store's broadcast after the install
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                    .putExtra("referrer", "am_store=google&am_trk=spring-campaign"));
            // Runs the receiver now, so the referrer is cached before initTracker reads it.
            shadowOf(Looper.getMainLooper()).idle();

            Tracker.initTracker(app);
            Tracker.getSharedTracker().trackSession("home");
            Tracker.getSharedTracker().trackEngagement("purchase", "sku-42", 4.99);
            Tracker.getSharedTracker().trackEngagement("level", "", 3L);

            // Four tracks: the install, the session and the two engagements; each take waits up to
            // 10 seconds and prints null if none arrives.
            for (int i = 0; i < 4; i++)
            {
                System.out.println("track: " + server.take(10));
            }
            System.out.println("tracking id: " + Tracker.getSharedTracker().getTruid().getTruid());
        }
        finally
        {
            server.stop();
        }
    }
}
