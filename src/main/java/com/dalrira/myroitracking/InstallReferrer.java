/*
 * Splits an install referrer query string into its am_trk track id and am_store store, filling in
 * defaults at construction.
 */
package com.dalrira.myroitracking;

import android.net.Uri;

import java.util.UUID;

/**
 * Parses and holds the attributes of an install referrer string.
 */
public final class InstallReferrer
{
    private String referrer;
    private String store;
    private String amTrk;
    private Config config;

    public InstallReferrer(String referrer, Config config)
    {
        this.referrer = referrer;
        this.config = config;
        parseReferrer(referrer);
    }

    public static String generateUniqueInstallReferrer()
    {
        return "am_store=google&am_trk=" + UUID.randomUUID().toString();
    }

    private void parseReferrer(String referrer)
    {
        // A placeholder URL prefix lets Uri read the referrer as a query string. For example,
        // am_store=xyz&am_trk=42 gives store xyz and track id 42, while a referrer with neither
        // key gives an empty id and store google.
        Uri uri = Uri.parse("http://www.tracker.example/?" + referrer);
        amTrk = uri.getQueryParameter("am_trk");
        if (amTrk == null) amTrk = "";

        store = uri.getQueryParameter("am_store");
        if (store == null || store.isEmpty())
        {
            store = "google";
        }
    }

    public String getAppMonTrackId()
    {
        return amTrk;
    }

    public String getStore()
    {
        return store;
    }
}
