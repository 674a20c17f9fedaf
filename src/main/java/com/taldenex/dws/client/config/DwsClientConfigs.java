/*
 * Defines the typed configuration options of a JDBC-based warehouse client, grouped by area: reads
 * and scans, the JDBC connection, writes and value formatting, networking, binlog subscription and
 * its connection pool, caching, retries, timeouts, logging and metrics, and table handling. Each
 * option is a public static final ConfigOp built from a dotted key under dws.client and a value
 * class, usually with a default. Some options are also marked global, rewrite written values, name
 * an element class for collections, or link to a related option. allOps() collects every
 * ConfigOp-typed field of this class by reflection into one shared static set, scanning only while
 * that set is empty. The class holds no instance state; its single use here is as the receiver
 * object for the reflective reads.
 */
package com.taldenex.dws.client.config;

import com.taldenex.dws.client.exception.InvalidException;
import com.taldenex.dws.client.model.ConflictStrategy;
import com.taldenex.dws.client.model.CopyFormat;
import com.taldenex.dws.client.model.CreateTempTableMode;
import com.taldenex.dws.client.model.Memory;
import com.taldenex.dws.client.model.NumberDateType;
import com.taldenex.dws.client.model.PartitionPolicy;
import com.taldenex.dws.client.model.TempType;
import com.taldenex.dws.client.model.WriteMode;
import com.taldenex.dws.client.type.conver.jdbc.DecimalDef;
import com.taldenex.dws.client.util.ClassUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Huawei Cloud DWS Client Configuration
 *
 */
@NoArgsConstructor
@Data
public class DwsClientConfigs {
    /**
     * Shared cache that allOps() fills on first use and then returns as is. It is a HashSet, so
     * whether two options count as one depends on ConfigOp's equality. Only the synchronized
     * allOps() writes to it. Callers get this same instance rather than a copy, so a caller that
     * changes it changes what every later caller sees.
     */
    private static final Set<ConfigOp<?>> allOps = new HashSet<>();

    /**
     * Client Name.
     */
    public static final ConfigOp<String> CLIENT_NAME = ConfigOp.<String>builder()
            .key("dws.client.name")
            .defaultValue("dwsClient")
            .clazz(String.class)
            .global(true)
            .build();

    /**
     * Number of threads for reading cluster data.
     */
    public static final ConfigOp<Integer> READ_THREAD_SIZE = ConfigOp.<Integer>builder()
            .key("dws.client.read.thread-size")
            .defaultValue(1)
            .clazz(Integer.class)
            .global(true)
            .build();

    /**
     * Batch size for cluster reads under key dws.client.read.batch-size, with a default of 128.
     * Like the other read options around it, it is marked global.
     */
    public static final ConfigOp<Integer> READ_BATCH_SIZE = ConfigOp.<Integer>builder()
            .key("dws.client.read.batch-size")
            .defaultValue(128)
            .clazz(Integer.class)
            .global(true)
            .build();

    /**
     * Size of the data for reading cluster data.
     */
    public static final ConfigOp<Integer> READ_QUEUE_SIZE = ConfigOp.<Integer>builder().key("dws.client.read.queue-size")
            .defaultValue(256)
            .clazz(Integer.class)
            .global(true)
            .build();

    /**
     * Read timeout with a default of Duration.ofMillis(0), a zero-length duration. Whoever reads
     * this option must treat zero on purpose, because it is the value seen whenever the key is not
     * set.
     */
    public static final ConfigOp<Duration> READ_TIMEOUT = ConfigOp.<Duration>builder().key("dws.client.read.timeout")
            .defaultValue(Duration.ofMillis(0)).clazz(Duration.class).global(true).build();

    /**
     * The Java name starts with READ_, but the key uses the dws.client.scan prefix, so
     * configuration files must say dws.client.scan.fetch-size. The default is 2000.
     */
    public static final ConfigOp<Integer> READ_SCAN_FETCH_SIZE = ConfigOp.<Integer>builder()
            .key("dws.client.scan.fetch-size")
            .defaultValue(2000)
            .clazz(Integer.class)
            .global(true)
            .build();

    /**
     * Scan timeout under dws.client.scan.timeout, with a default of 60 seconds. It is global, like
     * READ_SCAN_FETCH_SIZE, which sits under the same key prefix.
     */
    public static final ConfigOp<Duration> READ_SCAN_TIMEOUT = ConfigOp.<Duration>builder()
            .key("dws.client.scan.timeout").defaultValue(Duration.ofSeconds(60)).clazz(Duration.class).global(true)
            .build();

    /**
     * JDBC URL; a jdbc:postgresql prefix is replaced by jdbc:gaussdb.
     */
    public static final ConfigOp<String> JDBC_URL = ConfigOp.<String>builder().key("dws.client.jdbc.url")
            .defaultValue("").clazz(String.class).global(true)
            .writeFun(url -> url.startsWith("jdbc:postgresql") ? url.replace("jdbc:postgresql", "jdbc:gaussdb") : url).build();

    /**
     * Username.
     */
    public static final ConfigOp<String> JDBC_USERNAME = ConfigOp.<String>builder()
            .key("dws.client.jdbc.username")
            .defaultValue("")
            .clazz(String.class)
            .global(true)
            .build();
    /**
     * Password.
     */
    public static final ConfigOp<String> JDBC_PASSWORD = ConfigOp.<String>builder()
            .key("dws.client.jdbc.password")
            .defaultValue("")
            .clazz(String.class)
            .global(true)
            .build();

