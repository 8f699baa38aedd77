package rsea.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the website's autologin.do, which can't be reached from here: a JDK HttpServer on
 * this machine's loopback address. It keeps the refresh keys it issued. A POST with exec=login,
 * __a=json and the safeappRequest header whose token is a live key gets status "success" and a body
 * with a new session token, the session cookie's name and a new refresh key; the old key then
 * stops working. Anything else gets status "fail".
 */
public class SiteStub {
    public static final String SESSION_NAME = "RSEASESSION";
    public static final String PATH = "/safety119";

    private final HttpServer server;
    private final Set<String> refreshKeys = ConcurrentHashMap.newKeySet();

    public SiteStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH + "/autologin.do", this::autologin);
        server.start();
    }

    /** The site URL to put in WInfo.SITE_URL. */
    public String siteUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + PATH;
    }

    /** A refresh key, as a login on the site with "keep me signed in" would issue. */
    public String issueRefreshKey() {
        String key = UUID.randomUUID().toString();
        refreshKeys.add(key);
        return key;
    }

    public void stop() {
        server.stop(0);
    }

    private void autologin(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String answer;
        boolean valid = "POST".equals(exchange.getRequestMethod())
                && exchange.getRequestHeaders().getFirst("safeappRequest") != null
                && "json".equals(form.get("__a")) && "login".equals(form.get("exec"));
        if (valid && form.get("token") != null && refreshKeys.remove(form.get("token"))) {
            answer = "{\"status\":\"success\",\"body\":{\"token\":\"" + UUID.randomUUID() + "\",\"sessionName\":\""
                    + SESSION_NAME + "\",\"refresh\":\"" + issueRefreshKey() + "\"}}";
        } else {
            answer = "{\"status\":\"fail\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
