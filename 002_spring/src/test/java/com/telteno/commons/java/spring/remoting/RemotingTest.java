/*
 * Runs HTTP invoker calls end to end: an exporter serves Service through an embedded Jetty server,
 * and proxies built by client() call it over HTTP. The tests cover plain and Optional arguments,
 * streams sent up and down, how server exceptions reach the caller, and retrying after a 401 when
 * a credentials updater is given. They also cover rows streamed from an H2 table as a list and a
 * map, checked both remotely and on the service directly. A shared counter makes the servlet
 * answer with 401 a chosen number of times before handing requests to the exporter.
 */
package com.telteno.commons.java.spring.remoting;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.telteno.commons.java.spring.remoting.httpinvoker.CredentialsUpdater;
import com.telteno.commons.java.spring.remoting.httpinvoker.HttpAuthenticationException;
import com.telteno.commons.java.spring.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor;
import com.telteno.commons.java.spring.remoting.httpinvoker.NullHttpInvocationObserver;
import com.telteno.commons.java.spring.remoting.httpinvoker.ReplacedException;
import com.telteno.commons.java.spring.remoting.httpinvoker.RetriableServerException;
import com.telteno.commons.java.spring.remoting.httpinvoker.StreamHttpInvokerProxyFactoryBean;
import com.telteno.commons.java.spring.remoting.httpinvoker.StreamHttpInvokerServiceExporter;
import com.telteno.commons.java.spring.remoting.streaming.MapSerializer;
import com.telteno.commons.java.spring.remoting.streaming.RowMappingListSerializer;
import com.telteno.commons.java.spring.remoting.streaming.StreamedObjectsUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.impl.client.HttpClients;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.dao.QueryTimeoutException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.util.LinkedMultiValueMap;

class RemotingTest {

    /**
     * The methods mix plain values, Optional, and InputStream or OutputStream parameters, which
     * the stream-aware invoker carries alongside the call.
     */
    public interface Api {
        Object echo(Object value);

        Optional<String> upper(Optional<String> value);

        String upload(InputStream in) throws IOException;

        void download(String text, OutputStream out) throws IOException;

        void fail(boolean transientCause);

        void names(OutputStream out);

        void namesById(OutputStream out);
    }

    static class Service implements Api {
        private final JdbcTemplate jdbc;

        Service(JdbcTemplate jdbc) {
            this.jdbc = jdbc;
        }

        public Object echo(Object value) {
            return value;
        }

        public Optional<String> upper(Optional<String> value) {
            return value.map(String::toUpperCase);
        }

        public String upload(InputStream in) throws IOException {
            return new String(in.readAllBytes(), UTF_8);
        }

        public void download(String text, OutputStream out) throws IOException {
            out.write(text.getBytes(UTF_8));
        }

        /**
         * The transient case wraps a QueryTimeoutException in an IllegalStateException. The tests
         * expect it to arrive as RetriableServerException, while the plain data failure arrives as
         * ReplacedException.
         */
        public void fail(boolean transientCause) {
            throw transientCause ? new IllegalStateException(new QueryTimeoutException("timeout")) : new DataRetrievalFailureException("gone");
        }

        public void names(OutputStream out) {
            // Each queried row is mapped to its name and handed to the serializer; finish is
            // called once the query has passed it every row.
            RowMappingListSerializer<String> serializer = new RowMappingListSerializer<>(out, (rs, row) -> rs.getString("name"));
            jdbc.query("select name from person order by id", serializer);
            serializer.finish();
        }

        public void namesById(OutputStream out) {
            // Subclassed to turn each row into a map entry from id to name.
            MapSerializer<Integer, String> serializer = new MapSerializer<>(out) {
                @Override
                protected Map.Entry<Integer, String> mapRow(ResultSet rs) throws SQLException {
                    return Map.entry(rs.getInt("id"), rs.getString("name"));
                }
            };
            jdbc.query("select id, name from person", serializer);
            serializer.finish();
        }
    }

