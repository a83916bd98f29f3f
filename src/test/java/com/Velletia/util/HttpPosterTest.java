/*
 * Runs HttpPoster against a local com.sun.net.httpserver server, which the JVM's HTTP proxy
 * properties point at, so posts to the app's own host arrive here. The handler keeps the last
 * request body in the static body field and picks its reply by the path's ending. ok.php gets the
 * success header, refused.php an error code and message, down.php status 503, and any other path a
 * bare 200. Outcome records what HttpPoster reports through ResponseListener, and each test reads
 * it as soon as post returns.
 */
package com.Velletia.util;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.io.HttpConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** HttpPoster's form encoding and its success, refusal, HTTP error and network failure branches. */
public class HttpPosterTest {
    static HttpServer server;
    static String body;

    /** Records what HttpPoster hands back. */
    static class Outcome implements ResponseListener {
        String okHeader;
        /**
         * Starts at -1 so a reported 0 can be told apart from onResult never having run.
         */
        int code = -1;
        String message;
        boolean failed;

        public void onResponse(HttpConnection connection) throws java.io.IOException {
            okHeader = connection.getHeaderField("X-Velletia-Ok");
        }

        public void onResult(int errorCode, StringBuffer errorMessage, boolean failed) {
            this.code = errorCode;
            this.message = errorMessage == null ? null : errorMessage.toString();
            this.failed = failed;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, and the port actually bound is read back from
        // getAddress for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // ISO-8859-1 turns each byte into one char, so the percent-encoded body compares
            // exactly with the form string.
            for (int b; (b = in.read()) != -1;) {
                buf.write(b);
            }
            body = buf.toString("ISO-8859-1");
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            if (path.endsWith("ok.php")) {
                exchange.getResponseHeaders().set("X-Velletia-Ok", "1");
            } else if (path.endsWith("refused.php")) {
                exchange.getResponseHeaders().set("X-Velletia-ErrorCode", "402");
                exchange.getResponseHeaders().set("X-Velletia-Error", "Please sign in again.");
            } else if (path.endsWith("down.php")) {
                status = 503;
            }
            // A length of -1 sends no response body, so status and headers carry the whole result.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    static Outcome post(String service, String form) throws Exception {
        Outcome outcome = new Outcome();
        // The host and port in this URL are never dialed themselves; the proxy setting routes the
        // request to the local server, which looks only at the path's end.
        new HttpPoster(outcome).post("http://www.callservice.example:80/mobile/" + service, form);
        return outcome;
    }

    @Test
    public void everythingButLettersAndDigitsIsPercentEncoded() throws Exception {
        HttpPoster poster = new HttpPoster(new Outcome());
        StringBuffer form = new StringBuffer();
        // Every byte that is not a letter or digit becomes '%' and two lowercase hex digits: '+'
        // gives %2b, '.' gives %2e and a space gives %20. ë gives the single escape %eb, while Ō
        // and 東 go out as their UTF-8 byte sequences.
        poster.appendParameter(form, "To", "a+b/c=d e@x.com");
        poster.addParameter(form, "Name", "Zoë\n");
        // A null value adds nothing, not even the '&' separator.
        poster.appendParameter(form, "Skipped", null);
        poster.appendParameter(form, "City", "Ōsaka東");
        assertEquals("To=a%2bb%2fc%3dd%20e%40x%2ecom&Name=Zo%eb%0a&City=%c5%8csaka%e6%9d%b1", form.toString());
        post("ok.php", form.toString());
        // The server receives exactly the encoded form, so post sends the form string unchanged.
        assertEquals(form.toString(), body);
    }

    @Test
    public void successHandsOnTheConnectionThenReportsNoFailure() throws Exception {
        Outcome outcome = post("ok.php", "a=1");
        // The ok header is read inside onResponse, so its value shows the connection was handed
        // over on success.
        assertEquals("1", outcome.okHeader);
        assertFalse(outcome.failed);
    }

    @Test
    public void aRefusalReportsTheServersCodeAndMessage() throws Exception {
        Outcome outcome = post("refused.php", "a=1");
        // The refused reply has no ok header, and its X-Velletia-ErrorCode and X-Velletia-Error
        // values come back as code and message.
        assertNull(outcome.okHeader);
        assertTrue(outcome.failed);
        assertEquals(402, outcome.code);
        assertEquals("Please sign in again.", outcome.message);
        // silent.php gets a bare 200 with neither the ok header nor the error headers, which
        // HttpPoster reports as code 0 and "system busy".
        outcome = post("silent.php", "a=1");
        assertEquals(0, outcome.code);
        assertEquals("system busy", outcome.message);
    }

    @Test
    public void httpErrorsAndUnreachableServersFail() throws Exception {
        Outcome outcome = post("down.php", "a=1");
        assertTrue(outcome.failed);
        // A non-200 status fails with the status number appended to the message.
        assertEquals("network connect failed. responsecode : 503", outcome.message);

        int closed;
        // Binding port 0 and closing the socket at once leaves a port that likely has no listener,
        // so the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closed));
        try {
            outcome = post("ok.php", "a=1");
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        assertTrue(outcome.failed);
        assertEquals("cannot access network", outcome.message);
    }
}
