/*
 * Keeps a static registry of handlers per event type and a bounded queue of up to 1000 pending
 * events, both shared across the process. Producers enqueue with publish, a consumer pulls with
 * subscribe and passes each event with a DwsClient to handler, which runs every handler registered
 * for that event's type. The static initializer registers ChangeTableEventHandler for
 * DWS_TABLE_CHANGE before any other use of the class. register, unregister and handler share the
 * class monitor, so a handler list cannot change while it is being iterated.
 */
package com.taldenex.dws.client.event;

import com.taldenex.dws.client.DwsClient;
import com.taldenex.dws.client.event.handlers.ChangeTableEventHandler;
import com.taldenex.dws.client.exception.DwsClientException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * a simplified implementation of the publish-subscribe mode:
 * handle(event)——handler(event); subscribe(event)
 *                                      / \
 *                                       |
 * publish(event)            ------>     |
 */
@Slf4j
public class Events {

    /**
     * Lists are created lazily by register, so a type with no entry simply has no handlers.
     */
    private static final Map<EventType, List<IEventHandler>> EVENT_HANDLER_MAP = new HashMap<>();

    private static final LinkedBlockingQueue<IEvent> events = new LinkedBlockingQueue<>(1000);

    static {
        // register handles
        register(EventType.DWS_TABLE_CHANGE, new ChangeTableEventHandler());
    }

    public static synchronized void register(EventType type, IEventHandler handler) {
        if (EVENT_HANDLER_MAP.containsKey(type)) {
            EVENT_HANDLER_MAP.get(type).add(handler);
        } else {
            EVENT_HANDLER_MAP.put(type, new ArrayList<>());
            // Re-enters once the empty list exists, so this call takes the add branch; the class
            // monitor is reentrant, so it does not deadlock.
            register(type, handler);
        }
    }

    public static synchronized void unregister(EventType type, IEventHandler handler) {
        if (!EVENT_HANDLER_MAP.containsKey(type)) {
            return;
        }
        List<IEventHandler> handlers = EVENT_HANDLER_MAP.get(type);
        handlers.remove(handler);
    }

    public static void publish(IEvent event) {
        // Retries, logging at debug on each try, until the queue has room, so publish returns only
        // after the event is queued.
        while (!events.offer(event)) {
            log.debug("try offer");
        }
    }

    /**
     * Returns null if nothing arrives within timeout milliseconds; the no-argument form returns
     * null at once on an empty queue.
     */
    public static IEvent subscribe(long timeout) throws Exception {
        return events.poll(timeout, TimeUnit.MILLISECONDS);
    }


    public static IEvent subscribe() {
        return events.poll();
    }

    public static synchronized void handler(IEvent event, DwsClient client) throws DwsClientException {
        List<IEventHandler> handlerList = EVENT_HANDLER_MAP.get(event.getType());
        if (handlerList == null) {
            return;
        }
        // Every handler runs even after an earlier one fails; only the last exception is rethrown,
        // converted by DwsClientException.fromException.
        Exception exception = null;
        for (IEventHandler handler : handlerList) {
            /**
             * Deal with exceptions after handling all processors
             */
            try {
                handler.handle(client, event);
            } catch (Exception e) {
                exception = e;
            }
        }
        if (exception != null) {
            throw DwsClientException.fromException(exception);
        }
    }
}
