/*
 * Callback that Events.handler invokes with the client and an event of the type it was registered
 * for.
 */
package com.taldenex.dws.client.event;

import com.taldenex.dws.client.DwsClient;
import com.taldenex.dws.client.exception.DwsClientException;

/**
 * IEventHandler
 *
 */
public interface IEventHandler<T extends IEvent> {

    void handle(DwsClient client, T event) throws DwsClientException;
}