    /**
     * Driver Name
     */
    public static final ConfigOp<String> JDBC_DRIVER = ConfigOp.<String>builder()
            .key("dws.client.jdbc.driver-name")
            .defaultValue("com.huawei.gauss200.jdbc.Driver")
            .clazz(String.class)
            .global(true)
            .build();

    /**
     * Boolean flag under key dws.client.jdbc.dn, with a default of false and marked global.
     * BINLOG_CONNECT_DN and the write.dn options below use DN in their keys too, but each is a
     * separate key with its own default.
     */
    public static final ConfigOp<Boolean> JDBC_IS_DN = ConfigOp.<Boolean>builder()
            .key("dws.client.jdbc.dn")
            .defaultValue(false)
            .clazz(Boolean.class)
            .global(true)
            .build();


    /**
     * auto-commit.
     */
    public static final ConfigOp<Boolean> JDBC_AUTO_COMMIT = ConfigOp.<Boolean>builder()
            .key("dws.client.jdbc.auto-commit")
            .defaultValue(false)
            .clazz(Boolean.class)
            .global(true)
            .build();

    /**
     * Connection maximum idle time.
     */
    public static final ConfigOp<Duration> JDBC_CONNECTION_MAX_IDLE = ConfigOp.<Duration>builder()
            .key("dws.client.jdbc.max.idle")
            .defaultValue(Duration.ofSeconds(60))
            .clazz(Duration.class)
            .global(true)
            .build();

    /**
     * Timeout interval for executing the idle link check.
     */
    public static final ConfigOp<Duration> JDBC_CONNECTION_CHECK_TIMEOUT = ConfigOp.<Duration>builder()
            .key("dws.client.jdbc.check-timeout")
            .defaultValue(Duration.ofSeconds(60))
            .clazz(Duration.class)
            .global(true)
            .build();

    /**
     * Maximum connection usage time.
     */
    public static final ConfigOp<Duration> JDBC_CONNECTION_MAX_USE_TIME = ConfigOp.<Duration>builder()
            .key("dws.client.jdbc.max.use-time")
            .defaultValue(Duration.ofSeconds(3600))
            .clazz(Duration.class)
            .global(true)
            .build();

    /* -------------- DWS Write Config --------------- */
    /**
     * The number of copy threads to write to the DWS cluster.
     */
    public static final ConfigOp<Integer> WRITE_THREAD_SIZE = ConfigOp.<Integer>builder()
            .key("dws.client.write.thread-size")
            .defaultValue(3)
            .clazz(Integer.class)
            .global(true)
            .build();

    /**
     * Partition processing policy for writing DWS clusters.
     */
    public static final ConfigOp<PartitionPolicy> WRITE_PARTITION_POLICY =
            ConfigOp.<PartitionPolicy>builder().key("dws.client.write.partition-policy").defaultValue(PartitionPolicy.DYNAMIC)
                    .clazz(PartitionPolicy.class).build();

    /**
     * Conflict policy for writing data to DWS in update mode.
     */
    public static final ConfigOp<ConflictStrategy> WRITE_CONFLICT_STRATEGY =
            ConfigOp.<ConflictStrategy>builder().key("dws.client.write.update.conflict-policy")
                    .defaultValue(ConflictStrategy.INSERT_OR_UPDATE).clazz(ConflictStrategy.class).build();

    /**
     * Copy format for writing data to DWS.
     */
    public static final ConfigOp<CopyFormat> WRITE_COPY_FORMAT =
            ConfigOp.<CopyFormat>builder().key("dws.client.write.copy-format")
                    .defaultValue(CopyFormat.CSV).clazz(CopyFormat.class).build();

    /**
     * Unlike most options, this copy delimiter passes no defaultValue to the builder. The unset
     * case is therefore whatever the builder leaves by default, not a delimiter chosen here.
     */
    public static final ConfigOp<String> WRITE_COPY_DELIMITER =
            ConfigOp.<String>builder().key("dws.client.write.copy-delimiter").clazz(String.class).build();
    /**
     * Copy end-of-data marker under dws.client.write.copy-eof. Like WRITE_COPY_DELIMITER, it is
     * built without a default value.
     */
    public static final ConfigOp<String> WRITE_COPY_EOF =
            ConfigOp.<String>builder().key("dws.client.write.copy-eof").clazz(String.class).build();
    /**
     * CSV quote-escaping switch for COPY writes, with a default of true. Calling clazz before
     * defaultValue has no effect on the result, because the builder only assembles the option at
     * build().
     */
    public static final ConfigOp<Boolean> WRITE_COPY_FORMAT_CSV_ESCAPE_QUOTA =
            ConfigOp.<Boolean>builder().key("dws.client.write.copy-format.csv.escape-quota")
                    .clazz(Boolean.class).defaultValue(true).build();

    /**
     * Minimum value of the write data volume that can be used in COPY mode.
     */
    public static final ConfigOp<Integer> WRITE_USE_COPY_BATCH_SIZE = ConfigOp.<Integer>builder()
            .key("dws.client.write.use-copy-size")
            .defaultValue(1000)
            .clazz(Integer.class)
            .build();

    /**
     * Number of records that triggers an automatic flush.
     */
    public static final ConfigOp<Integer> WRITE_AUTO_FLUSH_BATCH_SIZE = ConfigOp.<Integer>builder()
            .key("dws.client.write.auto-flush-size")
            .defaultValue(30000)
            .clazz(Integer.class)
            .build();

