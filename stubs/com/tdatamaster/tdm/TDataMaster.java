/*
 * Stand-in for the TDataMaster analytics SDK (not served by any registry): only the members the
 * SDK calls. It keeps every event it is given, in order, instead of uploading it.
 */
package com.tdatamaster.tdm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TDataMaster {
    private static final TDataMaster INSTANCE = new TDataMaster();

    /** One reported event: the app id, the event id and its payload. */
    public static final class Event {
        public final int appId;
        public final String eventId;
        public final Map<String, String> payload;

        Event(int appId, String eventId, Map<String, String> payload) {
            this.appId = appId;
            this.eventId = eventId;
            this.payload = payload == null ? null : new HashMap<>(payload);
        }
    }

    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    private Context context;
    private int logLevel = 2;
    private boolean deviceInfo;

    public static TDataMaster getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        this.context = context;
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void enableDeviceInfo(boolean enable) {
        deviceInfo = enable;
    }

    public void reportEvent(int appId, String eventId, Map<String, String> payload) {
        if (context == null) throw new IllegalStateException("TDataMaster not initialized");
        events.add(new Event(appId, eventId, payload));
    }

    public List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
