/*
 * A JUnit rule that runs an HTTP server on the loopback address for one test and records each
 * request it gets. before() starts the server on a free port and publishes its base URL to the
 * UrlResources shadow, which then answers R.string.url with it, so Main talks to this server.
 * after() clears that URL first and then stops the server. Every request gets a 200 OK reply and
 * is queued for take() to return in arrival order.
 */
package com.fenvania.tpvsports;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The portal, as a server of the test's own on this machine: R.string.url points at it while the test runs. */
public class PortalServer extends ExternalResource {
    /** One request the portal received. */
    static final class Request {
        String method;
        String uri;
        String authorization;
        String body;
    }

    /**
     * Filled on the server's handler thread and drained on the test thread, hence a blocking
     * queue.
     */
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private HttpServer server;
    String url;

    @Override
    protected void before() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.uri = exchange.getRequestURI().toString();
            request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // The body is read in full before replying. The request is queued only after the reply
            // is sent and the exchange closed, so take() returns requests whose answer has already
            // gone out.
            request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
            requests.add(request);
        });
        server.start();
        // Built from the bound port, with a trailing slash so page names can be appended directly.
        url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        UrlResources.url = url;
    }

    @Override
    protected void after() {
        // Cleared before stopping, so later reads of R.string.url fall back to the real string.
        UrlResources.url = null;
        server.stop(0);
    }

    /** The next request the portal receives, waiting up to 10 s. */
    Request take() throws InterruptedException {
        // An empty queue after 10 s fails the test with the message below.
        Request request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("the portal received no request", request);
        return request;
    }

    /** Answers R.string.url with the server's address while a PortalServer runs. */
    @Implements(Resources.class)
    public static class UrlResources extends ShadowResources {
        /**
         * Static so every shadow instance, one per Resources object, sees the rule's value;
         * volatile because the rule and the readers may run on different threads.
         */
        static volatile String url;
        @RealObject Resources resources;

        @Implementation
        protected CharSequence getText(int id) {
            // Any other id, or no running server, calls through to the real Resources.getText via
            // the reflector, skipping this shadow.
            return id == R.string.url && url != null ? url : reflector(TextReflector.class, resources).getText(id);
        }

        @ForType(Resources.class)
        interface TextReflector {
            @Direct
            CharSequence getText(int id);
        }
    }
}
