/*
 * Runs HttpServiceForAnt against an in-process JDK HttpServer on a loopback port the system
 * chooses. The handler copies each request's method, URI, headers and body into static fields and
 * answers according to the path. Each test sends through a fresh service and then asserts on those
 * captured fields and on the returned XpoLogHttpResponse. The fields hold only the most recent
 * request, so each assertion has to follow the send it checks.
 */
package impl.httpServiceForAnt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpServiceForAntTest {

    /**
     * One server shared by all tests, started once before them and stopped once after them.
     */
    private static HttpServer server;
    private static String rootUrl;
    /**
     * Volatile because the handler runs on the server's own thread while the assertions read these
     * fields on the JUnit thread.
     */
    private static volatile String method;
    private static volatile String uri;
    private static volatile Headers headers;
    private static volatile byte[] body;

    /**
     * Recreated before every test, so general headers or a session kept by one test never reach
     * the next.
     */
    private HttpServiceForAnt service;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", HttpServiceForAntTest::handle);
        server.start();
        // Built from the port actually bound, which is only known once the server is created.
        rootUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Records the request, then answers by path: a login that issues a session, monitors that need
     * it, a foreign cookie, a 500 with a body, a 401 without one, and otherwise 200 with two lines.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        // Captured before any response is sent, so the fields are already set by the time
        // sendMessage returns in the test.
        method = exchange.getRequestMethod();
        uri = exchange.getRequestURI().toString();
        headers = exchange.getRequestHeaders();
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Loops until read reports the end of the stream. A request with no body leaves an
            // empty array, which sentBody turns into "".
            for (int n; (n = in.read(buffer)) > 0; ) {
                read.write(buffer, 0, n);
            }
            body = read.toByteArray();
        }
        // getPath drops the query, so "/echo?a=1" still reaches the default branch. endsWith lets
        // the login and monitor paths sit under any prefix, such as "/logeye/rest".
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        // The newline lets tests check that the service drops line breaks: this reply arrives as
        // "firstsecond".
        String reply = "first\nsecond";
        if (path.endsWith("/general/login")) {
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s1; Path=/");
            exchange.getResponseHeaders().add("Bearer", "t1");
        } else if (path.endsWith("/monitors")) {
            // Gives 200 only when the Cookie and Authorization headers equal exactly what login
            // issued. A Cookie header carrying any extra cookie fails the comparison.
            boolean session = "JSESSIONID=s1".equals(headers.getFirst("Cookie")) && "Bearer t1".equals(headers.getFirst("Authorization"));
            code = session ? 200 : 401;
            reply = session ? "[{\"name\":\"m1\"}]" : "no session";
        } else if (path.equals("/other-cookie")) {
            exchange.getResponseHeaders().add("Set-Cookie", "OTHER=x; Path=/");
        } else if (path.equals("/fail")) {
            code = 500;
            reply = "bad\nthing";
        } else if (path.equals("/unauthorized")) {
            // A length of -1 sends no body. The early return also skips the Replied header, so the
            // client can only fill content from the status message.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        // Added to every answer that reaches this point, so tests can check that response headers
        // are recorded.
        exchange.getResponseHeaders().add("Replied", "yes");
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void createService() {
        service = new HttpServiceForAnt();
        service.setBaseUrl(rootUrl);
        // Cleared so a test never sees an earlier request. If no request arrives, sentBody then
        // fails on the null body.
        body = null;
        headers = null;
    }

    /**
     * Sets only the URL and call type. The URL is a path that the service joins to the base URL
     * set in createService.
     */
    private static XpoLogHttpMessageProperties message(String url, CallType callType) {
        XpoLogHttpMessageProperties props = new XpoLogHttpMessageProperties();
        props.setUrl(url);
        props.setCallType(callType);
        return props;
    }

    private static String sentBody() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * Swaps System.out for an in-memory stream and restores the original in finally, even if the
     * runnable throws.
     */
    private static String captureOut(Runnable runnable) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            runnable.run();
        } finally {
            System.setOut(original);
        }
        return out.toString();
    }

    @Test
    public void mainLogsInAndPrintsTheMonitors() {
        // main is given the base under /logeye/rest. It logs in, fetches the monitors and prints
        // the status and body, and the handler's endsWith matches both paths.
        String printed = captureOut(() -> HttpServiceForAnt.main(new String[]{rootUrl + "/logeye/rest"}));
        String nl = System.lineSeparator();
        // Each printed line ends with the platform line separator, not a fixed "\n".
        assertEquals("code = 200" + nl + "text = [{\"name\":\"m1\"}]" + nl, printed);
    }

    @Test
    public void sendMessageJoinsUrlParamsAndHeadersAndFillsTheResponse() throws Exception {
        XpoLogHttpMessageProperties props = message("/echo", CallType.GET);
        props.getParams().put("a", "1");
        // Together with the ignore flags set below, the empty parameter and the empty header are
        // left out, as the expected URI "/echo?a=1" shows.
        props.getParams().put("empty", "");
        props.setIgnoreEmptyParams(true);
        props.getHeaderProperties().put("X-One", "1");
        props.getHeaderProperties().put("X-Same", "mine");
        props.getHeaderProperties().put("X-Empty", "");
        props.setIgnoreEmptyHeaders(true);
        // A general header overrides the message's own header of the same name: "general" is
        // expected, not "mine".
        service.addGeneralHeaderParam("X-Same", "general");

        XpoLogHttpResponse response = service.sendMessage(props);

        assertEquals("GET", method);
        assertEquals("/echo?a=1", uri);
        assertEquals("1", headers.getFirst("X-One"));
        assertEquals("general", headers.getFirst("X-Same"));
        assertFalse(headers.containsKey("X-Empty"));
        assertEquals(200, response.getStatusCode());
        // The two reply lines come back joined with no separator.
        assertEquals("firstsecond", response.getContent());
        assertEquals(Arrays.asList("yes"), response.getResponseHeaderFields().get("Replied"));
        // The response holds the same properties object that was passed in, not a copy.
        assertSame(props, response.getXpoLogHttpMessageProperties());
    }

    @Test
    public void errorAnswersTakeTheirContentFromTheErrorBodyOrTheStatusMessage() throws Exception {
        // For a 500 the content is read from the error body, again without line breaks:
        // "bad\nthing" becomes "badthing".
        XpoLogHttpResponse response = service.sendMessage(message("/fail", CallType.GET));
        assertEquals(500, response.getStatusCode());
        assertEquals("badthing", response.getContent());

        response = service.sendMessage(message("/unauthorized", CallType.GET));
        assertEquals(401, response.getStatusCode());
        // With no body, the content falls back to the status message, the standard reason phrase
        // for 401.
        assertEquals("Unauthorized", response.getContent());
    }

    @Test
    public void bodiesArriveAsSentOnPostAndPutButNotOnGet() throws Exception {
        JSONObject object = new JSONObject();
        object.put("k", "v");
        JSONArray array = new JSONArray();
        array.add(1L);
        array.add("two");
        Map<String, String> form = new LinkedHashMap<>();
        form.put("a", "1");
        form.put("b", "x y&z");
        // Each row gives the call type, the body type, the body object and the exact text the
        // server should receive. The LinkedHashMap keeps form order, and form encoding turns "x
        // y&z" into "x+y%26z". JSON_OBJECT also takes a JSONArray. On GET the body is not sent, so
        // the server reads "".
        Object[][] cases = {
            {CallType.POST, BodyContentType.STRING, "plain text", "plain text"},
            {CallType.PUT, BodyContentType.JSON_OBJECT, object, "{\"k\":\"v\"}"},
            {CallType.POST, BodyContentType.JSON_OBJECT, array, "[1,\"two\"]"},
            {CallType.PUT, BodyContentType.X_WWW_FORM_URL_ENCODED, form, "a=1&b=x+y%26z"},
            {CallType.GET, BodyContentType.STRING, "ignored", ""},
        };
        for (Object[] c : cases) {
            XpoLogHttpMessageProperties props = message("/echo", (CallType) c[0]);
            props.setBodyContentType((BodyContentType) c[1]);
            props.setMessageBody(c[2]);
            assertEquals(200, service.sendMessage(props).getStatusCode());
            // CallType's toString matches the HTTP method name that the server reports.
            assertEquals(c[0].toString(), method);
            assertEquals(c[3], sentBody());
        }

        // The values 0 and 0xff check that a byte array body is sent unchanged rather than as
        // text.
        byte[] bytes = {0, 1, (byte) 0xff};
        XpoLogHttpMessageProperties props = message("/echo", CallType.POST);
        props.setBodyContentType(BodyContentType.BYTE_ARRAY);
        props.setMessageBody(bytes);
        service.sendMessage(props);
        assertArrayEquals(bytes, body);
    }

    @Test
    public void bodyContentTypeFromStringIgnoresCaseAndFallsBackToString() {
        // Case is ignored, and an unknown name or null gives STRING instead of an error.
        assertEquals(BodyContentType.JSON_OBJECT, BodyContentType.fromString("json_Object"));
        assertEquals(BodyContentType.STRING, BodyContentType.fromString("xml"));
        assertEquals(BodyContentType.STRING, BodyContentType.fromString(null));
    }

    @Test
    public void sessionCookieAndBearerAreKeptAndSentLater() throws Exception {
        // The server sends the token in a header named Bearer. The later two-argument call returns
        // it as "Authorization: Bearer t1", together with the JSESSIONID cookie.
        service.sendMessage(message("/general/login", CallType.POST), true, true);
        XpoLogHttpResponse response = service.sendMessage(message("/monitors", CallType.GET));

        assertEquals("JSESSIONID=s1", headers.getFirst("Cookie"));
        assertEquals("Bearer t1", headers.getFirst("Authorization"));
        assertEquals(200, response.getStatusCode());
    }

    @Test
    public void aCookieThatIsNotJsessionidIsNotKept() throws Exception {
        // The answer sets only an OTHER cookie, and the next request then carries no Cookie header
        // at all.
        service.sendMessage(message("/other-cookie", CallType.GET), true, false);
        service.sendMessage(message("/echo", CallType.GET));
        assertFalse(headers.containsKey("Cookie"));
    }

    @Test
    public void builderSendsOneMessage() throws Exception {
        // The query parameter is added to the URL and the body string is sent as is. The String
        // form of setCallType takes the enum name.
        XpoLogHttpResponse response = service.createBuilder().setUrl("/echo").setCallType("PUT")
                .addQueryParam("q", "1").addHeaderParam("X-Built", "yes").addBodyParam("built body").execute();

        assertEquals(200, response.getStatusCode());
        assertEquals("PUT", method);
        assertEquals("/echo?q=1", uri);
        assertEquals("yes", headers.getFirst("X-Built"));
        assertEquals("built body", sentBody());

        service.createBuilder().setUrl("/echo").setCallType(CallType.POST).execute();
        assertEquals("POST", method);
        try {
            // Lowercase "post" is rejected with IllegalArgumentException rather than matched to
            // POST.
            service.createBuilder().setCallType("post");
            fail("a call type name must match exactly");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void skipConnectKeepsStatus200AndRecordsNoHeaders() throws Exception {
        XpoLogHttpMessageProperties props = message("/fail", CallType.GET);
        // With skipConnect, the 500 that /fail would give never reaches the response: the status
        // stays 200 and no headers are recorded.
        props.setSkipConnect(true);
        XpoLogHttpResponse response = service.sendMessage(props);
        assertEquals(200, response.getStatusCode());
        assertNull(response.getResponseHeaderFields());
    }

    @Test
    public void missingPropertiesUrlOrCallTypeFail() throws Exception {
        // Null properties return null rather than throwing.
        assertNull(service.sendMessage(null));
        // A null URL and a null call type must each throw, with a message starting "Missing
        // argument exception".
        for (XpoLogHttpMessageProperties props : Arrays.asList(message(null, CallType.GET), message("/echo", null))) {
            try {
                service.sendMessage(props);
                fail("expected a missing argument exception");
            } catch (Exception expected) {
                assertTrue(expected.getMessage().startsWith("Missing argument exception"));
            }
        }
    }

    @Test
    public void aRefusedConnectionIsPrintedAndReturnsThePartlyFilledResponse() throws Exception {
        int closedPort;
        // Binding and then closing the socket yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        service.setBaseUrl("http://127.0.0.1:" + closedPort);
        // A one-element array lets the lambda hand back the response.
        XpoLogHttpResponse[] response = new XpoLogHttpResponse[1];
        String printed = captureOut(() -> {
            try {
                response[0] = service.sendMessage(message("/echo", CallType.GET));
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so any exception is wrapped.
                throw new RuntimeException(e);
            }
        });
        // A failed connection is printed rather than thrown, and the response returned still has
        // status 0 and null content.
        assertTrue(printed, printed.startsWith("Plugin could not send HTTP request: Connection refused"));
        assertEquals(0, response[0].getStatusCode());
        assertNull(response[0].getContent());
    }
}