    /**
     * Cache size for fixed-copy writes, keyed under dws.client.write.fixed-copy. The default of
     * 1000 matches the WRITE_USE_COPY_BATCH_SIZE default, but the two are independent keys.
     * WRITE_FIXED_COPY, declared further down, is the boolean that shares the fixed-copy key
     * prefix.
     */
    public static final ConfigOp<Integer> WRITE_FIXED_COPY_CACHE_SIZE = ConfigOp.<Integer>builder()
            .key("dws.client.write.fixed-copy.cache-size")
            .defaultValue(1000)
            .clazz(Integer.class)
            .build();

    /**
     * Byte cap for all write buffers together, with a default of Memory.ofGB(1). The three buffer
     * limits default in descending order (1 GB overall, then 500 MB per table, then 200 MB per
     * partition). Anyone who overrides one of them should keep that order in mind, because nothing
     * in these declarations enforces it.
     */
    public static final ConfigOp<Memory> WRITE_BUFFER_ALL_MAX_BYTES = ConfigOp.<Memory>builder()
            .key("dws.client.write.buffer.all-max-bytes")
            .defaultValue(Memory.ofGB(1))
            .clazz(Memory.class)
            .build();

    /**
     * Per-table write buffer cap, with a default of Memory.ofMB(500). That is half of the 1 GB
     * WRITE_BUFFER_ALL_MAX_BYTES default.
     */
    public static final ConfigOp<Memory> WRITE_BUFFER_TABLE_MAX_BYTES = ConfigOp.<Memory>builder()
            .key("dws.client.write.buffer.table-max-bytes")
            .defaultValue(Memory.ofMB(500))
            .clazz(Memory.class)
            .build();

    /**
     * Per-partition write buffer cap, with a default of Memory.ofMB(200). It is the smallest of
     * the three buffer limits.
     */
    public static final ConfigOp<Memory> WRITE_BUFFER_PARTITION_MAX_BYTES = ConfigOp.<Memory>builder()
            .key("dws.client.write.buffer.partition-max-bytes")
            .defaultValue(Memory.ofMB(200))
            .clazz(Memory.class)
            .build();

    /**
     * A Double-valued buffer option under dws.client.write.buffer.jvm-processors, with a default
     * of 0.4. It is the only option in this class whose value class is Double.
     */
    public static final ConfigOp<Double> WRITE_BUFFER_JVM_PROCESSORS = ConfigOp.<Double>builder()
            .key("dws.client.write.buffer.jvm-processors")
            .defaultValue(0.4d)
            .clazz(Double.class)
            .build();

    /**
     * Number of records that forces a flush.
     */
    public static final ConfigOp<Integer> WRITE_FORCE_FLUSH_BATCH_SIZE = ConfigOp.<Integer>builder()
            .key("dws.client.write.force-flush-size")
            .defaultValue(40000)
            .clazz(Integer.class)
            .build();

    /**
     * Maximum interval between automatic flushes.
     */
    public static final ConfigOp<Duration> WRITE_AUTO_FLUSH_MAX_INTERVAL =
            ConfigOp.<Duration>builder().key("dws.client.write.auto-flush-max-interval").defaultValue(Duration.ofSeconds(3))
                    .clazz(Duration.class).build();

    /**
     * Whether update/upsert includes primary key fields.
     */
    public static final ConfigOp<Boolean> WRITE_UPDATE_INCLUDE_PRIMARY_KEY =
            ConfigOp.<Boolean>builder().key("dws.client.write.update.include-pk").defaultValue(true)
                    .clazz(Boolean.class).build();

    /**
     * propertyMap {partition-min}
     */
    public static final ConfigOp<Integer> WRITE_PARTITION_MIN = ConfigOp.<Integer>builder()
            .key("dws.client.write.partition-min")
            .defaultValue(1)
            .clazz(Integer.class)
            .build();

    /**
     * propertyMap {partition-max}
     */
    public static final ConfigOp<Integer> WRITE_PARTITION_MAX = ConfigOp.<Integer>builder()
            .key("dws.client.write.partition-max")
            .defaultValue(1)
            .clazz(Integer.class)
            .build();

    /**
     * propertyMap {fixed-copy}
     */
    public static final ConfigOp<Boolean> WRITE_FIXED_COPY = ConfigOp.<Boolean>builder()
            .key("dws.client.write.fixed-copy")
            .defaultValue(false)
            .clazz(Boolean.class)
            .build();

    /**
     * propertyMap {dws.client.write.mode}
     */
    public static final ConfigOp<WriteMode> WRITE_MODE = ConfigOp.<WriteMode>builder()
            .key("dws.client.write.mode")
            .defaultValue(WriteMode.AUTO)
            .clazz(WriteMode.class)
            .build();

    /**
     * propertyMap {dws.client.write.disable}
     * No data is written.
     */
    public static final ConfigOp<Boolean> WRITE_NOT_WRITE = ConfigOp.<Boolean>builder()
            .key("dws.client.write.disable")
            .defaultValue(false)
            .clazz(Boolean.class)
            .build();

    /**
     * Whether hstore upsert uses automatic submission.
     */
    public static final ConfigOp<Boolean> WRITE_HSTORE_UPSERT_AUTO_COMMIT = ConfigOp.<Boolean>builder()
            .key("dws.client.write.hstore-upsert-auto-commit")
            .defaultValue(false)
            .clazz(Boolean.class)
            .build();

    /**
     * Temporary Table Creation Policy.
     */
    public static final ConfigOp<CreateTempTableMode> WRITE_TABLE_CREATE_TEMP_MODE =
            ConfigOp.<CreateTempTableMode>builder().key("dws.client.write.table.create-temp-mode")
                    .defaultValue(CreateTempTableMode.AS).clazz(CreateTempTableMode.class).build();

