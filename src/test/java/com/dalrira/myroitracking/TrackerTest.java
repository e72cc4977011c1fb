/*
 * End-to-end Robolectric tests of Tracker posting tracks to a local AppMonServer on port 8765,
 * which queues each POST body for take to return. Each test starts with the shared tracker cleared
 * through reflection and external storage mounted, and tear-down stops the server so the next
 * setUp can bind the port again. A referrer is seeded through StateManager or the real broadcast
 * before initTracker, then the tests read the posted JSON and the state Tracker stores. Because
 * the server queues a body before it answers, stored state is awaited by polling rather than read
 * at once.
 */
package com.dalrira.myroitracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import appmon.AppMonServer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private AppMonServer server;

    @Before
    public void setUp() throws Exception
    {
        resetTracker();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server answers done:true only when the request's Authorization header equals this
        // key, and done:false otherwise.
        server = new AppMonServer(8765, "test-key");
    }

    @After
    public void tearDown() throws Exception
    {
        // Stopping with no delay frees port 8765 for the next test's server; a still-bound port
        // would make HttpServer.create fail there.
        server.stop();
        resetTracker();
    }

    // Robolectric keeps loaded classes between tests, and with them the shared tracker
    private static void resetTracker() throws Exception
    {
        // The name must match Tracker's static field exactly, or every test fails here with
        // NoSuchFieldException.
        Field shared = Tracker.class.getDeclaredField("sharedTracker");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    private JSONObject take() throws Exception
    {
        // Waits up to 10 seconds; null means no track arrived, and the assertion turns that into a
        // failure.
        String body = server.take(10);
        assertNotNull("no track received", body);
        return new JSONObject(body);
    }

    private void awaitTrackedVersion(int version) throws InterruptedException
    {
        // Polls up to 100 times, 100 ms apart, about 10 seconds in all, because take returns as
        // soon as the server queues the body, before Tracker has seen the answer and stored
        // anything.
        for (int i = 0; i < 100 && new StateManager(app).getPreviousVersion() != version; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(version, new StateManager(app).getPreviousVersion());
    }

    @Test
    public void installThenUpgrade() throws Exception
    {
        // Seeded before init, so the install track takes T1 and amazon from the am_trk and
        // am_store pairs.
        new StateManager(app).cacheInstallReferrer("am_store=amazon&am_trk=T1");
        Tracker.initTracker(app);
        JSONObject install = take();
        assertEquals("install", install.getString("type"));
        assertEquals("T1", install.getString("track"));
        assertEquals("amazon", install.getString("store"));
        assertEquals("com.dalrira.myroitracking", install.getString("app"));
        assertEquals(1, install.getInt("version"));
        // A first install has no previous version, and no test field because test mode is off.
        assertFalse(install.has("previousVersion"));
        assertFalse(install.has("test"));
        awaitTrackedVersion(1);
        // After a successful install track, the stored track type becomes session.
        assertEquals("session", new StateManager(app).getTrackType());

        // the app is updated to version 2 and started again
        resetTracker();
        // Reinstalling the package with versionCode 2 makes the next initTracker see version 2
        // against a stored 1, which yields an upgrade track carrying both.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionCode = 2;
        shadowOf(app.getPackageManager()).installPackage(info);
        Tracker.initTracker(app);
        JSONObject upgrade = take();
        assertEquals("upgrade", upgrade.getString("type"));
        assertEquals(2, upgrade.getInt("version"));
        assertEquals(1, upgrade.getInt("previousVersion"));
        awaitTrackedVersion(2);
    }

    @Test
    public void refusedTrackIsNotStored() throws Exception
    {
        // The new server still queues the track but answers done:false, since Tracker's key
        // differs from another-key.
        server.stop();
        server = new AppMonServer(8765, "another-key");
        new StateManager(app).cacheInstallReferrer("am_trk=T1");
        Tracker.initTracker(app);
        assertEquals("install", take().getString("type"));
        // There is no change to poll for, so a fixed wait is used; the previous version staying 0
        // shows a refused track is not recorded.
        Thread.sleep(500);
        assertEquals(0, new StateManager(app).getPreviousVersion());
    }

    @Test
    public void testModeMarksTheNextTrackAndIsCleared() throws Exception
    {
        // Goes through the real receiver, so even an empty AppMonTester bundle switches test mode
        // on.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "am_trk=TEST")
                .putExtra("AppMonTester", new Bundle()));
        shadowOf(Looper.getMainLooper()).idle();

        Tracker.initTracker(app);
        JSONObject track = take();
        assertEquals(1, track.getInt("test"));
        assertEquals("TEST", track.getString("track"));
        // Test mode is cleared after the marked track, so only that one carries test=1.
        assertFalse(new StateManager(app).isTestMode());
    }

    @Test
    public void tracksWaitForTheReferrer() throws Exception
    {
        // No referrer has been cached or broadcast before init.
        Tracker.initTracker(app);
        Tracker.getSharedTracker().trackSession("home");
        Tracker.getSharedTracker().trackEngagement("level", "", 3L);
        // Nothing may arrive for 3 seconds, since tracks are held while there is no referrer;
        // after that all three come with a generated google referrer.
        assertNull(server.take(3));

        // Keyed by type because the test does not rely on the order tracks arrive in.
        Map<String, JSONObject> byType = new HashMap<>();
        for (int i = 0; i < 3; i++)
        {
            JSONObject track = take();
            byType.put(track.getString("type"), track);
        }
        String trackId = byType.get("install").getString("track");
        assertTrue(trackId.matches("[0-9a-f-]{36}"));
        for (JSONObject track : byType.values())
        {
            assertEquals("google", track.getString("store"));
            // Install, session and engagement all carry the same generated id.
            assertEquals(trackId, track.getString("track"));
        }
        assertEquals("home", byType.get("session").getJSONObject("data").getString("page"));
        assertEquals("level", byType.get("engagement").getJSONObject("data").getString("engagement"));
    }

    @Test
    public void sessionsShareTheSessionId() throws Exception
    {
        new StateManager(app).cacheInstallReferrer("am_trk=T1");
        Tracker.initTracker(app);
        Tracker.getSharedTracker().trackSession("home");
        Tracker.getSharedTracker().trackSession("shop");

        Map<String, JSONObject> byPage = new HashMap<>();
        // Three takes: the install plus the two sessions; the install is filtered out below.
        for (int i = 0; i < 3; i++)
        {
            JSONObject track = take();
            if (track.getString("type").equals("session"))
            {
                byPage.put(track.getJSONObject("data").getString("page"), track.getJSONObject("data"));
            }
        }
        assertEquals(2, byPage.size());
        assertFalse(byPage.get("home").getString("session").isEmpty());
        // Both sessions of one tracker run carry the same non-empty session id.
        assertEquals(byPage.get("home").getString("session"), byPage.get("shop").getString("session"));
    }

    @Test
    public void engagementData() throws Exception
    {
        new StateManager(app).cacheInstallReferrer("am_trk=T1");
        Tracker tracker = Tracker.initTracker(app);
        tracker.trackEngagement("purchase", "sku-42", 4.99);
        tracker.trackEngagement("level", "", 3L);
        tracker.trackEngagement("", "", 0.0);
        tracker.trackEngagement("none", "", 0L);

        Map<String, JSONObject> byName = new HashMap<>();
        // Five takes: the install plus four engagements.
        for (int i = 0; i < 5; i++)
        {
            JSONObject track = take();
            if (track.getString("type").equals("engagement"))
            {
                JSONObject data = track.getJSONObject("data");
                byName.put(data.getString("engagement"), data);
            }
        }
        assertEquals("sku-42", byName.get("purchase").getString("opt"));
        // Values come back as strings, 4.99 as "4.99"; with opt the purchase data holds three
        // keys.
        assertEquals("4.99", byName.get("purchase").getString("value"));
        assertEquals(3, byName.get("purchase").length());
        assertEquals("3", byName.get("level").getString("value"));
        // An empty opt is left out, leaving engagement and value.
        assertEquals(2, byName.get("level").length());
        // An empty engagement name is stored as action, and a zero value is dropped, as for "none"
        // with 0L below.
        assertEquals(1, byName.get("action").length());
        assertEquals(1, byName.get("none").length());
    }

    /**
     * setUp cleared the shared tracker, so asking for it before initTracker must throw.
     */
    @Test(expected = RuntimeException.class)
    public void sharedTrackerNeedsInit()
    {
        Tracker.getSharedTracker();
    }

    @Test
    public void truidIsFetchedOnceAndKept() throws Exception
    {
        File settings = new File(Environment.getExternalStorageDirectory(), "dalrira/settings.prop");
        assertFalse(settings.exists());

        // The id comes from the server's tracking_id endpoint, a random UUID, and is saved under
        // the truid key in dalrira/settings.prop on external storage.
        String truid = new Truid(app).getTruid();
        assertTrue(truid, truid.matches("[0-9a-f-]{36}"));
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(settings))
        {
            saved.load(in);
        }
        assertEquals(truid, saved.getProperty("truid"));
        // A second Truid returns the same id; a new fetch would give a different random UUID, so
        // the saved one is read.
        assertEquals(truid, new Truid(app).getTruid());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With external storage removed, the id reads as an empty string.
        assertEquals("", new Truid(app).getTruid());
    }
}
