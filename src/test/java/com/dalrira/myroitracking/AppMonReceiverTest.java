/*
 * Robolectric tests that send the Play Store install-referrer broadcast into the app and then read
 * back, through a fresh StateManager, what the receiver stored. Every send goes through broadcast,
 * which idles the main looper so the receiver has run before any assertion reads state. The cases
 * check that only the first referrer is kept and that a google referrer with a generated
 * 36-character id is stored when the intent has none. They also check that intents flagged
 * forwardedByAppMon are ignored, which other receivers get the broadcast passed on to, and that an
 * AppMonTester bundle switches test mode on.
 */
package com.dalrira.myroitracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppMonReceiverTest
{
    /**
     * Used both as the action of every sent intent and as the query the shadow package manager
     * answers with the fake receivers.
     */
    private static final String ACTION = "com.android.vending.INSTALL_REFERRER";

    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent)
    {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers now, so
        // the state they write exists before the next line reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a package-manager entry for a receiver; the enabled flag sits on the entry's own
     * ActivityInfo, separate from the component enabled setting.
     */
    private static ResolveInfo receiver(String packageName, String name, boolean enabled)
    {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        info.activityInfo.enabled = enabled;
        return info;
    }

    @Test
    public void cachesFirstReferrerOnly()
    {
        broadcast(new Intent(ACTION).putExtra("referrer", "am_store=amazon&am_trk=T1"));
        // A second referrer with another store and track must not replace the first.
        broadcast(new Intent(ACTION).putExtra("referrer", "am_store=google&am_trk=T2"));
        assertEquals("am_store=amazon&am_trk=T1", new StateManager(app).getCachedInstallReferrer());
    }

    @Test
    public void generatesReferrerWhenMissing()
    {
        broadcast(new Intent(ACTION));
        String referrer = new StateManager(app).getCachedInstallReferrer();
        // 36 characters of hex digits and dashes fit a UUID string in 8-4-4-4-12 form.
        assertTrue(referrer, referrer.matches("am_store=google&am_trk=[0-9a-f-]{36}"));
    }

    @Test
    public void ignoresForwardedBroadcast()
    {
        broadcast(new Intent(ACTION).putExtra("referrer", "am_trk=T1").putExtra("forwardedByAppMon", true));
        // Nothing cached reads as an empty string, not null.
        assertEquals("", new StateManager(app).getCachedInstallReferrer());
    }

    @Test
    public void chainsOnlyToListedEnabledReceivers()
    {
        Intent query = new Intent(ACTION);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(query,
                receiver("com.example", "com.example.ListedReceiver", true));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(query,
                receiver("com.example", "com.example.OtherReceiver", true));
        // Same class name as the listed receiver but another package, and disabled on its own
        // entry; the test still expects no send to it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(query,
                receiver("com.example.off", "com.example.ListedReceiver", false));
        // the package manager itself leaves out what is disabled, unless an enabled setting overrides it
        app.getPackageManager().setComponentEnabledSetting(
                new ComponentName("com.example.off", "com.example.ListedReceiver"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);

        broadcast(new Intent(ACTION).putExtra("referrer", "am_trk=T1"));

        // Robolectric records the received object itself, which the receiver then sends on:
        // one entry for our broadcast, one for each chained send, all showing the last send
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Two entries: the test's own broadcast plus exactly one chained send, so neither
        // OtherReceiver nor the com.example.off entry is sent to.
        assertEquals(2, sent.size());
        Intent chained = sent.get(1);
        assertEquals("com.example", chained.getComponent().getPackageName());
        assertEquals("com.example.ListedReceiver", chained.getComponent().getClassName());
        assertEquals("am_trk=T1", chained.getStringExtra("referrer"));
        // The forwarded flag on the chained intent is what ignoresForwardedBroadcast shows makes a
        // receiver skip it.
        assertTrue(chained.getBooleanExtra("forwardedByAppMon", false));
    }

    @Test
    public void appMonTesterSetsTestMode()
    {
        Bundle tester = new Bundle();
        tester.putInt("version", 3);
        // The tester bundle's version 3 is expected to come back as the previous version.
        broadcast(new Intent(ACTION).putExtra("referrer", "am_trk=T9").putExtra("AppMonTester", tester));

        StateManager state = new StateManager(app);
        assertTrue(state.isTestMode());
        assertEquals(3, state.getPreviousVersion());
        assertEquals("am_trk=T9", state.getCachedInstallReferrer());
        // A fresh StateManager then reads test mode as off, so clearTest changes stored state, not
        // just this instance.
        state.clearTest();
        assertFalse(new StateManager(app).isTestMode());
    }
}