    /**
     * Unique key fields of the written table.
     */
    public static final ConfigOp<List<String>> WRITE_TABLE_UNIQUE_KEY = ConfigOp.<List<String>>builder().key("dws" +
            ".client.write.table.unique-key").defaultValue(null).clazz(ClassUtil.getClass(new ArrayList<>())).itemClazz(String.class).build();

    /**
     * Fields used for comparison when writing.
     */
    public static final ConfigOp<Set<String>> WRITE_TABLE_COMPARE_FIELD = ConfigOp.<Set<String>>builder().key("dws" +
            ".client.write.table.compare-field").defaultValue(null).clazz(ClassUtil.getClass(new HashSet<>())).itemClazz(String.class).build();

    /**
     * Write data inserts temporary table classifications.
     */
    public static final ConfigOp<TempType> WRITE_TABLE_TEMP_TYPE =
            ConfigOp.<TempType>builder().key("dws.client.write.table.temp-type")
                    .defaultValue(TempType.COMMON).clazz(TempType.class).build();

    /**
     * Write TEMP_TYPE As SELECT field of .... including defaults.
     */
    public static final ConfigOp<String> WRITE_TABLE_TEMP_INCLUDING =
            ConfigOp.<String>builder().key("dws.client.write.table.temp-including")
                    .defaultValue("including defaults").clazz(String.class).build();

    /**
     * Write TEMP_TYPE As Select Field of .... with(orientation=column).
     */
    public static final ConfigOp<String> WRITE_TABLE_TEMP_WITH =
            ConfigOp.<String>builder().key("dws.client.write.table.temp-with")
                    .defaultValue(null).clazz(String.class).build();

    /**
     * Write TEMP_TYPE As Select Field of .... distribute by hash(id);.
     */
    public static final ConfigOp<String> WRITE_TABLE_TEMP_DISTRIBUTE =
            ConfigOp.<String>builder().key("dws.client.write.table.temp-distribute")
                    .defaultValue(null).clazz(String.class).build();

    /**
     * Write table Whether the field is case-sensitive.
     */
    public static final ConfigOp<Boolean> WRITE_TABLE_FIELD_CASE_SENSITIVE = ConfigOp.<Boolean>builder()
            .key("dws.client.write.table.case-sensitive")
            .defaultValue(false)
            .clazz(Boolean.class)
            .build();

    /**
     * Boolean under dws.client.write.format.number-to-date, with a default of false.
     * WRITE_FORMAT_DATE_LONG_AS_EPOCH_MS links to this option through rel(...). This declaration
     * must therefore stay above that one.
     */
    public static final ConfigOp<Boolean> WRITE_FORMAT_NUMBER_TO_DATE =
            ConfigOp.<Boolean>builder().key("dws.client.write.format.number-to-date")
                    .defaultValue(false).clazz(Boolean.class).build();
    /**
     * This is the only option here that calls rel(...); it links to WRITE_FORMAT_NUMBER_TO_DATE.
     * Static fields initialize in textual order, and a simple-name reference to a field declared
     * further down would not compile. So this declaration must stay below the option it
     * references. Its own default is false.
     */
    public static final ConfigOp<Boolean> WRITE_FORMAT_DATE_LONG_AS_EPOCH_MS =
            ConfigOp.<Boolean>builder().key("dws.client.write.format.long-as-epoch-ms")
                    .defaultValue(false).clazz(Boolean.class).rel(WRITE_FORMAT_NUMBER_TO_DATE).build();
    /**
     * Format string used to convert strings into dates, with a default of null. It sits with the
     * string-timestamp and string-time options under the dws.client.write.format key prefix.
     */
    public static final ConfigOp<String> WRITE_FORMAT_STRING_TO_DATE =
            ConfigOp.<String>builder().key("dws.client.write.format.string-date")
                    .defaultValue(null).clazz(String.class).build();
    /**
     * Format for converting string values to the timestamp type.
     */
    public static final ConfigOp<String> WRITE_FORMAT_STRING_TO_TIMESTAMP =
            ConfigOp.<String>builder().key("dws.client.write.format.string-timestamp")
                    .defaultValue(null).clazz(String.class).build();
    /**
     * Format for converting string values to the time type.
     */
    public static final ConfigOp<String> WRITE_FORMAT_STRING_TO_TIME =
            ConfigOp.<String>builder().key("dws.client.write.format.string-time")
                    .defaultValue(null).clazz(String.class).build();
    /**
     * Date string formats.
     */
    public static final ConfigOp<Map<String, String>> WRITE_FORMAT_DATE_STRING_FORMAT = ConfigOp.<Map<String,
            String>>builder().key("dws.client.write.format.date-string-formats").defaultValue(Collections.emptyMap()).clazz(ClassUtil.getClass(new HashMap<>())).itemClazz(String.class).build();
    /**
     * Whether numeric strings are converted to dates.
     */
    public static final ConfigOp<Boolean> WRITE_FORMAT_NUMBER_STRING_TO_DATE =
            ConfigOp.<Boolean>builder().key("dws.client.write.format.number-string-date")
                    .defaultValue(false).clazz(Boolean.class).build();
    /**
     * Boolean format flag under key dws.client.write.format.date-0000, with a default of false.
     */
    public static final ConfigOp<Boolean> WRITE_FORMAT_DATE_0000 =
            ConfigOp.<Boolean>builder().key("dws.client.write.format.date-0000")
                    .defaultValue(false).clazz(Boolean.class).build();
    /**
     * Boolean format flag under key dws.client.write.format.string-u0000. Its default is true,
     * unlike the date-0000 flag just above, which defaults to false.
     */
    public static final ConfigOp<Boolean> WRITE_FORMAT_STRING_U0000 =
            ConfigOp.<Boolean>builder().key("dws.client.write.format.string-u0000")
                    .defaultValue(true).clazz(Boolean.class).build();
    /**
     * Selects a DecimalDef value for decimal handling during writes, with a default of
     * DecimalDef.NULL. It shares the decimal-def key prefix with WRITE_FORMAT_DECIMAL_DEF_CUSTOM.
     */
    public static final ConfigOp<DecimalDef> WRITE_FORMAT_DECIMAL_DEF_TYPE =
            ConfigOp.<DecimalDef>builder().key("dws.client.write.format.decimal-def.type")
                    .defaultValue(DecimalDef.NULL).clazz(DecimalDef.class).build();
    /**
     * String companion to WRITE_FORMAT_DECIMAL_DEF_TYPE under
     * dws.client.write.format.decimal-def.custom, with a default of null.
     */
    public static final ConfigOp<String> WRITE_FORMAT_DECIMAL_DEF_CUSTOM =
            ConfigOp.<String>builder().key("dws.client.write.format.decimal-def.custom")
                    .defaultValue(null).clazz(String.class).build();
    /**
     * NumberDateType applied to int values under the number-to-date key prefix, with a default of
     * NumberDateType.DAYS.
     */
    public static final ConfigOp<NumberDateType> WRITE_FORMAT_INT_TO_DATE_TYPE =
            ConfigOp.<NumberDateType>builder().key("dws.client.write.format.number-to-date.int-type")
                    .defaultValue(NumberDateType.DAYS).clazz(NumberDateType.class).build();
    /**
     * NumberDateType applied to long values, with a default of NumberDateType.MS. Int and long
     * values can therefore default to different units: DAYS for ints and MS for longs.
     */
    public static final ConfigOp<NumberDateType> WRITE_FORMAT_LONG_TO_DATE_TYPE =
            ConfigOp.<NumberDateType>builder().key("dws.client.write.format.number-to-date.long-type")
                    .defaultValue(NumberDateType.MS).clazz(NumberDateType.class).build();