    /**
     * Counts the upcoming requests the servlet answers with 401. getAndDecrement lets 1 reject one
     * request and 2 reject two; at zero or below, every request passes.
     */
    private static final AtomicInteger unauthorizedResponses = new AtomicInteger();
    private static EmbeddedDatabase database;
    private static Service service;
    private static Server server;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        // A unique name keeps this class's data apart from other embedded H2 databases in the same
        // JVM.
        database = new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).generateUniqueName(true).build();
        JdbcTemplate jdbc = new JdbcTemplate(database);
        jdbc.execute("create table person (id int, name varchar(20))");
        jdbc.update("insert into person values (1, 'Ann'), (2, 'Bob')");
        service = new Service(jdbc);

        StreamHttpInvokerServiceExporter exporter = new StreamHttpInvokerServiceExporter();
        exporter.setService(service);
        exporter.setServiceInterface(Api.class);
        // Called by hand because no Spring context manages the exporter here.
        exporter.afterPropertiesSet();
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
                if (unauthorizedResponses.getAndDecrement() > 0) {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                } else {
                    exporter.handleRequest(request, response);
                }
            }
        }), "/*");
        // Port 0 lets the system choose a free port, which is read back from the connector to
        // build the URL.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(handler);
        server.start();
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/api";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        database.shutdown();
    }

    /**
     * With a null updater a 401 fails the call. With an updater, the tests expect it to receive
     * the URL and the call to be retried once.
     */
    private static Api client(CredentialsUpdater credentialsUpdater) {
        StreamHttpInvokerProxyFactoryBean factory = new StreamHttpInvokerProxyFactoryBean(() -> url);
        factory.setServiceInterface(Api.class);
        factory.setHttpInvokerRequestExecutor(new HttpComponentsHttpInvokerRequestExecutor(HttpClients.createDefault(), credentialsUpdater,
                NullHttpInvocationObserver.nullHttpInvocationsActivityObserver()));
        factory.afterPropertiesSet();
        return (Api) factory.getObject();
    }

    @Test
    void callsTheExportedServiceWithArgumentsAndStreams() throws IOException {
        Api api = client(null);
        assertEquals(List.of("a", 1), api.echo(List.of("a", 1)));
        assertEquals(Optional.of("ABC"), api.upper(Optional.of("abc")));
        // An empty Optional must survive the round trip as well as a present one.
        assertEquals(Optional.empty(), api.upper(Optional.empty()));
        assertEquals("streamed up", api.upload(new ByteArrayInputStream("streamed up".getBytes(UTF_8))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        api.download("streamed down", out);
        assertEquals("streamed down", out.toString(UTF_8));
    }

    @Test
    void remoteErrorsArriveAsTheCallerCanReadThem() {
        Api api = client(null);
        // The plain failure arrives as ReplacedException, whose message is the original class name
        // and message. The transient one arrives as RetriableServerException, with the
        // IllegalStateException as cause and the replaced timeout below it.
        assertEquals(DataRetrievalFailureException.class.getName() + ": gone", assertThrows(ReplacedException.class, () -> api.fail(false)).getMessage());
        RetriableServerException retriable = assertThrows(RetriableServerException.class, () -> api.fail(true));
        assertInstanceOf(IllegalStateException.class, retriable.getCause());
        assertInstanceOf(ReplacedException.class, retriable.getCause().getCause());

        // A single 401 with no updater surfaces as RemoteAccessException caused by
        // HttpAuthenticationException.
        unauthorizedResponses.set(1);
        assertInstanceOf(HttpAuthenticationException.class, assertThrows(RemoteAccessException.class, () -> api.echo("x")).getCause());
        List<String> updatedUrls = new ArrayList<>();
        unauthorizedResponses.set(1);
        // With an updater, the one 401 leads to a call with the URL and a successful retry.
        assertEquals("x", client(updatedUrls::add).echo("x"));
        assertEquals(List.of(url), updatedUrls);
        // Two 401s in a row are expected to fail even with an updater.
        unauthorizedResponses.set(2);
        assertThrows(RemoteAccessException.class, () -> client(updatedUrls::add).upload(new ByteArrayInputStream("up".getBytes(UTF_8))));

        // Echoing a LinkedMultiValueMap is expected to fail with RemoteAccessException, although
        // echo accepts any Object.
        assertThrows(RemoteAccessException.class, () -> api.echo(new LinkedMultiValueMap<>()));
    }

    @Test
    void streamsQueriedRowsAsListsAndMaps() {
        // Each query runs once through the remote proxy and once on the service itself, so both
        // paths must give the same list and map.
        for (Api target : List.of(client(null), service)) {
            assertEquals(List.of("Ann", "Bob"), StreamedObjectsUtils.queryList(String.class, target::names));
            assertEquals(Map.of(1, "Ann", 2, "Bob"), StreamedObjectsUtils.queryMap(Integer.class, String.class, target::namesById));
        }
    }
}
