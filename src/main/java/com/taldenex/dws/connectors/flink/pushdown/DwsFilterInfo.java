package com.taldenex.dws.connectors.flink.pushdown;

/**
 * A filter as SQL: a condition with "?" placeholders and the values bound to them, in order.
 */
public class DwsFilterInfo {

    private final String filterCondition;

    private final Object[] filterParameters;

    public DwsFilterInfo(String filterCondition, Object[] filterParameters) {
        this.filterCondition = filterCondition;
        this.filterParameters = filterParameters;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public Object[] getFilterParameters() {
        return filterParameters;
    }
}
