// Stand-in for the HTTP-DNS server (a game's server, not rebuilt): on loopback, GET /d?dn=NAME&type=A
// answers {"host", "type", "ttl", "ips": [...]} with NAME's addresses, from the table its caller
// gives or else the system resolver; a name it cannot resolve gets 404 {"error": ...}. It keeps
// the requests it received (path and query, and headers).
package app.httpdns.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpDnsServer {
    public final Map<String, List<String>> table = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<Map<String, List<String>>> headers = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public HttpDnsServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/d", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestURI().toString());
            headers.add(exchange.getRequestHeaders());
            String name = "";
            String type = "A";
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                if (kv[0].equals("dn")) name = value;
                if (kv[0].equals("type")) type = value;
            }
            int status = 200;
            JSONObject answer = new JSONObject();
            try {
                JSONArray ips = new JSONArray();
                List<String> known = table.get(name);
                if (known != null) {
                    known.forEach(ips::put);
                } else {
                    for (InetAddress address : InetAddress.getAllByName(name)) {
                        ips.put(address.getHostAddress());
                    }
                }
                answer.put("host", name).put("type", type).put("ttl", 60).put("ips", ips);
            } catch (Exception e) {
                status = 404;
                try {
                    answer.put("error", "cannot resolve " + name);
                } catch (Exception ignored) {
                }
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
