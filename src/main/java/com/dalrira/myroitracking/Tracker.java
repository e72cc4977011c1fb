/*
 * Sends install, upgrade, session and engagement tracks for the app as JSON POSTs to a tracking
 * server, and reads back a done flag. A single shared instance is created by initTracker, which
 * runs startTrack once; getSharedTracker fails until then. Every send needs an install referrer
 * from StateManager. When none is cached yet, startTrack waits five seconds, then obtains or
 * creates a referrer, sends the install or upgrade track and replays the pending engagement and
 * session items. Each send reads Config, the referrer and test mode on the calling thread, then
 * calls doSendTrack from a new thread; doSendTrack also adds device and carrier fields.
 */
package com.dalrira.myroitracking;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The actual doer of the tracking.
 * It tracks install, upgrade, session, and engagements.
 */
public final class Tracker {
    /**
     * Holds the one instance. It is volatile so that a value set inside the synchronized
     * initTracker is visible to readers on other threads.
     */
    private static volatile Tracker sharedTracker = null;
    private final Context context;
    private final StateManager stateManager;
    private final Truid truid;

    /**
     * Used only in the User-Agent header built by makeUserAgent.
     */
    private final String apiVersion = "1.0";

    /**
     * Private, so instances come only from initTracker. The StateManager and Truid built here
     * share this context for the life of the singleton.
     */
    private Tracker(final Context context) {
        this.context = context;
        this.stateManager = new StateManager(context);
        this.truid = new Truid(context);
    }

    /**
     * Get shared tracker.
     */
    public static synchronized Tracker getSharedTracker() {
        // Throws instead of creating an instance, because creating one needs a Context;
        // initTracker must have run first.
        if (sharedTracker == null) {
            throw new RuntimeException("MyRoiTracking not initialized");
        }

        return sharedTracker;
    }

    /**
     * Start the shared tracker.
     */
    public static synchronized Tracker initTracker(final Context context) {
        // Only the first call builds the instance and starts tracking. Later calls return the
        // existing instance and ignore their context, so startTrack runs at most once.
        if (sharedTracker == null) {
            sharedTracker = new Tracker(context);
            sharedTracker.startTrack();
        }

        return sharedTracker;
    }

    /**
     * Calling getTruid on the returned object may read storage and contact the server, so callers
     * should not do that on a thread that must not block.
     */
    public Truid getTruid() {
        return this.truid;
    }