    /**
     * Delete duplicates when the buffer writes data.
     */
    public static final ConfigOp<Boolean> WRITE_MEMORY_DUPLICATE_REMOVAL =
            ConfigOp.<Boolean>builder().key("dws.client.write.memory-duplicate-removal")
                    .defaultValue(true).clazz(Boolean.class).build();

    /**
     * Internal network segment
     */
    public static final ConfigOp<String> NETWORK_INTERNAL_PRIVATE_IP = ConfigOp.<String>builder()
            .key("dws.client.network.internal-privateIp")
            .defaultValue(null)
            .clazz(String.class)
            .global(true)
            .build();

    /**
     * Whether to disable the function of automatically obtaining the intranet segment of the DN node.
     */
    public static final ConfigOp<Boolean> DISABLE_AUTO_CONFIG_INTERNAL_PRIVATE_IP = ConfigOp.<Boolean>builder()
            .key("dws.client.auto-config.internal-privateIp.disable")
            .defaultValue(false)
            .clazz(Boolean.class)
            .global(true)
            .build();

    /**
     * Whether to enable Binlog read/write capability, which can be used to subscribe to the DWS.
     */
    public static final ConfigOp<Boolean> BINLOG_ENABLE = ConfigOp.<Boolean>builder()
            .key("dws.client.binlog.enable")
            .defaultValue(false)
            .clazz(Boolean.class)
            .build();

    /**
     * Whether to enable the new Binlog capability.
     */
    public static final ConfigOp<Boolean> BINLOG_CDC = ConfigOp.<Boolean>builder()
            .key("dws.client.binlog.cdc")
            .defaultValue(false)
            .clazz(Boolean.class)
            .build();

    /**
     * Name of the replication slot.
     */
    public static final ConfigOp<String> BINLOG_SLOT_NAME = ConfigOp.<String>builder()
            .key("dws.client.binlog.slot-name")
            .defaultValue(null)
            .clazz(String.class)
            .build();

    /**
     * Number of reconnection times after the database is reconnected
     */
    public static final ConfigOp<Integer> BINLOG_MAX_RETRY_TIMES = ConfigOp.<Integer>builder()
            .key("dws.client.binlog.max-retry-times")
            .defaultValue(1)
            .clazz(Integer.class)
            .build();

    /**
     * Interval for reconnection after the database is reconnected.
     */
    public static final ConfigOp<Duration> BINLOG_RETRY_INTERVAL = ConfigOp.<Duration>builder()
            .key("dws.client.binlog.retry-interval")
            .defaultValue(Duration.ofMillis(100))
            .clazz(Duration.class)
            .build();

    /**
     * Number of records in each batch for binlog
     */
    public static final ConfigOp<Integer> BINLOG_BATCH_SIZE = ConfigOp.<Integer>builder()
            .key("dws.client.binlog.batch-size")
            .defaultValue(5000)
            .clazz(Integer.class)
            .build();

    /**
     * Number of records in each batch for binlog full read
     */
    public static final ConfigOp<Integer> BINLOG_FULL_BATCH_SIZE = ConfigOp.<Integer>builder()
            .key("dws.client.binlog.full.batch-size")
            .defaultValue(50000)
            .clazz(Integer.class)
            .build();

    /**
     * Number of parallel replication instances set by DWS binlog
     */
    public static final ConfigOp<Integer> BINLOG_PARALLEL = ConfigOp.<Integer>builder()
            .key("dws.client.binlog.parallel")
            .defaultValue(3)
            .clazz(Integer.class)
            .build();

