/*
 * Ties a failure to the records it affected. It keeps a records list and an exceptions list in
 * step, so that index i of each describes the same record. fromAction turns an action's failed
 * result into this form, and merge concatenates two such failures.
 */
package com.taldenex.dws.client.exception;

import com.taldenex.dws.client.action.AbstractAction;
import com.taldenex.dws.client.action.PutAction;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.util.AssertUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DwsClientRecordException extends DwsClientException {

    private static final Logger log = LoggerFactory.getLogger(DwsClientRecordException.class);

    private final List<Record> records;
    private final List<DwsClientException> exceptions = new ArrayList<>();

    /**
     * Adds the same exception once per record, so both lists have equal length.
     */
    public DwsClientRecordException(DwsClientException e, final List<Record> records) {
        super(e.getCode(), e.getMessage(), e.getOriginal());
        this.records = records;
        for (int i = 0; i < records.size(); i++) {
            exceptions.add(e);
        }
    }

    /**
     * Appends into this instance's own records list, which must therefore be mutable. Both lists
     * grow by the other instance's aligned lists, so they stay paired by index.
     */
    public DwsClientRecordException merge(DwsClientRecordException e) {
        records.addAll(e.getRecords());
        exceptions.addAll(e.getExceptions());
        return this;
    }

    /**
     * Returns null when getResult completes without throwing. A record exception is returned
     * unchanged. Any other failure is converted and paired with the PutAction's records, and the
     * type check comes before the cast.
     */
    public static DwsClientRecordException fromAction(AbstractAction<?> action) throws DwsClientException {
        try {
            action.getResult();
        } catch (final DwsClientRecordException e) {
            log.error("action result exception.", e);
            return e;
        } catch (final DwsClientException clientException) {
            log.error("action result exception.", clientException);
            AssertUtil.isTrue(action instanceof PutAction, clientException);
            return new DwsClientRecordException(clientException, ((PutAction) action).getRecords());
        } catch (final Exception exception) {
            log.error("action result exception.", exception);
            final DwsClientException clientException = DwsClientException.fromException(exception);
            AssertUtil.isTrue(action instanceof PutAction, clientException);
            return new DwsClientRecordException(clientException, ((PutAction) action).getRecords());
        }
        return null;
    }

    public List<Record> getRecords() {
        return records;
    }

    public List<DwsClientException> getExceptions() {
        return exceptions;
    }
}
