package raceserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Race-server stand-in: the app's back end can't be had here, so this small server answers the
 * paths of Utils/Constants.java and the config path api/config/endpoint.php on 127.0.0.1. It
 * keeps organisers, calendars, pilots and parameters from its data file (race-data.json), and
 * the devices and passes that it receives; every answer is computed from those.
 */
public class RaceServer {

    private final JsonObject data;
    private final JsonArray dispositius = new JsonArray();
    private final JsonArray curses = new JsonArray();
    private final HttpServer http;
    private HttpsServer https;

    /** Serves plain HTTP on 127.0.0.1:port (0: any free port). */
    public RaceServer(Path dataFile, int port) throws IOException {
        data = new Gson().fromJson(Files.readString(dataFile), JsonObject.class);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Also serves over TLS on 127.0.0.1:443, with the key in a PKCS12 key store. */
    public void serveTls(Path keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
    }

    public void stop() {
        http.stop(0);
        if (https != null) https.stop(0);
    }

    /** The passes received, as the app sent them. */
    public synchronized JsonArray passes() {
        return curses.deepCopy();
    }

    /** The devices registered. */
    public synchronized JsonArray devices() {
        return dispositius.deepCopy();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonElement answer;
        switch (path) {
            case "api/config/endpoint.php":
                answer = object("url", new JsonPrimitive(baseUrl()));
                break;
            case "calendari/all_data.php":
                answer = object("data", data.get("calendaris"));
                break;
            case "organitzadors/all_data.php":
                answer = object("data", data.get("organitzadors"));
                break;
            case "pilots/get_data_filters.php":
            case "pilots/pilot_by_idorganitzador_dorsal.php":
                answer = select(data.getAsJsonArray("pilots"), query);
                break;
            case "parametres/parametres_data.php":
                answer = select(data.getAsJsonArray("parametres"), query);
                break;
            case "dispositius/dispositius_zona_inser.php":
                JsonArray received = read(exchange).getAsJsonArray();
                for (JsonElement dispositiu : received) {
                    replace(dispositius, dispositiu.getAsJsonObject(), "UUID");
                }
                answer = object("data", received);
                break;
            case "dispositius/dispositius_zona_filtrat.php":
                String uuid = query.remove("UUID");
                JsonArray others = new JsonArray();
                for (JsonElement dispositiu : select(dispositius, query)) {
                    if (!dispositiu.getAsJsonObject().get("UUID").getAsString().equals(uuid)) others.add(dispositiu);
                }
                answer = object("data", others);
                break;
            case "cursa_a_cursa/cursa_canvi_terminal.php":
                answer = object("data", select(curses, query));
                break;
            case "cursa_a_cursa/inser_data.php":
                answer = insertCurses(read(exchange).getAsJsonObject().getAsJsonArray("data"));
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Stores the passes (a pilot's lap at a zone of a race is one pass: a resend replaces it) and
     * answers with the totals of that race and zone.
     */
    private JsonArray insertCurses(JsonArray sent) {
        for (JsonElement cursa : sent) {
            replace(curses, cursa.getAsJsonObject(), "idcursa", "controlpas", "dni", "volta");
        }
        JsonObject totals = new JsonObject();
        if (sent.size() > 0) {
            JsonObject first = sent.get(0).getAsJsonObject();
            Map<String, String> zone = Map.of("idcursa", first.get("idcursa").getAsString(), "controlpas", first.get("controlpas").getAsString());
            Set<String> passed = new HashSet<>();
            for (JsonElement cursa : select(curses, zone)) {
                passed.add(cursa.getAsJsonObject().get("dni").getAsString());
            }
            JsonArray inscrits = select(data.getAsJsonArray("pilots"), Map.of("IdOrganitzador", first.get("idorganitzador").getAsString()));
            int restants = 0;
            for (JsonElement pilot : inscrits) {
                if (!passed.contains(pilot.getAsJsonObject().get("DNI").getAsString())) restants++;
            }
            totals.addProperty("tinscrits", inscrits.size());
            totals.addProperty("trestan", restants);
        }
        for (String text : new String[]{"total", "textaux", "msgpush"}) {
            totals.add(text, data.get(text));
        }
        JsonArray answer = new JsonArray();
        answer.add(totals);
        return answer;
    }

    /** Adds the record, in place of any stored one with the same values of the key fields. */
    private static void replace(JsonArray table, JsonObject record, String... keys) {
        Map<String, String> key = new HashMap<>();
        for (String k : keys) key.put(k, record.get(k).getAsString());
        for (Iterator<JsonElement> stored = table.iterator(); stored.hasNext(); ) {
            if (matches(stored.next().getAsJsonObject(), key)) stored.remove();
        }
        table.add(record);
    }

    /** The records whose fields have every value asked for. */
    private static JsonArray select(JsonArray table, Map<String, String> query) {
        JsonArray found = new JsonArray();
        for (JsonElement record : table) {
            if (matches(record.getAsJsonObject(), query)) found.add(record);
        }
        return found;
    }

    private static boolean matches(JsonObject record, Map<String, String> query) {
        for (Map.Entry<String, String> e : query.entrySet()) {
            JsonElement value = record.get(e.getKey());
            if (value == null || value.isJsonNull() || !value.getAsString().equals(e.getValue())) return false;
        }
        return true;
    }

    private static JsonObject object(String name, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(name, value);
        return object;
    }

    private static JsonElement read(HttpExchange exchange) throws IOException {
        return new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonElement.class);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}
