/*
 * Checks the translation rules under the Flink source without running a job. Call expressions
 * built by hand from field references and literals go through DwsFilterPushDownVisitor, which
 * either yields a parenthesised SQL condition with ? placeholders and a parameter array in
 * placeholder order, or an empty Optional when any part cannot be written or bound. A live JDBC
 * row goes through ConverUtils.resultSetToRowData, which reads each column by the Flink row type
 * it is given.
 */
package com.taldenex.dws.connectors.flink;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taldenex.dws.client.StubServer;
import com.taldenex.dws.connectors.flink.pushdown.DwsFilterInfo;
import com.taldenex.dws.connectors.flink.pushdown.DwsFilterPushDownVisitor;
import com.taldenex.dws.connectors.flink.utils.ConverUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.expressions.CallExpression;
import org.apache.flink.table.expressions.FieldReferenceExpression;
import org.apache.flink.table.expressions.ResolvedExpression;
import org.apache.flink.table.expressions.ValueLiteralExpression;
import org.apache.flink.table.functions.BuiltInFunctionDefinition;
import org.apache.flink.table.functions.BuiltInFunctionDefinitions;
import org.apache.flink.table.types.logical.RowType;
import org.junit.jupiter.api.Test;

/**
 * The rules the source rests on: which filters become SQL and with what parameters, and how JDBC
 * values become Flink's internal ones.
 */
class DwsFlinkSourceRulesTest {
    /**
     * Field reference at input 0, field 0; the visitor writes it by name only.
     */
    private static final FieldReferenceExpression QTY = new FieldReferenceExpression("qty", DataTypes.BIGINT(), 0, 0);

    /**
     * The double quote in the name shows the identifier quoting: the visitor writes it as
     * "co""de".
     */
    private static final FieldReferenceExpression CODE = new FieldReferenceExpression("co\"de", DataTypes.STRING(), 0, 1);

    /**
     * Boolean output type matches what a filter predicate returns.
     */
    private static CallExpression call(BuiltInFunctionDefinition function, ResolvedExpression... operands) {
        return CallExpression.permanent(function, Arrays.asList(operands), DataTypes.BOOLEAN());
    }

    /**
     * get() throws when the visitor rejects the filter, so a rejection fails the calling test.
     */
    private static DwsFilterInfo accepted(CallExpression filter) {
        return filter.accept(new DwsFilterPushDownVisitor()).get();
    }

    @Test
    void visitorWritesConditionsWithParametersInOrder() {
        // OR with three operands is written as one group joined by OR, not as nested pairs.
        DwsFilterInfo info = accepted(call(BuiltInFunctionDefinitions.OR,
            call(BuiltInFunctionDefinitions.AND, call(BuiltInFunctionDefinitions.GREATER_THAN_OR_EQUAL, QTY,
                new ValueLiteralExpression(5L)), call(BuiltInFunctionDefinitions.NOT_EQUALS, CODE, new ValueLiteralExpression("x"))),
            call(BuiltInFunctionDefinitions.IS_NULL, CODE), call(BuiltInFunctionDefinitions.IS_NOT_NULL, QTY)));
        // Every comparison and null test gets its own parentheses; the parameters 5L then "x"
        // follow the placeholders left to right, and IS NULL and IS NOT NULL bind nothing.
        assertEquals("(((\"qty\" >= ?) AND (\"co\"\"de\" <> ?)) OR (\"co\"\"de\" IS NULL) OR (\"qty\" IS NOT NULL))",
            info.getFilterCondition());
        assertArrayEquals(new Object[]{5L, "x"}, info.getFilterParameters());

        String[] operators = {"=", "<", "<=", ">"};
        BuiltInFunctionDefinition[] functions = {BuiltInFunctionDefinitions.EQUALS, BuiltInFunctionDefinitions.LESS_THAN,
            BuiltInFunctionDefinitions.LESS_THAN_OR_EQUAL, BuiltInFunctionDefinitions.GREATER_THAN};
        // LocalDate becomes java.sql.Date, LocalDateTime with 6,000,000 ns becomes a Timestamp
        // ending .006, LocalTime with 4 ms becomes a Time 4 ms past 01:02:03, and BigDecimal is
        // bound as is with its scale.
        Object[] literals = {LocalDate.of(2024, 1, 2), LocalDateTime.of(2024, 1, 2, 3, 4, 5, 6_000_000),
            LocalTime.of(1, 2, 3, 4_000_000), new BigDecimal("1.50")};
        Object[] parameters = {Date.valueOf("2024-01-02"), Timestamp.valueOf("2024-01-02 03:04:05.006"),
            new Time(Time.valueOf("01:02:03").getTime() + 4), new BigDecimal("1.50")};
        // The literals' types differ from the BIGINT field on purpose; the bound value follows the
        // literal's own type.
        for (int i = 0; i < functions.length; i++) {
            DwsFilterInfo comparison = accepted(call(functions[i], QTY, new ValueLiteralExpression(literals[i])));
            assertEquals("(\"qty\" " + operators[i] + " ?)", comparison.getFilterCondition());
            assertArrayEquals(new Object[]{parameters[i]}, comparison.getFilterParameters());
        }
    }

