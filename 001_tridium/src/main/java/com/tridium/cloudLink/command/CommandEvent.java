package com.tridium.cloudLink.command;

/**
 * An event code tied to a correlation id.
 */
public class CommandEvent {

    /**
     * Both fields are final and have no setters, so an event never changes after it is built.
     */
    public CommandEvent(String correlationId, int code) {
        this.correlationId = correlationId;
        eventCode = code;
    }

    public String getCorrelationId() {return correlationId;}
    public int getEventCode() {return eventCode;}

    private final String correlationId;
    private final int eventCode;
}
