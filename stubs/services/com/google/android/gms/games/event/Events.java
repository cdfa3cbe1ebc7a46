// Stand-in for Google Play games services' Events API.
// Counts up and loads the events in Games.events; increments are recorded in Games.sent.
package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;

/**
 * load always reports status 0 and ignores forceReload, unlike the real API, whose status can
 * report a failure.
 */
public class Events {
    public static class LoadEventsResult {
        private final EventBuffer events;

        LoadEventsResult(EventBuffer events) { this.events = events; }

        public Status getStatus() { return new Status(0); }
        public EventBuffer getEvents() { return events; }
    }

    public void increment(GoogleApiClient client, String eventId, int amount) {
        Games.sent.add("increment " + eventId + " " + amount);
        for (Event e : Games.events) {
            if (e.getEventId().equals(eventId)) e.value += amount;
        }
    }

    public PendingResult<LoadEventsResult> load(GoogleApiClient client, boolean forceReload) {
        return new PendingResult<>(new LoadEventsResult(new EventBuffer(new ArrayList<>(Games.events))));
    }
}
