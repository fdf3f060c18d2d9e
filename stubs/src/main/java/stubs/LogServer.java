// Stand-in for the log collection server that QNFileLogHelper uploads log files to: an HTTP server
// on 127.0.0.1 that takes a POST of gzip'd JSON with a token in its query, unpacks the JSON and
// keeps it. A post without a token is refused (401), one that is not JSON too (400).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class LogServer extends LoopbackServer {
    private final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    /** The JSON bodies taken so far. */
    public List<JSONObject> getReports() {
        return reports;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String token = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("token=")) {
                token = pair.substring(6);
            }
        }
        InputStream body = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, "text/plain", "POST only");
        } else if (token == null || token.isEmpty()) {
            reply(exchange, 401, "text/plain", "token required");
        } else {
            try {
                reports.add(new JSONObject(text));
                reply(exchange, 200, "application/json", "{}");
            } catch (JSONException e) {
                reply(exchange, 400, "text/plain", "not JSON: " + e.getMessage());
            }
        }
    }
}
