/*
 * Keeps tracking state in the default shared preferences: the last tracked app version, the cached
 * install referrer, a session id and test overrides. The constructor reads the tracked version and
 * test settings once into final fields, so setters for those keys only affect instances created
 * afterwards. The referrer and session keys are read from preferences on every call. Comparing the
 * app's versionCode with the tracked version picks install, upgrade or session, and
 * updateTrackedVersion records the current one.
 */
package com.dalrira.myroitracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StateManager
{
    /**
     * In memory only and per instance; items are added when a referrer is requested while none is
     * cached.
     */
    private final ArrayList<PendingTrackItem> pendingTrackItems = new ArrayList<>();
    private final SharedPreferences sp;
    /**
     * Stays 0 if the package lookup fails, which makes getTrackType report session for any
     * non-negative previous version.
     */
    private int currentVersion = 0;

    private final int overrideVersion;
    private final int prevVersion;
    private final boolean testMode;
    private final String overrideReferrer;

    public StateManager(Context context)
    {
        try
        {
            currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(Config.TAG, "Can not get app version");
        }

        sp = PreferenceManager.getDefaultSharedPreferences(context);
        prevVersion = sp.getInt("appmon_tracked_version", 0);
        testMode = sp.getBoolean("appmon_test_mode", false);
        overrideVersion = sp.getInt("appmon_override_version", -1);
        overrideReferrer = sp.getString("appmon_override_referrer", "");
    }

    public int getCurrentVersion()
    {
        return currentVersion;
    }

    public int getPreviousVersion()
    {
        // The override applies only in test mode and only when it is 0 or more, because -1 means
        // unset.
        if (testMode)
        {
            if (overrideVersion < 0)
            {
                return prevVersion;
            }
            return overrideVersion;
        }
        return prevVersion;
    }

    public String getTrackType()
    {
        int previous = getPreviousVersion();
        // With versionCode 5, a previous version of 0 gives install, 3 gives upgrade, and 5 or
        // higher gives session.
        if (currentVersion > previous)
        {
            // Update or new install
            if (previous == 0)
            {
                return "install";
            }
            else
            {
                return "upgrade";
            }
        }
        return "session";
    }

    public void updateTrackedVersion()
    {
        // commit writes synchronously, so the value is stored before the next StateManager reads
        // it.
        sp.edit().putInt("appmon_tracked_version", currentVersion).commit();
    }

    public synchronized void cacheInstallReferrer(String referrer)
    {
        String cached = sp.getString("appmon_install_referrer", "");
        // Only an empty cache is written, so the first referrer received is kept and later ones
        // are dropped.
        if (cached.isEmpty())
        {
            Log.i(Config.TAG, "Save install referrer for tracking");
            sp.edit().putString("appmon_install_referrer", referrer).commit();
        }
        else
        {
            Log.w(Config.TAG, "An install referrer already exists, skip this one");
        }
    }

    public synchronized String getCachedInstallReferrer()
    {
        // In test mode the override is returned even when it is empty, and any cached referrer is
        // ignored.
        if (testMode)
        {
            return overrideReferrer;
        }
        return sp.getString("appmon_install_referrer", "");
    }

    public synchronized String getCachedInstallReferrer(PendingTrackItem.TrackType trackType, Map<String, String> data)
    {
        String ref = getCachedInstallReferrer();
        // An empty result queues the track in pendingTrackItems, and the empty string is still
        // returned to the caller.
        if (ref.isEmpty())
        {
            // No install referrer passed in PlayStore yet
            pendingTrackItems.add(new PendingTrackItem(trackType, data));
        }
        return ref;
    }

    public synchronized List<PendingTrackItem> getPendingTrackItems()
    {
        // Returns the live list rather than a copy, so callers see later additions and can change
        // the queue.
        return pendingTrackItems;
    }

    /**
     * Returns the cached install referrer, creating and caching a local one when none exists.
     */
    public synchronized String getCachedOrCreateInstallReferrer()
    {
        String ref = getCachedInstallReferrer();
        if (ref.isEmpty())
        {
            // Never get chance for a given install referrer
            Log.w(Config.TAG, "No install referrer found, assume organic and create a local one");
            // The new referrer is written only if no real one is stored. In test mode with an
            // empty override, each call reaches here and returns a fresh id.
            ref = InstallReferrer.generateUniqueInstallReferrer();
            cacheInstallReferrer(ref);
        }
        return ref;
    }

    private String newSession()
    {
        String uid = UUID.randomUUID().toString();
        sp.edit().putString("appmon_session", uid).commit();
        return uid;
    }

    public String getSession()
    {
        String s = sp.getString("appmon_session", "");
        // The session id is created lazily on the first request and reused from preferences after
        // that.
        if (s.isEmpty())
        {
            s = newSession();
        }
        return s;
    }

    public void clearTest()
    {
        // Resets the three test keys to the same defaults the constructor falls back to.
        sp.edit()
                .putBoolean("appmon_test_mode", false)
                .putInt("appmon_override_version", -1)
                .putString("appmon_override_referrer", "")
                .commit();
    }

    public void setTestMode(boolean value)
    {
        sp.edit().putBoolean("appmon_test_mode", value).commit();
    }

    public boolean isTestMode()
    {
        // Emulator builds count as test mode here, but getPreviousVersion and
        // getCachedInstallReferrer check only the stored flag.
        if (isEmulator())
        {
            return true;
        }
        return testMode;
    }

    public void setOverrideVersion(int value)
    {
        sp.edit().putInt("appmon_override_version", value).commit();
    }

    public void setOverrideReferrerString(String value)
    {
        sp.edit().putString("appmon_override_referrer", value).commit();
    }

    public boolean isEmulator()
    {
        // Compares Build.PRODUCT with four emulator product names, calling equals on each literal
        // so a null PRODUCT just gives false.
        return "google_sdk".equals(android.os.Build.PRODUCT)
            || "sdk".equals(android.os.Build.PRODUCT)
            || "sdk_x86".equals(android.os.Build.PRODUCT)
            || "full_mips".equals(android.os.Build.PRODUCT);
    }
}
