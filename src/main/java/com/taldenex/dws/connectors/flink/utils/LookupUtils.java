package com.taldenex.dws.connectors.flink.utils;

import com.taldenex.dws.connectors.flink.config.DwsConnectionOptions;
import com.taldenex.dws.connectors.flink.config.DwsReadOptions;
import com.taldenex.dws.connectors.flink.source.DwsRowDataLookupFunction;

import java.util.List;

import org.apache.flink.table.connector.source.LookupTableSource;
import org.apache.flink.table.connector.source.TableFunctionProvider;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;

/**
 * Builds the runtime side of a lookup join.
 */
public final class LookupUtils {

    private LookupUtils() {
    }

    /**
     * A synchronous lookup that selects the table's fields by the given key columns and the
     * conditions the source accepted, whose values bind after the keys.
     */
    public static LookupTableSource.LookupRuntimeProvider createLookupProvider(DwsConnectionOptions connectionOptions,
        DwsReadOptions readOptions, String[] fieldNames, DataType[] fieldTypes, String[] keyNames, RowType rowType,
        List<String> filterConditions, Object[] filterParameters) {
        return TableFunctionProvider.of(new DwsRowDataLookupFunction(connectionOptions, readOptions, fieldNames,
            fieldTypes, keyNames, rowType, filterConditions, filterParameters));
    }
}
