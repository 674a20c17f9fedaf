/*
 * Client exception that carries the records an action failed on, each paired by index with the
 * exception for that record. fromAction builds one from an action's result, and merge combines
 * several into one.
 */
package com.taldenex.dws.client.exception;

import com.taldenex.dws.client.action.AbstractAction;
import com.taldenex.dws.client.action.PutAction;
import com.taldenex.dws.client.model.Record;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Exception with error records
 */
@Slf4j
@Getter
public class DwsClientRecordException extends DwsClientException {

    private final List<Record> records;

    private final List<DwsClientException> exceptions = new ArrayList<>();

    public DwsClientRecordException(DwsClientException e, List<Record> records) {
        super(e.getCode(), e.getMessage(), e.getOriginal());
        // Holds the caller's list itself, so later merges append into it and that list must accept
        // additions.
        this.records = records;
        // Adds e once per record, so exceptions.get(i) belongs to records.get(i); an empty record
        // list gives no entries.
        for (int i = 0; i < records.size(); i++) {
            this.exceptions.add(e);
        }
    }

    /**
     * Appends both lists together, which keeps the index pairing, and returns this so calls can be
     * chained.
     */
    public DwsClientRecordException merge(DwsClientRecordException e){
        records.addAll(e.getRecords());
        exceptions.addAll(e.getExceptions());
        return this;
    }

    /**
     * Returns null when the action succeeded. A failed PutAction becomes a record exception
     * covering all its records, while other actions rethrow the client exception.
     */
    public static DwsClientRecordException fromAction(AbstractAction<?> action)
            throws DwsClientException {
        try {
            action.getResult();
            return null;
        } catch (DwsClientRecordException e) {
            log.error("action result exception.", e);
            return e;
        } catch (DwsClientException clientException) {
            log.error("action result exception.", clientException);
            if (action instanceof PutAction) {
                return new DwsClientRecordException(clientException,
                        ((PutAction)action).getRecords());
            } else {
                throw clientException;
            }
        } catch (Exception exception) {
            log.error("action result exception.", exception);
            // Other exceptions are converted first, so they get the same PutAction handling as
            // client exceptions.
            DwsClientException clientException = DwsClientException.fromException(exception);
            if (action instanceof PutAction) {
                return new DwsClientRecordException(clientException,
                        ((PutAction)action).getRecords());
            } else {
                throw clientException;
            }
        }
    }
}
