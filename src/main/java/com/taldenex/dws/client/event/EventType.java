package com.taldenex.dws.client.event;

/**
 * EventType
 *
 */
public enum EventType {
    /**
     * DWS table change event
     */
    DWS_TABLE_CHANGE,
    /**
     * Action Successful Event
     */
    ACTION_SUCCESSFUL
}
