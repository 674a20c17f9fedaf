package com.taldenex.dws.connectors.flink.pushdown;

import com.taldenex.dws.client.util.IdentifierUtil;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.flink.table.expressions.CallExpression;
import org.apache.flink.table.expressions.Expression;
import org.apache.flink.table.expressions.ExpressionDefaultVisitor;
import org.apache.flink.table.expressions.FieldReferenceExpression;
import org.apache.flink.table.expressions.ResolvedExpression;
import org.apache.flink.table.expressions.ValueLiteralExpression;
import org.apache.flink.table.functions.BuiltInFunctionDefinitions;
import org.apache.flink.table.functions.FunctionDefinition;

/**
 * Turns a Flink filter into a SQL condition with its values as parameters. Accepted: the
 * comparisons =, &lt;&gt;, &lt;, &lt;=, &gt;, &gt;=, IS [NOT] NULL, and AND/OR, over columns and
 * non-null literals of the types DwsRowDataInputFormat can bind. Anything else, anywhere in the
 * expression, yields empty and the whole filter stays with Flink.
 */
public class DwsFilterPushDownVisitor extends ExpressionDefaultVisitor<Optional<DwsFilterInfo>> {

    private static final Map<FunctionDefinition, String> OPERATORS = new HashMap<>();

    static {
        OPERATORS.put(BuiltInFunctionDefinitions.EQUALS, "=");
        OPERATORS.put(BuiltInFunctionDefinitions.NOT_EQUALS, "<>");
        OPERATORS.put(BuiltInFunctionDefinitions.LESS_THAN, "<");
        OPERATORS.put(BuiltInFunctionDefinitions.LESS_THAN_OR_EQUAL, "<=");
        OPERATORS.put(BuiltInFunctionDefinitions.GREATER_THAN, ">");
        OPERATORS.put(BuiltInFunctionDefinitions.GREATER_THAN_OR_EQUAL, ">=");
        OPERATORS.put(BuiltInFunctionDefinitions.IS_NULL, "IS NULL");
        OPERATORS.put(BuiltInFunctionDefinitions.IS_NOT_NULL, "IS NOT NULL");
        OPERATORS.put(BuiltInFunctionDefinitions.AND, "AND");
        OPERATORS.put(BuiltInFunctionDefinitions.OR, "OR");
    }

    /**
     * Operands are joined by the operator and the whole is parenthesized; IS [NOT] NULL follows
     * its single operand. Parameters keep the operands' order.
     */
    @Override
    public Optional<DwsFilterInfo> visit(CallExpression call) {
        String operator = OPERATORS.get(call.getFunctionDefinition());
        if (operator == null) {
            return Optional.empty();
        }
        List<String> conditions = new ArrayList<>();
        List<Object> parameters = new ArrayList<>();
        for (ResolvedExpression operand : call.getResolvedChildren()) {
            Optional<DwsFilterInfo> info = operand.accept(this);
            if (!info.isPresent()) {
                return Optional.empty();
            }
            conditions.add(info.get().getFilterCondition());
            parameters.addAll(Arrays.asList(info.get().getFilterParameters()));
        }
        String condition = conditions.size() == 1 ? conditions.get(0) + " " + operator
            : String.join(" " + operator + " ", conditions);
        return Optional.of(new DwsFilterInfo("(" + condition + ")", parameters.toArray()));
    }

    @Override
    public Optional<DwsFilterInfo> visit(FieldReferenceExpression field) {
        return Optional.of(new DwsFilterInfo(IdentifierUtil.quoteIdentifier(field.getName()), new Object[0]));
    }

    /**
     * A literal becomes one "?" and its value as the JDBC type bound for it: dates, times and
     * timestamps as java.sql values. A null literal, or one of another type, yields empty.
     */
    @Override
    public Optional<DwsFilterInfo> visit(ValueLiteralExpression literal) {
        return toParameter(literal).map(value -> new DwsFilterInfo("?", new Object[]{value}));
    }

    private static Optional<?> toParameter(ValueLiteralExpression literal) {
        switch (literal.getOutputDataType().getLogicalType().getTypeRoot()) {
            case CHAR:
            case VARCHAR:
                return literal.getValueAs(String.class);
            case BOOLEAN:
                return literal.getValueAs(Boolean.class);
            case TINYINT:
                return literal.getValueAs(Byte.class);
            case SMALLINT:
                return literal.getValueAs(Short.class);
            case INTEGER:
                return literal.getValueAs(Integer.class);
            case BIGINT:
                return literal.getValueAs(Long.class);
            case FLOAT:
                return literal.getValueAs(Float.class);
            case DOUBLE:
                return literal.getValueAs(Double.class);
            case DECIMAL:
                return literal.getValueAs(BigDecimal.class);
            case DATE:
                return literal.getValueAs(LocalDate.class).map(Date::valueOf);
            case TIME_WITHOUT_TIME_ZONE:
                // Time.valueOf drops the fraction of a second, so the milliseconds are added back.
                return literal.getValueAs(LocalTime.class)
                    .map(time -> new Time(Time.valueOf(time).getTime() + time.getNano() / 1_000_000));
            case TIMESTAMP_WITHOUT_TIME_ZONE:
                return literal.getValueAs(LocalDateTime.class).map(Timestamp::valueOf);
            default:
                return Optional.empty();
        }
    }

    @Override
    protected Optional<DwsFilterInfo> defaultMethod(Expression expression) {
        return Optional.empty();
    }
}
