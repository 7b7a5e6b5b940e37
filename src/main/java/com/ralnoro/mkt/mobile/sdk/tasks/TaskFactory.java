/*
 * Static factory methods that create event and geofence tasks. Each one passes its arguments
 * straight to a task constructor, so callers have one place to create tasks.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.content.Context;
import android.location.Location;

import com.ralnoro.mkt.mobile.sdk.SASCollectorEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Produce event task.
 *
 *
 */
public class TaskFactory {

    public static PostEventsTask newPostEventsTask(
            PostEventsTask.ResultHandler resultHandler,
            List<MobileEvent> events) {
        return new PostEventsTask(resultHandler, events);
    }

    public static QueueEventTask newQueueEventsTask(
            String eventType, Map<String, String> eventParams) {
        // The single event goes in a fixed-size one-element list and is tagged
        // SessionIndicator.NONE.
        return new QueueEventTask(Arrays.asList(new SASCollectorEvent(eventType, eventParams)),
                MobileEvent.SessionIndicator.NONE);
    }

    public static LoadGeofencesTask newLoadGeofencesTask(Context appContext, Location location) {
        return new LoadGeofencesTask(appContext, location);
    }
}
