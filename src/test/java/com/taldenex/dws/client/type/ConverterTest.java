package com.taldenex.dws.client.type;

import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_DATE_0000;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_DATE_LONG_AS_EPOCH_MS;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_DATE_STRING_FORMAT;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_DECIMAL_DEF_CUSTOM;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_DECIMAL_DEF_TYPE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_INT_TO_DATE_TYPE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_LONG_TO_DATE_TYPE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_NUMBER_STRING_TO_DATE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_NUMBER_TO_DATE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_STRING_TO_DATE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_STRING_TO_TIME;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_STRING_TO_TIMESTAMP;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_FORMAT_STRING_U0000;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_MODE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.gauss200.jdbc.util.PGobject;
import com.taldenex.dws.client.DwsClient;
import com.taldenex.dws.client.StubServer;
import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.exception.InvalidException;
import com.taldenex.dws.client.model.Column;
import com.taldenex.dws.client.model.NumberDateType;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.model.WriteMode;
import com.taldenex.dws.client.type.conver.IConvert;
import com.taldenex.dws.client.type.conver.jdbc.DecimalDef;
import com.taldenex.dws.client.util.JdbcUtil;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalTime;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ConverterTest {
    private static IConvert<Object, Object> convert(int type, String typeName, TableConfig config) {
        Column column = new Column();
        column.setName("c");
        column.setType(type);
        column.setTypeName(typeName);
        column.setPrecision(4);
        return JdbcUtil.getTypeConvert(column, config);
    }

    @Test
    void writeConvertsStringsAndNumbersByTheSettings() throws Exception {
        StubServer.exec("drop table if exists converter_write",
                "create table converter_write (id int primary key, d date, ts timestamp, n date, amount numeric(8, 2), doc json, t time)");
        try (DwsClient client = new DwsClient(StubServer.config().with(WRITE_MODE, WriteMode.COPY_UPSERT)
                .with(WRITE_FORMAT_STRING_TO_DATE, "dd/MM/yyyy").with(WRITE_FORMAT_STRING_TO_TIMESTAMP, "yyyyMMddHHmmss")
                .with(WRITE_FORMAT_STRING_TO_TIME, "HH:mm:ss.SSS")
                .with(WRITE_FORMAT_NUMBER_TO_DATE, true).with(WRITE_FORMAT_DECIMAL_DEF_TYPE, DecimalDef.ZERO).build())) {
            TableSchema schema = client.getTableSchema(TableName.valueOf("converter_write"));
            new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(schema);
            client.write(new Record(schema).setValue("id", 1, false).setValue("d", "31/12/2023", false)
                    .setValue("ts", "20240102030405", false).setValue("n", 19723, false)
                    .setValue("amount", "", false).setValue("doc", "{\"a\":1}", false).setValue("t", "10:11:12.345", false));
            client.flush();
        }
        assertEquals(Collections.singletonList("1|2023-12-31|2024-01-02 03:04:05|2024-01-01|0.00|{\"a\":1}|10:11:12.345"),
                StubServer.rows("select id, d, ts, n, amount, doc, t from converter_write"));
    }

    @Test
    void datesByFormatsNumbersAndYear0000() {
        TableConfig config = new TableConfig();
        assertEquals("2024-01-01", convert(Types.DATE, "date", config).convert("2024-01-01"));
        assertEquals(5, convert(Types.DATE, "date", config).convert(5));
        assertEquals("0000-00-00", convert(Types.DATE, "date", config).convert("0000-00-00"));
        assertEquals("17", convert(Types.DATE, "date", new TableConfig().with(WRITE_FORMAT_NUMBER_STRING_TO_DATE, true)).convert("17"));
        config.with(WRITE_FORMAT_STRING_TO_DATE, "yyyy/MM/dd").with(WRITE_FORMAT_STRING_TO_TIME, "HHmmss")
                .with(WRITE_FORMAT_DATE_0000, true).with(WRITE_FORMAT_NUMBER_TO_DATE, true);
        assertEquals(Date.valueOf("2024-03-02"), convert(Types.DATE, "date", config).convert("2024/03/02"));
        assertThrows(InvalidException.class, () -> convert(Types.DATE, "date", config).convert("2024-03-02"));
        assertEquals(LocalTime.of(10, 11, 12), convert(Types.TIME, "time", config).convert("101112"));
        assertNull(convert(Types.TIMESTAMP, "timestamp", config).convert("0000-00-00 00:00:00"));
        assertEquals(Date.valueOf("1970-01-03"), convert(Types.DATE, "date", config).convert(2));
        assertEquals(new Timestamp(1700000000123L), convert(Types.TIMESTAMP, "timestamp", config).convert(1700000000123L));
        config.with(WRITE_FORMAT_LONG_TO_DATE_TYPE, NumberDateType.DAYS).with(WRITE_FORMAT_INT_TO_DATE_TYPE, NumberDateType.MS)
                .with(WRITE_FORMAT_NUMBER_STRING_TO_DATE, true)
                .with(WRITE_FORMAT_DATE_STRING_FORMAT, Collections.singletonMap("c", "dd.MM.yyyy"));
        assertEquals(Timestamp.valueOf("1970-01-02 00:00:00"), convert(Types.TIMESTAMP, "timestamp", config).convert(1L));
        assertEquals(new Timestamp(7L), convert(Types.TIMESTAMP, "timestamp", config).convert(7));
        assertEquals(Date.valueOf("1970-01-18"), convert(Types.DATE, "date", config).convert("17"));
        assertEquals(Date.valueOf("2024-03-02"), convert(Types.DATE, "date", config).convert("02.03.2024"));
    }

    @Test
    void decimalsAndBigints() {
        TableConfig config = new TableConfig();
        IConvert<Object, Object> decimal = convert(Types.NUMERIC, "numeric", config);
        assertNull(decimal.convert(""));
        assertEquals(new BigDecimal("12.50"), decimal.convert("12.50"));
        assertEquals("NaN", decimal.convert("NaN"));
        config.with(WRITE_FORMAT_DECIMAL_DEF_TYPE, DecimalDef.CUSTOM).with(WRITE_FORMAT_DECIMAL_DEF_CUSTOM, "-1");
        assertEquals(new BigDecimal("-1"), decimal.convert(""));
        IConvert<Object, Object> bigint = convert(Types.BIGINT, "int8", config);
        Timestamp ts = new Timestamp(1700000000123L);
        assertEquals(42L, bigint.convert("42"));
        assertEquals(ts, bigint.convert(ts));
        config.with(WRITE_FORMAT_DATE_LONG_AS_EPOCH_MS, true);
        assertEquals(ts, bigint.convert(ts));
        config.with(WRITE_FORMAT_NUMBER_TO_DATE, true);
        assertEquals(1700000000123L, bigint.convert(ts));
    }

    @Test
    void stringsBoolsBitsByteaAndOthers() throws Exception {
        TableConfig config = new TableConfig();
        assertEquals("ab", convert(Types.VARCHAR, "text", config).convert("a\u0000b"));
        assertEquals(true, convert(Types.BIT, "bool", config).convert("TRUE"));
        assertEquals(false, convert(Types.BIT, "bool", config).convert("0"));
        assertEquals(true, convert(Types.BIT, "bool", config).convert(2));
        assertEquals("0001", convert(Types.BIT, "bit", config).convert(true));
        assertEquals("0101", convert(Types.BIT, "bit", config).convert(5));
        assertEquals("11", convert(Types.BIT, "bit", config).convert("11"));
        assertArrayEquals("é".getBytes(StandardCharsets.UTF_8), (byte[]) convert(Types.BINARY, "bytea", config).convert("é"));
        PGobject json = (PGobject) convert(Types.OTHER, "jsonb", config).convert("{}");
        assertEquals("jsonb", json.getType());
        assertEquals("{}", json.getValue());
        assertEquals("a\u0000b", convert(Types.VARCHAR, "text", config.with(WRITE_FORMAT_STRING_U0000, false)).convert("a\u0000b"));
    }
}
