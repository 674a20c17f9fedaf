/*
 * Event that carries the ActionContext of an action and reports itself as ACTION_SUCCESSFUL;
 * Lombok generates its all-args constructor and getter.
 */
package com.taldenex.dws.client.event;

import com.taldenex.dws.client.model.ActionContext;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Action Successful Event
 */
@AllArgsConstructor
@Getter
public class ActionSuccessfulEvent implements IEvent {

    private final ActionContext actionContext;

    @Override
    public EventType getType() {
        return EventType.ACTION_SUCCESSFUL;
    }

}