    /**
     * DWS binlog read timeout time, default value 10 minutes
     */
    public static final ConfigOp<Duration> BINLOG_READ_TIMEOUT = ConfigOp.<Duration>builder()
            .key("dws.client.binlog.read-timeout")
            .defaultValue(Duration.ofMillis(1000 * 60 * 10))
            .clazz(Duration.class)
            .build();

    /**
     * DWS binlog full synchronization read timeout time, default value 30 minutes
     */
    public static final ConfigOp<Duration> BINLOG_FULL_SYNC_READ_TIMEOUT = ConfigOp.<Duration>builder()
            .key("dws.client.binlog.full.read-timeout")
            .defaultValue(Duration.ofMillis(1000 * 60 * 30))
            .clazz(Duration.class)
            .build();

    /**
     * Default SleepTime interval
     */
    public static final ConfigOp<Duration> BINLOG_SLEEP_TIME = ConfigOp.<Duration>builder()
            .key("dws.client.binlog.sleep-time")
            .defaultValue(Duration.ofMillis(500))
            .clazz(Duration.class)
            .build();

    /**
     * Default maximum Sleep interval.
     */
    public static final ConfigOp<Duration> BINLOG_MAX_SLEEP_TIME = ConfigOp.<Duration>builder()
            .key("dws.client.binlog.max-sleep-time")
            .defaultValue(Duration.ofMillis(10000))
            .clazz(Duration.class)
            .build();

    /**
     * Whether to wait for registration with the synchronization point.
     */
    public static final ConfigOp<Boolean> BINLOG_WAIT_REGISTER_SYNC_POINT = ConfigOp.<Boolean>builder()
            .key("dws.client.binlog.wait-register-sync-point")
            .defaultValue(false)
            .clazz(Boolean.class)
            .build();

    /**
     * Scene where you need to reassign sharding
     */
    public static final ConfigOp<Boolean> BINLOG_NEED_REDISTRIBUTION = ConfigOp.<Boolean>builder()
            .key("dws.client.binlog.need-redistribution")
            .defaultValue(true)
            .clazz(Boolean.class)
            .build();

    /**
     * Binlog boolean under dws.client.binlog.new-system-value, with a default of true. It is not
     * marked global, like most binlog options except the table name and pool settings.
     */
    public static final ConfigOp<Boolean> BINLOG_NEW_SYSTEM_VALUE = ConfigOp.<Boolean>builder()
            .key("dws.client.binlog.new-system-value")
            .defaultValue(true)
            .clazz(Boolean.class)
            .build();

    /**
     * Blocking queue size generated by binlog
     */
    public static final ConfigOp<Integer> BINLOG_QUEUE_SIZE = ConfigOp.<Integer>builder()
            .key("dws.client.binlog.queue-size")
            .defaultValue(0)
            .clazz(Integer.class)
            .build();

    /**
     * Whether to include the system column
     */
    public static final ConfigOp<Boolean> BINLOG_CONTAIN_SYS_VALUE = ConfigOp.<Boolean>builder()
            .key("dws.client.binlog.contain-sys-value")
            .defaultValue(false)
            .clazz(Boolean.class)
            .build();

    /**
     * Check the node change interval.
     */
    public static final ConfigOp<Duration> BINLOG_CHECK_NODE_CHANGE_INTERVAL = ConfigOp.<Duration>builder()
            .key("dws.client.binlog.check-node-change-interval")
            .defaultValue(Duration.ofMillis(10000))
            .clazz(Duration.class)
            .build();

    /**
     * DWS Binlog Table Name
     */
    public static final ConfigOp<String> BINLOG_TABLE_NAME = ConfigOp.<String>builder()
            .key("dws.client.binlog.table-name")
            .clazz(String.class)
            .global(true)
            .build();

    /**
     * Name of the BINLOG connection pool.
     */
    public static final ConfigOp<String> BINLOG_CONNECTION_POOL_NAME = ConfigOp.<String>builder()
            .key("dws.client.binlog.pool.name")
            .clazz(String.class)
            .defaultValue("dws-connection-pool")
            .global(true)
            .build();

    /**
     * DWS maximum link size for a BINLOG connection pool.
     */
    public static final ConfigOp<Integer> BINLOG_CONNECTION_POOL_SIZE = ConfigOp.<Integer>builder()
            .key("dws.client.binlog.pool.size")
            .clazz(Integer.class)
            .defaultValue(5)
            .global(true)
            .build();

    /**
     * Timeout period for obtaining a BINLOG connection pool.
     */
    public static final ConfigOp<Duration> BINLOG_CONNECTION_POOL_TIMEOUT = ConfigOp.<Duration>builder()
            .key("dws.client.binlog.pool.timeout")
            .clazz(Duration.class)
            .defaultValue(Duration.ofMillis(30 * 1000))
            .global(true)
            .build();

    /**
     * Socket timeout of BINLOG connection pool connections.
     */
    public static final ConfigOp<Duration> BINLOG_CONNECTION_POOL_SOCKET_TIMEOUT = ConfigOp.<Duration>builder()
            .key("dws.client.binlog.pool.socket-timeout")
            .clazz(Duration.class)
            .defaultValue(Duration.ofMillis(0))
            .global(true)
            .build();

    /**
     * Maximum used times of a BINLOG connection pool.
     */
    public static final ConfigOp<Long> BINLOG_CONNECTION_POOL_MAX_USE_COUNT = ConfigOp.<Long>builder()
            .key("dws.client.binlog.pool.max-use-count")
            .clazz(Long.class)
            .defaultValue(100L)
            .global(true)
            .build();

