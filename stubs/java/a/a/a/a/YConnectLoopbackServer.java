// Part of the Yahoo! JAPAN YConnect SDK stand-in (sign-in service, not served): its authorization, token and user-info endpoints, served on loopback (JDK HttpServer on 127.0.0.1, any free port) for the account set in standin.SignInAccounts.yahoo.
package a.a.a.a;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.SignInAccounts;

/**
 * GET /authorization?redirect_uri=..&state=.. answers 302 to redirect_uri?code=..&state=.. (or ?error=access_denied
 * when no account is set); POST /token (grant_type=authorization_code, code) answers the tokens; GET /userinfo with
 * "Authorization: Bearer token" answers {"sub", "name", "email"}.
 */
final class YConnectLoopbackServer {
    private static HttpServer server;
    private static final Map<String, SignInAccounts.Account> codes = new ConcurrentHashMap<>();
    private static final Map<String, SignInAccounts.Account> tokens = new ConcurrentHashMap<>();

    private YConnectLoopbackServer() {
    }

    /** Starts the server on first use; its threads are daemons. */
    static synchronized String baseUrl() throws IOException {
        if (server == null) {
            final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.createContext("/authorization", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    authorize(exchange);
                }
            });
            s.createContext("/token", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    token(exchange);
                }
            });
            s.createContext("/userinfo", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    userInfo(exchange);
                }
            });
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    s.start(); // the dispatcher thread inherits this daemon flag
                }
            });
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = s;
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> q = parse(exchange.getRequestURI().getRawQuery());
        String redirect = q.get("redirect_uri");
        String state = q.get("state") == null ? "" : q.get("state");
        SignInAccounts.Account account = SignInAccounts.yahoo;
        String location;
        if (account == null) {
            location = redirect + "?error=access_denied&error_description=" + enc("user canceled") + "&state=" + enc(state);
        } else {
            String code = UUID.randomUUID().toString();
            codes.put(code, account);
            location = redirect + "?code=" + enc(code) + "&state=" + enc(state);
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), "UTF-8"));
        String code = form.get("code");
        SignInAccounts.Account account = code == null ? null : codes.remove(code);
        try {
            JSONObject json = new JSONObject();
            if (!"authorization_code".equals(form.get("grant_type")) || account == null) {
                json.put("error", "invalid_grant").put("error_description", "unknown authorization code");
                reply(exchange, 400, json);
                return;
            }
            String accessToken = UUID.randomUUID().toString();
            tokens.put(accessToken, account);
            json.put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", 3600)
                    .put("refresh_token", UUID.randomUUID().toString());
            reply(exchange, 200, json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void userInfo(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        SignInAccounts.Account account = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        try {
            JSONObject json = new JSONObject();
            if (account == null) {
                json.put("error", "invalid_token").put("error_description", "unknown access token");
                reply(exchange, 401, json);
                return;
            }
            json.put("sub", account.id).put("name", account.name).put("email", account.email);
            reply(exchange, 200, json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return map;
    }

    static String enc(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
