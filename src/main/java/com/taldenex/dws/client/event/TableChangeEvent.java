/*
 * Event that carries a table's distribution info and reports itself as DWS_TABLE_CHANGE, so the
 * handler registered in Events can compare it with the client's schema.
 */
package com.taldenex.dws.client.event;

import com.taldenex.dws.client.model.TableDistributionInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Table Change Event
 *
 */
@AllArgsConstructor
@Getter
public class TableChangeEvent implements IEvent {

    private final TableDistributionInfo distributionInfo;

    @Override
    public EventType getType() {
        return EventType.DWS_TABLE_CHANGE;
    }
}
