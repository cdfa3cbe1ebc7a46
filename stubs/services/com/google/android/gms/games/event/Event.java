// Stand-in for Google Play games services' Event.
// An event id, name and count, made by tests.
package com.google.android.gms.games.event;

public class Event {
    private final String eventId;
    private final String name;
    long value;

    public Event(String eventId, String name, long value) {
        this.eventId = eventId;
        this.name = name;
        this.value = value;
    }

    public String getEventId() { return eventId; }
    public String getName() { return name; }
    public long getValue() { return value; }
}