    @Test
    void visitorLeavesToFlinkWhatItCannotWriteOrBind() {
        CallExpression like = call(BuiltInFunctionDefinitions.LIKE, CODE, new ValueLiteralExpression("a%"));
        // The OR case shows that one unwritable operand drops the whole disjunction, since pushing
        // only the other half would narrow the rows; a null literal and a byte array literal are
        // rejected as unbindable.
        CallExpression[] rejected = {like,
            call(BuiltInFunctionDefinitions.OR, call(BuiltInFunctionDefinitions.EQUALS, QTY, new ValueLiteralExpression(1L)), like),
            call(BuiltInFunctionDefinitions.EQUALS, QTY, new ValueLiteralExpression(null, DataTypes.BIGINT())),
            call(BuiltInFunctionDefinitions.EQUALS, CODE, new ValueLiteralExpression(new byte[]{1}))};
        for (CallExpression filter : rejected) {
            // filter.toString() is the failure message, naming the case that was pushed.
            assertFalse(filter.accept(new DwsFilterPushDownVisitor()).isPresent(), filter.toString());
        }
    }

    @Test
    void converterKeepsNullsAndFlinkInternalForms() throws Exception {
        // The Flink types decide the reads: smallint columns land in SMALLINT and TINYINT fields,
        // and TIME(3) is read as an int.
        RowType rowType = (RowType) DataTypes.ROW(DataTypes.INT(), DataTypes.STRING(), DataTypes.TIME(3),
            DataTypes.SMALLINT(), DataTypes.TINYINT(), DataTypes.DOUBLE(), DataTypes.FLOAT(), DataTypes.BYTES()).getLogicalType();
        try (Connection conn = StubServer.connect(); Statement statement = conn.createStatement();
             ResultSet rs = statement.executeQuery("select null::int, null::text, time '01:02:03.456', 7::smallint,"
                 + " 8::smallint, 2.5::float8, 1.25::float4, '\\x0102'::bytea")) {
            rs.next();
            RowData row = ConverUtils.resultSetToRowData(rs, rowType);
            assertEquals(Arrays.asList(true, true), Arrays.asList(row.isNullAt(0), row.isNullAt(1)));
            // 01:02:03.456 is (3600 + 120 + 3) * 1000 + 456 = 3,723,456 milliseconds of the day.
            assertEquals(3_723_456, row.getInt(2));
            assertEquals(7, row.getShort(3));
            assertEquals(8, row.getByte(4));
            assertEquals(2.5, row.getDouble(5));
            assertEquals(1.25f, row.getFloat(6));
            assertArrayEquals(new byte[]{1, 2}, row.getBinary(7));
            // An ARRAY field in the row type makes the conversion throw
            // UnsupportedOperationException.
            assertThrows(UnsupportedOperationException.class, () -> ConverUtils.resultSetToRowData(rs, (RowType) DataTypes.ROW(
                DataTypes.INT(), DataTypes.STRING(), DataTypes.TIME(3), DataTypes.ARRAY(DataTypes.INT())).getLogicalType()));
        }
    }
}
