/*
 * Finishes a copy-staged write by passing the batch, connection, config, the target's
 * schema-qualified name and the staging table's name to an UpsertFromExecutor. The steps before
 * storeTarget come from CopyMergeExecutor.
 */
package com.taldenex.dws.client.executor;

import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableSchema;

import java.sql.Connection;
import java.util.List;

/**
 * copy->upsert: rows staged by copy reach the target through an upsert from the staging table.
 *
 */
public class CopyUpsertExecutor extends CopyMergeExecutor {
    private final UpsertFromExecutor upsertFromExecutor = new UpsertFromExecutor();

    @Override
    protected void storeTarget(List<Record> records, Connection connection, DwsConfig config, TableSchema schema, String copyTable) throws DwsClientException {
        // getFullName quotes both the schema and the table, so the name can go straight into SQL.
        upsertFromExecutor.execute(records, connection, config, schema.getTableName().getFullName(), copyTable);
    }
}
