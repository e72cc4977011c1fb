/*
 * Holds a track type and its data map, which StateManager queues when a track is requested before
 * any install referrer is cached.
 */
package com.dalrira.myroitracking;

import java.util.Map;

public final class PendingTrackItem
{
    enum TrackType
    {
        ENGAGEMENT,
        SESSION
    }

    private final TrackType trackType;
    private final Map<String, String> data;

    public PendingTrackItem(TrackType trackType, Map<String, String> data)
    {
        this.trackType = trackType;
        this.data = data;
    }
    public TrackType getTrackType()
    {
        return trackType;
    }
    public Map<String, String> getData()
    {
        return data;
    }
}
