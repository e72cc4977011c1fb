/*
 * Loads the xml resource named myroitracking from the app package and walks it with a pull parser.
 * Inside each appmon element it takes the trimmed text of key and server, and it collects
 * install-tracker names from chain elements. Parsing happens once in the constructor, and the
 * getters then only read the stored fields. A missing resource or a parse error is logged and
 * keeps whatever was read so far, so the defaults are an empty key, no server override and no
 * allowed chained receivers.
 */
package com.dalrira.myroitracking;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Configuration read from res/xml/myroitracking.xml: the AppMon key and the
 * receivers that are allowed to get a chained install referrer.
 */
public final class Config
{
    public static final String TAG = "myroitracking";

    /**
     * Stays empty until an appmon key element is parsed, and getAppMonKey returns it as is.
     */
    private String appMonKey = "";

    /**
     * Empty means no override, and getServer then falls back to its argument.
     */
    private String server = "";

    /**
     * Fully qualified receiver class names that may get a forwarded referrer; a name is added only
     * if it is not already in the list.
     */
    private ArrayList<String> chainedInstallTrackers = new ArrayList<>();

    /**
     * Parses res/xml/myroitracking.xml for the key and the chained install trackers.
     */
    public Config(Context context)
    {
        int id = context.getResources().getIdentifier(TAG, "xml", context.getPackageName());
        // getIdentifier returns 0 when the package has no xml resource with this name.
        if (id == 0)
        {
            Log.e(TAG, "missing res/xml/myroitracking.xml");
            return;
        }
        XmlResourceParser parser = context.getResources().getXml(id);
        try
        {
            while (true)
            {
                int eventType = parser.next();
                if (eventType == XmlResourceParser.END_DOCUMENT)
                {
                    break;
                }
                if (eventType == XmlResourceParser.START_TAG)
                {
                    String tag = parser.getName();
                    if (tag.equals("appmon"))
                    {
                        processAppMonTag(parser);
                    }
                }
            }
        }
        catch (XmlPullParserException e)
        {
            Log.e(TAG, "Configure error " + e.getMessage());
        }
        catch (IOException e)
        {
            Log.e(TAG, "Configure read error " + e.getMessage());
        }
    }

    /**
     * Called with the parser on an appmon start tag, and it consumes events up to the matching end
     * tag. Unknown child elements are passed over, but their children are still seen, so a key
     * nested inside another element within appmon is read too.
     */
    private void processAppMonTag(XmlResourceParser parser) throws IOException, XmlPullParserException
    {
        while (true)
        {
            int eventType = parser.next();
            // getName is null for text events, but the END_TAG test comes first, so name.equals
            // only runs on tag events.
            String name = parser.getName();
            if (eventType == XmlResourceParser.END_TAG && name.equals("appmon"))
            {
                break;
            }
            if (eventType == XmlResourceParser.START_TAG)
            {
                if (name.equals("key"))
                {
                    appMonKey = flattenText(parser).trim();
                }
                else if (name.equals("server"))
                {
                    server = flattenText(parser).trim();
                }
                else if (name.equals("chain"))
                {
                    processAppMonChain(parser);
                }
            }
        }
    }

    /**
     * Same loop shape as processAppMonTag, scoped to one chain element; blank install-tracker
     * entries are ignored.
     */
    private void processAppMonChain(XmlResourceParser parser) throws IOException, XmlPullParserException
    {
        while (true)
        {
            int eventType = parser.next();
            String name = parser.getName();
            if (eventType == XmlResourceParser.END_TAG && name.equals("chain"))
            {
                break;
            }
            if (eventType == XmlResourceParser.START_TAG)
            {
                if (name.equals("install-tracker"))
                {
                    String tracker = flattenText(parser).trim();
                    if (tracker.isEmpty())
                    {
                        continue;
                    }
                    Log.i(TAG, "defined chained install tracker " + tracker);
                    if (!chainedInstallTrackers.contains(tracker))
                    {
                        chainedInstallTrackers.add(tracker);
                    }
                }
            }
        }
    }

    /**
     * Returns the concatenated text of the current element and all nested elements, consuming
     * events through its matching end tag; for <key>ab<b>c</b>d</key> it yields abcd. A nested
     * start tag recurses, so the inner end tag is consumed there and only the outer one ends this
     * loop.
     */
    private String flattenText(XmlResourceParser parser) throws IOException, XmlPullParserException
    {
        String s = "";
        while (true)
        {
            int eventType = parser.next();
            if (eventType == XmlResourceParser.START_TAG)
            {
                s += flattenText(parser);
            }
            else if (eventType == XmlResourceParser.TEXT)
            {
                s += parser.getText();
            }
            else if (eventType == XmlResourceParser.END_TAG)
            {
                break;
            }
        }
        return s;
    }

    public String getAppMonKey()
    {
        return appMonKey;
    }

    /**
     * The AppMon server set by &lt;server&gt;, or defaultServer when none is set.
     */
    public String getServer(String defaultServer)
    {
        return server.isEmpty() ? defaultServer : server;
    }

    public boolean allowChainedInstallTracking(String className)
    {
        return chainedInstallTrackers.contains(className);
    }
}
