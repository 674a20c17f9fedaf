package com.taldenex.dws.client.action;

import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.model.Record;

import java.util.List;

/**
 * Writes a batch of records of one table in one transaction.
 */
public class PutAction extends AbstractAction<Void> {
    private final List<Record> records;

    public PutAction(List<Record> records, DwsConfig config) {
        super(config);
        this.records = records;
    }

    public List<Record> getRecords() {
        return records;
    }
}
