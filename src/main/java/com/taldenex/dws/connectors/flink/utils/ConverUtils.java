package com.taldenex.dws.connectors.flink.utils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;

/**
 * Converts JDBC results to Flink's internal row form, and internal values back to what JDBC binds.
 */
public final class ConverUtils {

    private ConverUtils() {
    }

    /**
     * The current row of a result set whose columns are in the row type's field order. SQL NULL
     * stays null; a field type with no conversion here fails with UnsupportedOperationException.
     */
    public static RowData resultSetToRowData(ResultSet resultSet, RowType rowType) throws SQLException {
        GenericRowData row = new GenericRowData(rowType.getFieldCount());
        for (int i = 0; i < rowType.getFieldCount(); i++) {
            int index = i + 1;
            row.setField(i, resultSet.getObject(index) == null ? null : toInternal(resultSet, index, rowType.getTypeAt(i)));
        }
        return row;
    }

    /**
     * Dates are days since the epoch and times milliseconds of the day, as Flink holds them.
     */
    private static Object toInternal(ResultSet resultSet, int index, LogicalType type) throws SQLException {
        switch (type.getTypeRoot()) {
            case CHAR:
            case VARCHAR:
                return StringData.fromString(resultSet.getString(index));
            case BOOLEAN:
                return resultSet.getBoolean(index);
            case TINYINT:
                return resultSet.getByte(index);
            case SMALLINT:
                return resultSet.getShort(index);
            case INTEGER:
                return resultSet.getInt(index);
            case BIGINT:
                return resultSet.getLong(index);
            case FLOAT:
                return resultSet.getFloat(index);
            case DOUBLE:
                return resultSet.getDouble(index);
            case DECIMAL:
                DecimalType decimalType = (DecimalType) type;
                BigDecimal decimal = resultSet.getBigDecimal(index);
                return DecimalData.fromBigDecimal(decimal, decimalType.getPrecision(), decimalType.getScale());
            case DATE:
                return (int) resultSet.getObject(index, LocalDate.class).toEpochDay();
            case TIME_WITHOUT_TIME_ZONE:
                return (int) (resultSet.getObject(index, LocalTime.class).toNanoOfDay() / 1_000_000);
            case TIMESTAMP_WITHOUT_TIME_ZONE:
                return TimestampData.fromLocalDateTime(resultSet.getObject(index, LocalDateTime.class));
            case BINARY:
            case VARBINARY:
                return resultSet.getBytes(index);
            default:
                throw new UnsupportedOperationException("Unsupported type: " + type);
        }
    }

    /**
     * An internal value in its external form, as JDBC binds it, for the types read above: strings
     * as String, decimals as BigDecimal, dates, times and timestamps as java.time values. Other
     * values and null are returned as they are.
     */
    public static Object toExternal(Object value, LogicalType type) {
        if (value == null) {
            return null;
        }
        switch (type.getTypeRoot()) {
            case CHAR:
            case VARCHAR:
                return value.toString();
            case DECIMAL:
                return ((DecimalData) value).toBigDecimal();
            case DATE:
                return LocalDate.ofEpochDay((int) value);
            case TIME_WITHOUT_TIME_ZONE:
                return LocalTime.ofNanoOfDay((int) value * 1_000_000L);
            case TIMESTAMP_WITHOUT_TIME_ZONE:
                return ((TimestampData) value).toLocalDateTime();
            default:
                return value;
        }
    }
}
