// Stand-in for Google Play games services' EventBuffer.
// The loaded events.
package com.google.android.gms.games.event;

import java.util.Iterator;
import java.util.List;

public class EventBuffer implements Iterable<Event> {
    private final List<Event> items;

    EventBuffer(List<Event> items) { this.items = items; }

    @Override
    public Iterator<Event> iterator() { return items.iterator(); }
    public void close() { }
}
