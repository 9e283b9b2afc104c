/*
 * Checks that HttpDownloader sends each request with the method, headers and body given in the
 * request and its extras. A loopback server records one line per request: method, Token header,
 * Content-Type and body. The three requests cover a plain GET with a header, a POST taken from the
 * method extra, and a PUT with a body extra.
 */
package com.alnerio;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.Extras;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class HttpDownloaderTest {

    @Test
    public void requestsGoOutWithTheirMethodBodyAndHeaders() throws Exception {
        // Copy-on-write because the server's handler thread adds entries while the test thread
        // reads them afterwards.
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Token") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " ["
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "]");
            // Length -1 means no response body, so each response can be closed at once.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/model.bmv";
            HttpDownloader downloader = new HttpDownloader();
            downloader.execute(new Downloader.ServerRequest(url, Collections.singletonMap("Token", "t1"),
                    new Extras(Collections.emptyMap()))).close();
            downloader.execute(new Downloader.ServerRequest(url, Collections.emptyMap(),
                    new Extras(Collections.singletonMap("method", "POST")))).close();
            downloader.execute(new Downloader.ServerRequest(url, Collections.emptyMap(),
                    new Extras(Map.of("method", "PUT", "body", "{\"id\":3}")))).close();
        } finally {
            server.stop(0);
        }
        // Content-Type is set for POST and PUT even without a body, and absent for GET.
        assertEquals(Arrays.asList("GET t1 null []", "POST null application/json;charset=UTF-8 []",
                "PUT null application/json;charset=UTF-8 [{\"id\":3}]"), seen);
    }
}
