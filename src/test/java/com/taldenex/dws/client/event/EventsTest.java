/*
 * Checks two paths of the client's event handling: a table-change event makes the client reread
 * its cached schema only when the distribution carried by the event differs from the cached one,
 * and a flushed write publishes an ActionSuccessfulEvent only when ENABLE_ACTION_SUCCESSFUL_EVENT
 * is on. Events is static state shared by every test. publish queues an event, subscribe() returns
 * null once nothing is queued, and subscribe with a millisecond argument is given that long to
 * yield one, so each test drains the queue before it expects its own event.
 */
package com.taldenex.dws.client.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldenex.dws.client.DwsClient;
import com.taldenex.dws.client.StubServer;
import com.taldenex.dws.client.config.DwsClientConfigs;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableDistributionInfo;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.util.JdbcUtil;

import java.sql.Connection;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class EventsTest {
    /**
     * Opens a fresh connection for each call, so the returned info is what the server holds at
     * that moment rather than what the client cached.
     */
    private static TableDistributionInfo distribution(TableName name) throws Exception {
        try (Connection conn = StubServer.connect()) {
            return JdbcUtil.getTableDistributionInfo(conn, name);
        }
    }

    @Test
    void tableChangeRereadsTheSchemaOnlyWhenTheDistributionChanged() throws Exception {
        TableName name = TableName.valueOf("events_change");
        StubServer.exec("drop table if exists events_change", "create table events_change (a int primary key, b int)");
        try (DwsClient client = new DwsClient(StubServer.config().build())) {
            TableSchema before = client.getTableSchema(name);
            // The event carries the same distribution the cached schema was built from, so the
            // handler must keep the cached object; assertSame checks identity, not equality.
            Events.handler(new TableChangeEvent(distribution(name)), client);
            assertSame(before, client.getTableSchema(name));

            // Moving the primary key from a to b changes the distribution key, the difference the
            // handler reacts to.
            StubServer.exec("alter table events_change drop constraint events_change_pkey, add primary key (b)");
            // Empties the shared queue so the subscribe call below returns this test's event and
            // not one left by another test.
            while (Events.subscribe() != null) {
                // drain events of other tests
            }
            Events.publish(new TableChangeEvent(distribution(name)));
            Events.handler(Events.subscribe(1000), client);
            TableSchema after = client.getTableSchema(name);
            assertNotSame(before, after);
            assertEquals(Collections.singletonList("b"), after.getPrimaryKeyNames());
            // Distribution keys are column positions; b is the second column, hence 1.
            assertEquals(Collections.singletonList(1), after.getTableDistributionInfo().getDistributeKeys());
        }
    }

    @Test
    void committedBatchPublishesActionSuccessfulEventOnlyWhenEnabled() throws Exception {
        TableName name = TableName.valueOf("events_success");
        StubServer.exec("drop table if exists events_success", "create table events_success (id int primary key)");
        while (Events.subscribe() != null) {
            // drain events of other tests
        }
        // Each run writes a different id (1, then 2), so the second write adds a row instead of
        // hitting the first run's key.
        for (boolean enabled : new boolean[] {true, false}) {
            try (DwsClient client = new DwsClient(StubServer.config()
                    .with(DwsClientConfigs.ENABLE_ACTION_SUCCESSFUL_EVENT, enabled).build())) {
                client.write(new Record(client.getTableSchema(name)).setValue("id", enabled ? 1 : 2, false));
                client.flush();
            }
            // The disabled run waits only 500 ms because no event is expected; the enabled run
            // allows up to 5000 ms for the flush to report.
            IEvent event = Events.subscribe(enabled ? 5000 : 500);
            if (enabled) {
                assertTrue(event instanceof ActionSuccessfulEvent);
                assertEquals(name, ((ActionSuccessfulEvent) event).getActionContext().getTableSchema().getTableName());
            } else {
                assertNull(event);
            }
        }
    }
}