    private void startTrack() {
        // get cached referrer
        final String referrer = this.stateManager.getCachedInstallReferrer();

        // install referrer possibly not yet available
        // so we wait a bit a try again
        if (referrer.isEmpty()) {
            Log.d(Config.TAG, "No install referrer, wait 5 more seconds for install referrer to fire");
            // The Timer's background thread runs the task once after 5000 ms, so tryTrackStart and
            // the pending replays run off the caller's thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(Config.TAG, "check install referrer again after delay");

                    // don't retry again, use the cached referrer or create one
                    final String referrer = Tracker.this.stateManager.getCachedOrCreateInstallReferrer();

                    // try and send the track now if possible
                    tryTrackStart(referrer);

                    // perform delayed track calls
                    for (final PendingTrackItem item : Tracker.this.stateManager.getPendingTrackItems()) {
                        switch (item.getTrackType()) {
                            case ENGAGEMENT:
                                sendEngagementTrack(referrer, item.getData());
                                break;

                            case SESSION:
                                sendSessionTrack(referrer, item.getData());
                                break;

                            default:
                                Log.w(Config.TAG, "Unknown track type");
                                break;
                        }
                    }
                }
            }, 5000);
        }
        else {
            tryTrackStart(referrer);
        }
    }

    /**
     * Chooses the start track: an upgrade track when StateManager's track type is the "upgrade"
     * literal, and an install track otherwise, so an empty or unrecognised type is sent as an
     * install.
     */
    private void tryTrackStart(final String referrer) {
        final String type = this.stateManager.getTrackType();
        if (type == "upgrade") {
            trackUpgrade(referrer);
        }
        else {
            trackInstall(referrer);
        }
    }

    private void trackInstall(final String installReferrer) {
        Log.i(Config.TAG, "Track install");

        // Install passes previous version 0, which makes doSendTrack leave previousVersion out of
        // the body.
        sendInstallTrack("install", installReferrer,
                0, this.stateManager.getCurrentVersion());
    }

    private void trackUpgrade(final String installReferrer) {
        Log.i(Config.TAG, "Track upgrade");
        // Upgrade passes the stored previous version; it appears in the body only if it is above
        // 0.
        sendInstallTrack("upgrade", installReferrer,
                this.stateManager.getPreviousVersion(), this.stateManager.getCurrentVersion());
    }

    private void sendInstallTrack(final String type, final String referrerString,
            final int prevVersionCode, final int versionCode) {
        final Config config = new Config(this.context);
        final InstallReferrer referrer = new InstallReferrer(referrerString, config);

        // if this is a test, get and clear test state
        final boolean isTest = this.stateManager.isTestMode();
        if (isTest) {
            this.stateManager.clearTest();
        }

        // send install/upgrade track in another thread
        (new Thread() {
            @Override
            public void run() {
                // Resolved inside the worker because getTruid may read external storage and call
                // the server.
                String myTruid = Tracker.this.truid.getTruid();

                try {
                    // The tracked version is updated only when the server answers done true. A
                    // false reply or an IOException leaves it unchanged.
                    if (Tracker.this.doSendTrack(config, type, isTest,
                                referrer, myTruid,
                                prevVersionCode, versionCode,
                                null, Tracker.this.context)) {
                        Tracker.this.stateManager.updateTrackedVersion();
                    }
                }
                catch (IOException ex) {
                    Log.e(Config.TAG, "Error on sending install track " + ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Track a conversion event with a custom string engagement type
     * an optional parameter and optional value
     */
    public void trackEngagement(final String engagementType, final String opt, final long value) {
        String valueString = "";

        // Zero means no value: a value of 0L sends no value key, while 42 becomes "42".
        if (value != 0) {
            valueString = Long.toString(value);
        }

        trackEngagement(engagementType, opt, valueString);
    }

    /**
     * Track a conversion event with a custom string engagement type
     * an optional parameter and optional value
     */
    public void trackEngagement(final String engagementType, final String opt, final double value) {
        String valueString = "";

        // Values within 0.001 of zero count as none: 0.0005 is dropped, while 1.5 becomes "1.5"
        // through Double.toString.
        if (!(Math.abs(value) < 0.001)) {
            valueString = Double.toString(value);
        }

        trackEngagement(engagementType, opt, valueString);
    }

    /**
     * Builds the data map. An empty type becomes "action", and opt and value are added only when
     * non-empty. None of the three strings may be null, since isEmpty is called on each.
     */
    private void trackEngagement(final String engagementType, final String opt, final String value) {
        final HashMap<String, String> data = new HashMap<String, String>();

        if (engagementType.isEmpty()) {
            data.put("engagement", "action");
        }
        else {
            data.put("engagement", engagementType);
        }

        if (!opt.isEmpty()) {
            data.put("opt", opt);
        }

        if (!value.isEmpty()) {
            data.put("value", value);
        }

        // The type and data are passed so StateManager can hold the request while no referrer is
        // cached. An empty result means nothing is sent now; the delayed task in startTrack
        // replays pending items.
        final String referrer = this.stateManager.getCachedInstallReferrer(PendingTrackItem.TrackType.ENGAGEMENT, data);
        if (!referrer.isEmpty()) {
            sendEngagementTrack(referrer, data);
        }
    }

    /**
     * Follows the same steps as sendInstallTrack, but the reply's done flag is ignored. Previous
     * version 0 keeps previousVersion out of the body.
     */
    private void sendEngagementTrack(final String referrerString, final Map<String, String> data) {
        final Config config = new Config(this.context);
        final InstallReferrer referrer = new InstallReferrer(referrerString, config);

        // if this is a test, get and clear test state
        final boolean isTest = this.stateManager.isTestMode();
        if (isTest) {
            this.stateManager.clearTest();
        }

        // send engagement track in another thread
        (new Thread() {
            @Override
            public void run() {
                String myTruid = Tracker.this.truid.getTruid();
                // The current version is read inside the worker, so it reflects the value at send
                // time.
                int versionCode = Tracker.this.stateManager.getCurrentVersion();

                try {
                    Tracker.this.doSendTrack(config, "engagement", isTest,
                                referrer, myTruid,
                                0, versionCode,
                                data, Tracker.this.context);
                }
                catch (IOException ex) {
                    Log.e(Config.TAG, "Error on sending engagement track " + ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Track a session for the given page.
     */
    public void trackSession(final String page) {
        Log.i(Config.TAG, "Track session of page " + page);

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("page", page);

        // Every session track carries StateManager's session value alongside the page.
        final String session = this.stateManager.getSession();
        data.put("session", session);

        final String referrer = this.stateManager.getCachedInstallReferrer(PendingTrackItem.TrackType.SESSION, data);
        if (!referrer.isEmpty()) {
            sendSessionTrack(referrer, data);
        }
        else {
            Log.i(Config.TAG, "Track session request is queued");
        }

    }

    /**
     * Mirrors sendEngagementTrack with type "session"; here the data map holds page and session.
     */
    private void sendSessionTrack(final String referrerString, final Map<String, String> data) {
        final Config config = new Config(this.context);
        final InstallReferrer referrer = new InstallReferrer(referrerString, config);

        // if this is a test, get and clear test state
        final boolean isTest = this.stateManager.isTestMode();
        if (isTest) {
            this.stateManager.clearTest();
        }

        // send session track in another thread
        (new Thread() {
            @Override
            public void run() {
                String myTruid = Tracker.this.truid.getTruid();
                int versionCode = Tracker.this.stateManager.getCurrentVersion();

                try {
                    Tracker.this.doSendTrack(config, "session", isTest,
                            referrer, myTruid,
                            0, versionCode,
                            data, Tracker.this.context);
                }
                catch (IOException ex) {
                    Log.e(Config.TAG, "Error on sending session track " + ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Produces "MyRoiTracking/1.0 (Linux; Android <release>; <model> Build/<build id>)" from the
     * Build constants. It is rebuilt and logged on every request.
     */
    private String makeUserAgent() {
        String userAgent = "MyRoiTracking/" + this.apiVersion
            + " (Linux; Android " + Build.VERSION.RELEASE
            + "; "+ Build.MODEL + " Build/" + Build.ID + ")";
        Log.i(Config.TAG, "User Agent " + userAgent);
        return userAgent;
    }

    /**
     * Posts one JSON object and returns the server's done flag, which stays false when the reply
     * has no done key. Body order: type, test (only when set), truid, track, store, app, version,
     * previousVersion (only when above 0), data (only when non-empty), device, then carrier.
     * Connection, write and read failures propagate as IOException to the worker thread.
     */
    private boolean doSendTrack(final Config config, String type, boolean isTest,
            InstallReferrer referrer, String truid, int prevVersion, int version,
            final Map<String, String> data,
            final Context context) throws IOException {
        final String app = context.getPackageName();
        final String key = config.getAppMonKey();
        final String track = referrer.getAppMonTrackId();
        final String store = referrer.getStore();

        URL url = null;
        try {
            // Every track type goes to the same install.php path, appended to the server that
            // Config returns for the given base.
            String urlString = config.getServer("https://appmon.tracking-service.example") + "/appMon/install.php";
            url = new URL(urlString);
        }
        catch (MalformedURLException ex) {
            assert false;
        }

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Connect and read each time out after 10 seconds, so a worker thread is not held
        // indefinitely by a server that does not respond.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(10000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", makeUserAgent());
        conn.setRequestProperty("Accept", "application/json");
        // The Authorization header is sent only when the app key is non-empty.
        if (!key.isEmpty()) {
            conn.setRequestProperty("Authorization", key);
        }
        conn.setUseCaches(false);
		conn.setDoInput(true);
		conn.setDoOutput(true);

        JsonWriter writer = new JsonWriter(
                new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
        writer.beginObject();
        writer.name("type").value(type);
        if (isTest) {
            writer.name("test").value(1);
        }
        writer.name("truid").value(truid);
        writer.name("track").value(track);
        writer.name("store").value(store);
        writer.name("app").value(app);
        writer.name("version").value(version);
        if (prevVersion > 0) {
            writer.name("previousVersion").value(prevVersion);
        }


        // add custom data, if any
        if (data != null && !data.isEmpty()) {
            writer.name("data");
            writer.beginObject();
            for (Map.Entry<String,String> entry : data.entrySet()) {
                writer.name(entry.getKey()).value(entry.getValue());
            }
            writer.endObject();
        }

        writer.name("device");
        writer.beginObject();
        writer.name("os").value("android");
        writer.name("ver").value(Build.VERSION.SDK_INT);
        // ANDROID_ID is sent as read, with no hashing, unlike mac and imei below.
        writer.name("uuid").value(
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        writer.name("brand").value(Build.BRAND);
        writer.name("model").value(Build.MODEL);

        // Mac address (requires ACCESS_WIFI_STATE permission if you want this)
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifiManager = (WifiManager)
                context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wi = wifiManager.getConnectionInfo();
                String mac = wi.getMacAddress();
                if (mac != null && !mac.isEmpty()) {
                    writer.name("mac").value(md5(mac));
                }
            }
        }

        // IMEI (requires READ_PHONE_STATE permission if you want this)
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String imei = telephonyManager.getDeviceId();
                if (imei != null && !imei.isEmpty()) {
                    writer.name("imei").value(md5(imei));
                }
            }
        }

        writer.endObject(); // Device

        // carrier info (requires READ_PHONE_STATE permission)
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                final int phoneType = telephonyManager.getPhoneType();

                if (phoneType == TelephonyManager.PHONE_TYPE_GSM || phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                    writer.name("carrier");
                    writer.beginObject();

                    // The numeric TelephonyManager phone type constant, either GSM or CDMA after
                    // the check above.
                    writer.name("type").value(phoneType);
                    writer.name("roaming").value(telephonyManager.isNetworkRoaming());

                    // SIM data
                    if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                        writer.name("sim");
                        writer.beginObject();
                        writer.name("country").value(telephonyManager.getSimCountryIso());
                        writer.name("operatorName").value(telephonyManager.getSimOperatorName());
                        writer.name("operatorCode").value(telephonyManager.getSimOperator());
                        writer.endObject();
                    }

                    // Network data
                    String networkOperator = telephonyManager.getNetworkOperator();
                    if (networkOperator != null && !networkOperator.isEmpty()) {
                        writer.name("network");
                        writer.beginObject();
                        writer.name("country").value(telephonyManager.getNetworkCountryIso());
                        writer.name("operatorName").value(telephonyManager.getNetworkOperatorName());
                        writer.name("operatorCode").value(networkOperator);
                        writer.endObject();
                    }

                    writer.endObject();
                }
            }
        }

        // Closes the root object. Closing the writer finishes the request body before the response
        // is read.
        writer.endObject();
        writer.flush();
        writer.close();

        // Reading the input stream completes the request and waits for the reply, which must be a
        // JSON object or beginObject throws.
        JsonReader reader = new JsonReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
        boolean done = false;
        // Used in the log below when the reply is not done and has no msg key.
        String msg = "request failed";
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();

                // Only done and msg are used; other keys are skipped, so extra fields in the reply
                // do not break parsing.
                if (name.equals("done")) {
                    done = reader.nextBoolean();
                }
                else if (name.equals("msg")) {
                    msg = reader.nextString().trim();
                }
                else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        finally {
            reader.close();
        }

        if (!done) {
            Log.e(Config.TAG, "track not completed: " + msg);
        }

        return done;
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or an
     * empty string if MD5 is unavailable.
     */
    private String md5(String in) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                .getInstance("MD5");
            digest.update(in.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // 0xFF & b turns a signed byte into 0..255, so -1 gives "ff". Values below 16 come
                // out as one digit, such as 10 giving "a", and the loop pads it to "0a", so the
                // result is always 32 characters.
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        }
        catch (NoSuchAlgorithmException ex) {
            Log.w(Config.TAG, "missing MD5 algorithm support");
        }

        return "";
    }
}
