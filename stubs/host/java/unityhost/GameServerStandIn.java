package unityhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the game's servers (game token, placement whitelist, cross-sell list and its images,
 * telemetry, consent, analytics, KT): one small HTTP server on 127.0.0.1 at an ephemeral port, started
 * by the host example and by tests, never by the app. It records each request it gets. Data files are
 * read from stubs/host/data under the working directory (the project root under Maven).
 */
public class GameServerStandIn
{
    /** One request as the server got it. */
    public static class Request
    {
        public final String method;
        public final String path; // path with "?query" when there is one
        public final String body;

        Request(String method, String path, String body)
        {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString()
        {
            return method + " " + path + " " + body;
        }
    }

    private static final String PLACEMENTS = "^/scenario/v1/scenario/gametoken/[^/]+/placements$";
    private static final String CROSS_SELL = "^/scenario/v1/scenario/gametoken/[^/]+/crossSellButtons$";

    private final File mData = new File("stubs/host/data");
    private final List<Request> mRequests = new ArrayList<Request>();
    private final Map<String, Integer> mFailures = new LinkedHashMap<String, Integer>();
    private int mRead = 0;
    private HttpServer mServer;

    /** Starts a new server; stop() it when done. */
    public static GameServerStandIn start() throws IOException
    {
        GameServerStandIn standIn = new GameServerStandIn();
        standIn.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.mServer.createContext("/", standIn::handle);
        standIn.mServer.start();
        return standIn;
    }

    public String baseUrl()
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    /** Every request so far, in order. */
    public synchronized List<Request> requests()
    {
        return new ArrayList<Request>(mRequests);
    }

    /** The requests since the last call of newRequests(). */
    public synchronized List<Request> newRequests()
    {
        List<Request> list = new ArrayList<Request>(mRequests.subList(mRead, mRequests.size()));
        mRead = mRequests.size();
        return list;
    }

    /** From now on, requests whose path starts with prefix answer status with an empty body. */
    public synchronized void failPath(String prefix, int status)
    {
        mFailures.put(prefix, status);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Integer failure = null;
        synchronized (this)
        {
            mRequests.add(new Request(exchange.getRequestMethod(), query == null ? path : path + "?" + query, body));
            for (Map.Entry<String, Integer> entry : mFailures.entrySet())
            {
                if (path.startsWith(entry.getKey()))
                {
                    failure = entry.getValue();
                }
            }
        }
        String method = exchange.getRequestMethod();
        if (failure != null)
        {
            answer(exchange, failure, "text/plain", new byte[0]);
        }
        else if (method.equals("POST") && path.equals("/identity/gameTokens"))
        {
            if (body.contains("gameExternalId"))
            {
                answer(exchange, 200, "application/json", ("{\"token\": \"" + UUID.randomUUID() + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            else
            {
                answer(exchange, 400, "text/plain", new byte[0]);
            }
        }
        else if (method.equals("GET") && path.matches(PLACEMENTS))
        {
            answer(exchange, 200, "application/json", Files.readAllBytes(new File(mData, "whitelist.json").toPath()));
        }
        else if (method.equals("GET") && path.matches(CROSS_SELL))
        {
            String list = new String(Files.readAllBytes(new File(mData, "crosssell.json").toPath()), StandardCharsets.UTF_8);
            answer(exchange, 200, "application/json", list.replace("$server", baseUrl()).getBytes(StandardCharsets.UTF_8));
        }
        else if (method.equals("GET") && path.startsWith("/images/"))
        {
            File image = new File(new File(mData, "images"), path.substring("/images/".length()));
            if (image.isFile())
            {
                answer(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
            }
            else
            {
                answer(exchange, 404, "text/plain", new byte[0]);
            }
        }
        else
        {
            answer(exchange, 200, "text/plain", new byte[0]);
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        }
        exchange.close();
    }
}
