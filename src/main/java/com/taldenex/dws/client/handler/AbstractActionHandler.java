/*
 * Base for handlers that each carry out one kind of client action.
 */
package com.taldenex.dws.client.handler;

import com.taldenex.dws.client.exception.DwsClientException;

/**
 * Abstract action handler
 *
 */
public abstract class AbstractActionHandler<T> {

    public abstract void handle(T value) throws DwsClientException;
}
