/*
 * Exposes a DWS table to Flink SQL as a scan source and as a lookup-join source, and takes the
 * filters and row limit the planner pushes into it. applyFilters and applyLimit fill the shared
 * state: SQL condition strings, their positional parameter values and the limit. That state must
 * be in place before the runtime providers are built, because they read it then.
 * getScanRuntimeProvider builds one SELECT from the schema, conditions and limit and hands it,
 * with the parameters, to DwsRowDataInputFormat. getLookupRuntimeProvider passes the same
 * conditions and parameters to LookupUtils for a key-based lookup function.
 */
package com.taldenex.dws.connectors.flink.source;

import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.util.JdbcUtil;
import com.taldenex.dws.connectors.flink.config.DwsConnectionOptions;
import com.taldenex.dws.connectors.flink.config.DwsReadOptions;
import com.taldenex.dws.connectors.flink.pushdown.DwsFilterInfo;
import com.taldenex.dws.connectors.flink.pushdown.DwsFilterPushDownVisitor;
import com.taldenex.dws.connectors.flink.utils.LookupUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.InputFormatProvider;
import org.apache.flink.table.connector.source.LookupTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.connector.source.abilities.SupportsFilterPushDown;
import org.apache.flink.table.connector.source.abilities.SupportsLimitPushDown;
import org.apache.flink.table.expressions.CallExpression;
import org.apache.flink.table.expressions.ResolvedExpression;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DwsDynamicTableSource implements ScanTableSource, LookupTableSource, SupportsLimitPushDown, SupportsFilterPushDown {

    private static final Logger LOG = LoggerFactory.getLogger(DwsDynamicTableSource.class);

    private TableSchema physicalSchema;

    private DwsConnectionOptions connectionOptions;

    private DwsReadOptions readOptions;

    /**
     * -1 means no limit. Only values above zero add a LIMIT clause, so applyLimit(0) also leaves
     * the query unbounded.
     */
    private long limit = -1;

    /**
     * These are kept in step with filterParameters: each condition's values are appended in the
     * same order the conditions are added, because DwsRowDataInputFormat and, after its keys,
     * DwsRowDataLookupFunction bind the parameters purely by position.
     */
    private List<String> filterConditions = new ArrayList<>();

    /**
     * Starts empty, so a source with no accepted filters binds no parameters. applyFilters grows
     * it by appending.
     */
    private Object[] filterParameters = new Object[0];

    public DwsDynamicTableSource() {
    }

    public DwsDynamicTableSource(DwsConnectionOptions connectionOptions, DwsReadOptions readOptions, TableSchema physicalSchema) {
        this.connectionOptions = connectionOptions;
        this.readOptions = readOptions;
        this.physicalSchema = physicalSchema;
    }


    @Override
    public LookupRuntimeProvider getLookupRuntimeProvider(LookupContext context) {

        // Each lookup key arrives as a path of field indices into the physical schema. Only
        // single-index paths pass the check; a nested key throws IllegalArgumentException. For
        // example, keys {{2},{0}} become the names of fields 2 and 0, in that order.
        String[] keyNames = new String[context.getKeys().length];
        for (int i = 0; i < keyNames.length; i++) {
            int[] innerKeyArr = context.getKeys()[i];
            Preconditions.checkArgument(innerKeyArr.length == 1, "dws only support non-nested look up keys");
            keyNames[i] = physicalSchema.getFieldNames()[innerKeyArr[0]];
        }

        final RowType rowType = (RowType) physicalSchema.toRowDataType().getLogicalType();

        return LookupUtils.createLookupProvider(connectionOptions, readOptions, physicalSchema.getFieldNames(),
            physicalSchema.getFieldDataTypes(), keyNames, rowType, filterConditions, filterParameters);
    }

    @Override
    public ChangelogMode getChangelogMode() {
        // The source declares insert-only output, so the planner treats every row it reads as an
        // insert.
        return ChangelogMode.insertOnly();
    }


    @Override
    public ScanRuntimeProvider getScanRuntimeProvider(ScanContext scanContext) {
        // The statement selects every physical column from the table's full name under the
        // accepted conditions. Their placeholders are bound later by the input format from
        // filterParameters.
        String query = JdbcUtil.getSelectFromStatementWithFilterCondition(
            TableName.valueOf(connectionOptions.getTableName()).getFullName(), Arrays.asList(physicalSchema.getFieldNames()),
            this.filterConditions);

        // With limit 100 the query becomes the base statement followed by " LIMIT 100". The
        // default -1 and zero add nothing.
        if (limit > 0) {
            query = String.format("%s %s", query, "LIMIT " + limit);
        }

        return InputFormatProvider.of(new DwsRowDataInputFormat(connectionOptions,
            readOptions.getFetchSize(),
            query,
            scanContext.createTypeInformation(physicalSchema.toRowDataType()),
            (RowType) physicalSchema.toRowDataType().getLogicalType(), readOptions.isAutoCommit(), filterParameters));
    }

    @Override
    public DynamicTableSource copy() {
        // The filter list and parameter array are copied rather than shared, so applyFilters on
        // the copy appends only to its own state. Options and schema are shared by reference.
        DwsDynamicTableSource source = new DwsDynamicTableSource(this.connectionOptions, this.readOptions, this.physicalSchema);
        source.filterConditions = new ArrayList<>(this.filterConditions);
        source.filterParameters = Arrays.copyOf(this.filterParameters, filterParameters.length);
        return source;
    }

    @Override
    public String asSummaryString() {
        return "dws-" + connectionOptions.getTableName();
    }


    @Override
    public void applyLimit(long limit) {
        this.limit = limit;
    }


    public Result applyFilters(List<ResolvedExpression> filters) {
        // With push-down off, every filter is returned as remaining and Flink applies them after
        // reading.
        if (!readOptions.isEnablePushDown()) {
            return Result.of(Collections.emptyList(), filters);
        }

        List<ResolvedExpression> acceptedFilters = new ArrayList<>();
        List<ResolvedExpression> remainingFilters = new ArrayList<>();

        for (ResolvedExpression filter : filters) {
            // Each filter the visitor can translate is accepted, and its condition and values are
            // appended together to keep the positional pairing. Filters it cannot translate stay
            // with Flink.
            Optional<DwsFilterInfo> dwsFilterInfoOptional = parseFilterToDwsFilterInfo(filter);

            if (dwsFilterInfoOptional.isPresent()) {
                acceptedFilters.add(filter);
                DwsFilterInfo dwsFilterInfo = dwsFilterInfoOptional.get();
                // addAll builds a new array holding the old values followed by this filter's
                // values; for example, [5] plus ["x"] gives [5, "x"].
                this.filterParameters = ArrayUtils.addAll(this.filterParameters, dwsFilterInfo.getFilterParameters());
                this.filterConditions.add(dwsFilterInfo.getFilterCondition());
            } else {
                remainingFilters.add(filter);
            }
        }

        return Result.of(acceptedFilters, remainingFilters);
    }


    private Optional<DwsFilterInfo> parseFilterToDwsFilterInfo(ResolvedExpression filter) {
        // Only function calls, such as comparisons, are offered to the visitor. Any other
        // expression type is kept as a remaining filter.
        if (filter instanceof CallExpression) {
            CallExpression callExp = (CallExpression) filter;
            return callExp.accept(new DwsFilterPushDownVisitor());
        }

        return Optional.empty();

    }

    public TableSchema getPhysicalSchema() {
        return physicalSchema;
    }

    public void setPhysicalSchema(TableSchema physicalSchema) {
        this.physicalSchema = physicalSchema;
    }

    public DwsConnectionOptions getConnectionOptions() {
        return connectionOptions;
    }

    public DwsReadOptions getReadOptions() {
        return readOptions;
    }

    public long getLimit() {
        return limit;
    }

    public List<String> getFilterConditions() {
        return filterConditions;
    }

    /**
     * Replacing the list leaves filterParameters unchanged, so both setters are needed to keep
     * placeholders and values aligned.
     */
    public void setFilterConditions(List<String> filterConditions) {
        this.filterConditions = filterConditions;
    }

    public Object[] getFilterParameters() {
        return filterParameters;
    }

    public void setFilterParameters(Object[] filterParameters) {
        this.filterParameters = filterParameters;
    }
}