    /**
     * Node change error message of the binlog
     */
    public static final ConfigOp<String> BINLOG_NODE_CHANGE_ERROR_MESSAGE = ConfigOp.<String>builder()
            .key("dws.client.binlog.node-change-error-msg")
            .clazz(String.class)
            .defaultValue("exec nodes has changed")
            .build();

    /**
     * Binlog start time of the DWS.
     */
    public static final ConfigOp<String> BINLOG_START_TIME = ConfigOp.<String>builder()
            .key("dws.client.binlog.start-time")
            .clazz(String.class)
            .defaultValue(null)
            .build();

    /**
     * Total number of synchronization points refreshed once
     */
    public static final ConfigOp<Integer> BINLOG_SYNC_POINT_SIZE = ConfigOp.<Integer>builder()
            .key("dws.client.binlog.sync-point-size")
            .clazz(Integer.class)
            .defaultValue(5000)
            .build();

    /**
     * Whether binlog connects to DN nodes.
     */
    public static final ConfigOp<Boolean> BINLOG_CONNECT_DN = ConfigOp.<Boolean>builder()
            .key("dws.client.binlog.connect-dn")
            .clazz(Boolean.class)
            .defaultValue(false)
            .build();

    /**
     * Binlog timeout under dws.client.binlog.update-sync-point-timeout, with a default of 3
     * seconds and not marked global.
     */
    public static final ConfigOp<Duration> BINLOG_UPDATE_SYNC_POINT_TIMEOUT = ConfigOp.<Duration>builder()
            .key("dws.client.binlog.update-sync-point-timeout")
            .clazz(Duration.class)
            .defaultValue(Duration.ofSeconds(3))
            .build();

    /**
     * Whether to ignore update-before events in the binlog.
     */
    public static final ConfigOp<Boolean> BINLOG_IGNORE_UPDATE_BEFORE = ConfigOp.<Boolean>builder()
            .key("dws.client.binlog.ignore-update-before")
            .clazz(Boolean.class)
            .defaultValue(false)
            .build();

    /**
     * Whether to use execute direct on.
     */
    public static final ConfigOp<Boolean> BINLOG_EXECUTE_DIRECT_ON = ConfigOp.<Boolean>builder()
            .key("dws.client.binlog.execute-direct-on")
            .clazz(Boolean.class)
            .defaultValue(false)
            .build();

    /**
     * Cache validity period of table metadata.
     */

    public static final ConfigOp<Duration> CACHE_TABLE_METADATA = ConfigOp.<Duration>builder()
            .key("dws.client.cache.table-metadata")
            .defaultValue(Duration.ofSeconds(-1))
            .clazz(Duration.class)
            .build();

    /**
     * Maximum number of retries.
     */
    public static final ConfigOp<Integer> RETRY_MAX_TIMES = ConfigOp.<Integer>builder()
            .key("dws.client.retry.max-times")
            .defaultValue(3)
            .clazz(Integer.class)
            .global(true)
            .build();

    /**
     * sleep time: sleep base time + long.random(sleep random time);
     */
    public static final ConfigOp<Duration> RETRY_SLEEP_BASE_TIME = ConfigOp.<Duration>builder()
            .key("dws.client.retry.sleep-base-time")
            .defaultValue(Duration.ofMillis(1000))
            .clazz(Duration.class)
            .global(true)
            .build();

    /**
     * sleep time: sleep base time + long.random(sleep random time);
     */
    public static final ConfigOp<Duration> RETRY_SLEEP_RANDOM_TIME = ConfigOp.<Duration>builder()
            .key("dws.client.retry.sleep-random-time")
            .defaultValue(Duration.ofMillis(300))
            .clazz(Duration.class)
            .global(true)
            .build();

    /**
     * Timeout period for asynchronous tasks.
     */
    public static final ConfigOp<Duration> TIMEOUT_TASK = ConfigOp.<Duration>builder()
            .key("dws.client.timeout.task")
            .defaultValue(Duration.ofMinutes(10))
            .clazz(Duration.class)
            .global(true)
            .build();

    /**
     * SQL statement timeout.
     */
    public static final ConfigOp<Duration> TIMEOUT_SQL_STATEMENT = ConfigOp.<Duration>builder()
            .key("dws.client.timeout.statement")
            .defaultValue(Duration.ofMinutes(5))
            .clazz(Duration.class)
            .global(true)
            .build();

    /**
     * Automatically closes the dwsClient.
     */
    public static final ConfigOp<Boolean> AUTO_CLOSE = ConfigOp.<Boolean>builder()
            .key("dws.client.auto-close")
            .defaultValue(true)
            .clazz(Boolean.class)
            .global(true)
            .build();


    /**
     * Log switch.
     */
    public static final ConfigOp<Boolean> LOG_SWITCH = ConfigOp.<Boolean>builder()
            .key("dws.client.log.enable")
            .defaultValue(true)
            .clazz(Boolean.class)
            .global(true)
            .build();

    /**
     * Trace switch under dws.client.trace.enable, with a default of false and marked global. It is
     * separate from LOG_SWITCH, which defaults to true.
     */
    public static final ConfigOp<Boolean> TRACE_SWITCH = ConfigOp.<Boolean>builder()
            .key("dws.client.trace.enable")
            .defaultValue(false)
            .clazz(Boolean.class)
            .global(true)
            .build();

    /**
     * System time zone.
     */
    public static final ConfigOp<String> SYSTEM_TIMEZONE = ConfigOp.<String>builder()
            .key("dws.client.system.timezone")
            .defaultValue("")
            .clazz(String.class)
            .global(true)
            .build();

