/*
 * Handles an install-referrer broadcast: it stores the referrer, or a locally generated one when
 * the intent carries none, through StateManager. It applies test overrides carried in an
 * AppMonTester bundle. It then re-broadcasts the same intent explicitly to each other enabled
 * receiver that matches it and is listed in the Config chain. Re-sent intents carry
 * forwardedByAppMon, so a receiver of this class that gets one returns before caching, which keeps
 * chained copies from being recorded again.
 */
package com.dalrira.myroitracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public final class AppMonReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null || referrer.isEmpty())
        {
            Log.w(Config.TAG, "Intent received without referrer data, generate local version");
            // The generated referrer has the form am_store=google&am_trk=<random UUID>, so later
            // parsing still yields a store and a track id.
            referrer = InstallReferrer.generateUniqueInstallReferrer();
        }

        // If this is forwarded, do not grab it as referrer
        if (intent.getBooleanExtra("forwardedByAppMon", false))
        {
            Log.w(Config.TAG, "Intent originally forwarded by appmon, ignore");
            return;
        }

        Log.i(Config.TAG, "Got INSTALL_REFERRER " + referrer);

        StateManager state = new StateManager(context.getApplicationContext());
        // Only the first referrer is kept, because cacheInstallReferrer ignores new values once a
        // non-empty one is stored.
        state.cacheInstallReferrer(referrer);

        // AppMonTester can configure test through the same intent
        Bundle info = intent.getBundleExtra("AppMonTester");
        if (info != null)
        {
            Log.w(Config.TAG, "Testing from AppMonTester");
            state.setTestMode(true);
            // The override takes effect only in StateManager instances created after this, since
            // each instance reads test settings once in its constructor.
            state.setOverrideReferrerString(referrer);
            if (info.containsKey("version"))
            {
                Log.w(Config.TAG, "Override version");
                state.setOverrideVersion(info.getInt("version"));
            }
        }

        // The fully qualified class name, compared with each resolved receiver's name so this
        // receiver does not send to itself.
        String myName = this.getClass().getName();

        // The action should be INSTALL_REFERRER_ACTION, chain forward the install referrer
        Config config = new Config(context);
        // Clearing the component makes the intent implicit again, so the query matches every
        // receiver registered for its action and not just this class.
        intent.setComponent(null);

        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers == null || receivers.isEmpty())
        {
            // This is not expected
            Log.w(Config.TAG, "no receiver found, this is not likely");
        }
        else
        {
            // We add a forwarded mark to indicate this action is forwarded by AppMon
            intent.putExtra("forwardedByAppMon", true);
            for (ResolveInfo receiverInfo : receivers)
            {
                if (receiverInfo.activityInfo.name.equals(myName))
                {
                    continue;
                }
                if (!receiverInfo.activityInfo.enabled)
                {
                    Log.i(Config.TAG, "skip not enabled receiver " + receiverInfo.activityInfo.name);
                    continue;
                }
                if (config.allowChainedInstallTracking(receiverInfo.activityInfo.name))
                {
                    Log.i(Config.TAG, "chain install referrer to " + receiverInfo.activityInfo.name);
                    // The same intent object is reused, and each pass overwrites its explicit
                    // target before sending.
                    intent.setClassName(receiverInfo.activityInfo.packageName,
                            receiverInfo.activityInfo.name);
                    context.sendBroadcast(intent);
                }
                else
                {
                    Log.i(Config.TAG, "skip not listed in myroitracking.xml receiver " + receiverInfo.activityInfo.name);
                }
            }
        }
    }
}
