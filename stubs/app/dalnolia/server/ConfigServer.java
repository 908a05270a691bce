// Stand-in for the cloud-config server (a game's server, not rebuilt): on loopback, it answers
// POST /v2/checkUpdate {"configs": [{"id", "version"}]} with the configs it holds that are newer
// than the client's (or unknown to it), in ConfigLoader's JSON form. Configs come from files or
// from its caller; while fail is set it answers 500.
package app.dalnolia.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ConfigServer {
    private final Map<String, JSONObject> configs = new LinkedHashMap<>();
    private final HttpServer server;
    public final AtomicInteger requests = new AtomicInteger();
    public volatile boolean fail;

    public ConfigServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/checkUpdate", exchange -> {
            requests.incrementAndGet();
            int status = 500;
            byte[] answer = new byte[0];
            try (InputStream in = exchange.getRequestBody()) {
                JSONArray known = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONArray("configs");
                Map<String, Integer> versions = new LinkedHashMap<>();
                for (int i = 0; known != null && i < known.length(); i++) {
                    versions.put(known.getJSONObject(i).getString("id"), known.getJSONObject(i).optInt("version", -1));
                }
                JSONArray newer = new JSONArray();
                synchronized (configs) {
                    for (JSONObject config : configs.values()) {
                        Integer version = versions.get(config.getString("id"));
                        if (version == null || config.optInt("version", 0) > version) {
                            newer.put(config);
                        }
                    }
                }
                if (!fail) {
                    status = 200;
                    answer = newer.toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                answer = e.toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The server's base address, e.g. http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds or replaces the configs of a JSON array. */
    public void put(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        synchronized (configs) {
            for (int i = 0; i < array.length(); i++) {
                configs.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i));
            }
        }
    }

    public void load(File file) throws Exception {
        put(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop(0);
    }
}
