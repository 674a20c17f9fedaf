/*
 * Reuses MergeExecutor's column selection and execution but swaps in the upsert-from statement
 * that JdbcUtil builds, still keyed on the primary keys and the configured conflict strategy.
 */
package com.taldenex.dws.client.executor;

import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.util.JdbcUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 存在主键时upsert语句执行.
 *
 */
public class UpsertFromExecutor extends MergeExecutor {
    private static final Logger log = LoggerFactory.getLogger(UpsertFromExecutor.class);

    @Override
    protected String getExecuteSql(DwsConfig config, String table, String fromTable, List<String> keys, List<String> insertColumns, List<String> updateColumns) {
        return JdbcUtil.getUpsertFromSql(table, fromTable, keys, updateColumns, insertColumns, config.getConflictStrategy());
    }
}
