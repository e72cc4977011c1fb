/*
 * Stand-in for the AppMon tracking server, for the tests and the example only:
 * it takes the tracks that Tracker posts and hands out tracking ids for Truid,
 * on 127.0.0.1 and the port it is given.
 */
package appmon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class AppMonServer
{
    private final HttpServer server;
    private final String key;
    private final BlockingQueue<String> tracks = new LinkedBlockingQueue<>();

    public AppMonServer(int port, String key) throws IOException
    {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/appMon/install.php", this::install);
        server.createContext("/newServing/tracking_id.php",
                exchange -> answer(exchange, "{\"truid\":\"" + UUID.randomUUID() + "\"}"));
        server.start();
    }

    private void install(HttpExchange exchange) throws IOException
    {
        if (!exchange.getRequestMethod().equals("POST"))
        {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("AppMonServer received " + body);
        tracks.add(body);
        if (key.equals(exchange.getRequestHeaders().getFirst("Authorization")))
        {
            answer(exchange, "{\"done\":true}");
        }
        else
        {
            answer(exchange, "{\"done\":false,\"msg\":\"unknown key\"}");
        }
    }

    private static void answer(HttpExchange exchange, String json) throws IOException
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /**
     * The JSON body of the next track received, or null when none comes within the time-out.
     */
    public String take(long timeoutSeconds) throws InterruptedException
    {
        return tracks.poll(timeoutSeconds, TimeUnit.SECONDS);
    }

    public void stop()
    {
        server.stop(0);
    }
}
