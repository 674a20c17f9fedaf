/*
 * Common type for queued events; getType selects which registered handlers Events.handler runs.
 */
package com.taldenex.dws.client.event;

/**
 * event interface
 *
 */
public interface IEvent {

    EventType getType();
}