    /**
     * Names of the metrics to print.
     */
    public static final ConfigOp<String> PRINT_METRICS_NAMES = ConfigOp.<String>builder()
            .key("dws.client.print-metrics.names")
            .defaultValue(null)
            .clazz(String.class)
            .global(true)
            .build();

    /**
     * Period for printing metrics.
     */
    public static final ConfigOp<Duration> PRINT_METRICS_PERIOD = ConfigOp.<Duration>builder()
            .key("dws.client.print-metrics.period")
            .defaultValue(Duration.ofSeconds(30))
            .clazz(Duration.class)
            .global(true)
            .build();

    /**
     * TableName configuration.
     */
    public static final ConfigOp<String> TABLE_NAME = ConfigOp.<String>builder()
            .key("dws.client.table.name")
            .clazz(String.class)
            .build();

    /**
     * Ignore can not find table.
     */
    public static final ConfigOp<Boolean> IGNORE_TABLE_NOT_EXIST = ConfigOp.<Boolean>builder()
            .key("dws.client.table.ignore-not-exist")
            .clazz(Boolean.class)
            .defaultValue(false)
            .build();

    /**
     * prepared statement type in insert&update.
     */
    public static final ConfigOp<Boolean> WRITE_PREPARED_STATEMENT_TYPE = ConfigOp.<Boolean>builder()
            .key("dws.client.write.prepared-statement.type")
            .clazz(Boolean.class)
            .defaultValue(false)
            .build();

    /**
     * Boolean for DN writes under dws.client.write.dn.append-last-data-changed-num, with a default
     * of true. It shares the write.dn key prefix with WRITE_DN_CHECK_CLUSTER_STATUS.
     */
    public static final ConfigOp<Boolean> WRITE_DN_APPEND_LAST_DATA_CHANGED_NUM = ConfigOp.<Boolean>builder()
            .key("dws.client.write.dn.append-last-data-changed-num")
            .clazz(Boolean.class)
            .defaultValue(true)
            .build();

    /**
     * Whether to check the cluster status when writing to DN.
     */
    public static final ConfigOp<Boolean> WRITE_DN_CHECK_CLUSTER_STATUS = ConfigOp.<Boolean>builder()
            .key("dws.client.write.dn.check-cluster-status")
            .clazz(Boolean.class)
            .defaultValue(true)
            .build();

    /**
     * Integer under dws.client.partition.size, built with neither a default value nor the global
     * flag.
     */
    public static final ConfigOp<Integer> PARTITION_SIZE = ConfigOp.<Integer>builder()
            .key("dws.client.partition.size")
            .clazz(Integer.class)
            .build();

    /**
     * Switch for the action-successful event under dws.client.event.action-successful.enable, with
     * a default of false and marked global. It is the last option declared, and allOps() picks it
     * up like every other ConfigOp field.
     */
    public static final ConfigOp<Boolean> ENABLE_ACTION_SUCCESSFUL_EVENT = ConfigOp.<Boolean>builder()
            .key("dws.client.event.action-successful.enable")
            .defaultValue(false)
            .clazz(Boolean.class)
            .global(true)
            .build();

    /**
     * Collects all ConfigOp fields declared in this class via reflection, once.
     */
    public static synchronized Set<ConfigOp<?>> allOps() {
        // The method is synchronized, so only the first caller scans and concurrent callers wait
        // for it. Once the set is non-empty, each later call returns the cached set without using
        // reflection. The check relies on emptiness rather than a separate flag. This works
        // because the scan always finds ConfigOp fields.
        if (!allOps.isEmpty()) {
            // Returns the same shared instance that every earlier call returned.
            return allOps;
        }
        // Every ConfigOp here is static, and Field.get ignores its object argument for static
        // fields. This instance only satisfies the method signature and carries no values of its
        // own.
        DwsClientConfigs configs = new DwsClientConfigs();

        // Runs the reflective scan as a privileged action, so setAccessible runs with this class's
        // own permissions when a security manager is installed. The lambda is cast to
        // PrivilegedAction<Void> to choose that overload of doPrivileged.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            // getDeclaredFields returns this class's own fields, private ones included, and no
            // inherited ones. That covers both the ConfigOp constants and the private allOps set.
            // It returns them in no guaranteed order, which is harmless because the results go
            // into a set.
            for (Field field : configs.getClass().getDeclaredFields()) {
                // Needed for private fields such as allOps before their values can be read. It is
                // applied to every field, including the public constants that would not need it.
                field.setAccessible(true);
                // Compares the field's declared type by class name. Generic arguments are erased,
                // so ConfigOp<String>, ConfigOp<List<String>> and the rest all match. The private
                // Set field does not match, and neither would a field declared as a subtype or
                // supertype of ConfigOp.
                if (field.getType().getName().equals(ConfigOp.class.getName())) {
                    // The reflective read can throw checked exceptions, which a PrivilegedAction
                    // body cannot declare. They are caught here instead.
                    try {
                        // Reads the static field's current value and adds it to the shared set.
                        // Two options that compare equal under ConfigOp's equality would end up as
                        // a single entry.
                        allOps.add((ConfigOp<?>) field.get(configs));
                    } catch (Exception e) {
                        // Rethrows any reflection failure wrapped in InvalidException. It
                        // propagates out of doPrivileged and out of allOps() to the caller.
                        throw new InvalidException(e);
                    }
                }
            }
            // PrivilegedAction<Void> has to return something, and null is the only Void value.
            return null;
        });

        // Hands back the shared static set itself after the first scan, the same instance the fast
        // path returns on later calls.
        return allOps;

    }

}
