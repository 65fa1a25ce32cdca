/*
 * Carries a single connection state as an event, and LocalMediaExplorerFragment's subscriber acts
 * only on Connected.
 */
package com.pribenia.cast.events;

public class EventChromeCastConnection {

    public enum EventType {
        ToConnect,
        Connected,
        DialogCanceled
    }

    public EventType getEventType() {
        return eventType;
    }

    private EventType eventType;
    public EventChromeCastConnection(EventType eventType){
        this.eventType = eventType;
    }
}
