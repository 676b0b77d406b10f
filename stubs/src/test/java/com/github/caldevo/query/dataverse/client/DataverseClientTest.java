package com.github.caldevo.query.dataverse.client;

import com.alibaba.fastjson.JSONObject;
import com.github.caldevo.query.dataverse.config.DataverseConfig;
import com.github.caldevo.query.dataverse.exception.DataverseAuthException;
import com.github.caldevo.query.dataverse.exception.DataverseConnectionException;
import com.github.caldevo.query.dataverse.exception.DataverseQueryException;
import com.github.caldevo.query.dataverse.exception.EntityNotFoundException;
import com.github.caldevo.query.stubs.DataverseStandIn;
import com.github.caldevo.query.stubs.StandInAuthProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataverseClientTest {

    private DataverseStandIn standIn;
    private DataverseClient client;
    private final AtomicInteger refreshes = new AtomicInteger();

    @BeforeEach
    void start() throws Exception {
        standIn = new DataverseStandIn(0);
        client = new DataverseClient(standIn.getUrl(), new StandInAuthProvider(standIn.getTokenUrl()) {
            @Override
            public synchronized String refreshToken() {
                refreshes.incrementAndGet();
                return super.refreshToken();
            }
        });
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    @Test
    void executesAQueryAndFollowsNextLink() {
        ODataQuery query = new ODataQuery("new_cases");
        query.setFilter("new_severity ge 2 and new_title ne 'O''Neil''s laptop'");
        query.setSelect("new_title,new_severity");
        query.setOrderBy("new_title");
        query.setCount(true);
        List<String> titles = new ArrayList<>();
        ODataResponse page = client.execute(query, null);
        assertEquals(3L, page.getCount());
        for (int pages = 1; ; pages++) {
            page.getValue().forEach(r -> titles.add(((JSONObject) r).getString("new_title")));
            if (page.getNextLink() == null) {
                assertEquals(2, pages);
                break;
            }
            page = client.execute(query, page.getNextLink());
        }
        assertEquals(Arrays.asList("New monitor", "Printer jammed", "VPN drops"), titles);
        assertEquals("High", client.execute(query, null).getValue().getJSONObject(1)
                .getString("new_severity@OData.Community.Display.V1.FormattedValue"));

        query.setTop(1);
        query.setExpand("new_customer");
        assertEquals(1, client.execute(query, null).getValue().size());

        ODataResponse one = client.get("contacts(5b0c1e9d-0000-4000-8000-0000000000a2)?$select=fullname");
        assertEquals("Bo Chen", one.getValue().getJSONObject(0).getString("fullname"));
        assertNull(one.getNextLink());
    }

    @Test
    void refreshesARejectedTokenOnce() {
        client.get("contacts");
        refreshes.set(0);
        standIn.revokeTokens();
        assertEquals(2, client.get("contacts").getValue().size());
        assertEquals(1, refreshes.get());

        DataverseClient stale = new DataverseClient(standIn.getUrl(), new StandInAuthProvider(standIn.getTokenUrl()) {
            @Override
            public String getAccessToken() {
                // Unlike the provider it extends, this one always hands out the revoked token. The
                // request retried after the single refresh is therefore rejected too, and the call
                // ends in DataverseAuthException with a second refresh counted.
                return "revoked";
            }

            @Override
            public synchronized String refreshToken() {
                refreshes.incrementAndGet();
                return super.refreshToken();
            }
        });
        assertThrows(DataverseAuthException.class, () -> stale.get("contacts"));
        assertEquals(2, refreshes.get());
    }

    @Test
    void mapsErrorsToExceptions() throws Exception {
        assertThrows(DataverseAuthException.class, () -> client.get("new_secrets"));
        EntityNotFoundException notFound = assertThrows(EntityNotFoundException.class, () -> client.get("new_nothing?$top=1"));
        assertEquals("new_nothing", notFound.getEntityName());
        DataverseQueryException badQuery = assertThrows(DataverseQueryException.class, () -> client.get("contacts?$filter=fullname%20eq"));
        assertTrue(badQuery.getUrl().endsWith("contacts?$filter=fullname%20eq"));
        assertThrows(DataverseQueryException.class, () -> client.post("contacts(5b0c1e9d-0000-4000-8000-0000000000a1)", "{}"));
        assertThrows(DataverseConnectionException.class, () -> client.get("new_outages"));

        DataverseConfig.HttpConfig http = new DataverseConfig.HttpConfig();
        http.setConnectTimeout(500);
        http.setReadTimeout(300);
        StandInAuthProvider auth = new StandInAuthProvider(standIn.getTokenUrl());
        // This socket is bound but never accepts, reads or answers, so the request can only end
        // through one of the timeouts set above.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DataverseClient slow = new DataverseClient("http://127.0.0.1:" + silent.getLocalPort(), auth, http);
            assertTrue(assertThrows(DataverseConnectionException.class, () -> slow.get("contacts")).getMessage().startsWith("Connection timeout"));
        }
        standIn.stop();
        DataverseClient unreachable = new DataverseClient(standIn.getUrl(), auth, http);
        assertThrows(DataverseConnectionException.class, () -> unreachable.get("contacts"));
    }
}
