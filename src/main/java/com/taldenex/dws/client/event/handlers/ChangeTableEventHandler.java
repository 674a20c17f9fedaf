/*
 * Reacts to a table change by comparing the distribution info in the event with the one in the
 * client's current table schema. If they are equal, it returns without side effects. Otherwise it
 * drops the client's stored schema, looks the schema up again and passes the fresh schema to the
 * collector's resize.
 */
package com.taldenex.dws.client.event.handlers;

import com.taldenex.dws.client.DwsClient;
import com.taldenex.dws.client.event.IEventHandler;
import com.taldenex.dws.client.event.TableChangeEvent;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.model.TableDistributionInfo;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.TableSchema;

/**
 * Change DWS table
 * <br/>
 *
 */
public class ChangeTableEventHandler implements IEventHandler<TableChangeEvent> {

    @Override
    public void handle(DwsClient client, TableChangeEvent event) throws DwsClientException {
        TableDistributionInfo distributionInfo = event.getDistributionInfo();
        TableName tableName = distributionInfo.getTableName();
        // Lookup errors propagate to Events.handler, which still runs the other registered
        // handlers before rethrowing.
        TableSchema tableSchema = client.getTableSchema(tableName);
        // check if changed
        if (tableSchema.getTableDistributionInfo().equals(distributionInfo)) {
            return;
        }
        // remove TableSchema Cache
        client.removeTableSchema(tableName);
        // re-get table schema
        tableSchema = client.getTableSchema(tableName);
        // resize to recreate all sql statements
        client.getCollector().resize(tableSchema);
    }
}
