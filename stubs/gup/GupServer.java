/* Stand-in for GUP, the sign-in and user-profile server: HTTPS on loopback, all state in memory. */
package gup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves https://login[-stage].HOST/UAID/ and https://user[-stage].HOST/UAID/ alike: the sign-in
 * pages (a form that redirects to the app's scheme with session keys or an error), the user
 * fetch, subscription update, purchase validation, events and logout. Its key is the one in the
 * keystore that the JVM trusts (javax.net.ssl.trustStore).
 */
public class GupServer {
    private static GupServer running;

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final List<String> events = new ArrayList<>();

    private static class Account {
        final String email;
        final String password;
        final String guid = UUID.randomUUID().toString();
        final String pianoToken = UUID.randomUUID().toString();
        final List<String> skus = new ArrayList<>();
        boolean activated;
        boolean newlyCreated;

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    /**
     * Starts the server on the loopback port, once per JVM.
     */
    public static synchronized GupServer start(int port) throws IOException, GeneralSecurityException {
        if (running == null) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "gup-server");
                thread.setDaemon(true);
                return thread;
            }));
            GupServer gup = new GupServer();
            server.createContext("/", gup::handle);
            server.start();
            running = gup;
        }
        return running;
    }

    public synchronized void addAccount(String email, String password) {
        accounts.put(email, new Account(email, password));
    }

    /**
     * The events posted so far, each as "type:guid".
     */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String page = path.length > 2 ? path[2] : "";
            Map<String, String> form = parse("GET".equals(exchange.getRequestMethod())
                    ? exchange.getRequestURI().getRawQuery()
                    : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                if ("GET".equals(exchange.getRequestMethod())) {
                    showForm(exchange, page, form);
                } else {
                    answer(exchange, page, form);
                }
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void showForm(HttpExchange exchange, String page, Map<String, String> query) throws IOException {
        String redirect = query.getOrDefault("redirect", "");
        send(exchange, 200, "text/html", "<html><body><h1>" + page + "</h1><form method=\"post\">"
                + "<input type=\"hidden\" name=\"redirect\" value=\"" + redirect + "\">"
                + "E-mail <input name=\"email\"> Password <input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Continue</button></form>"
                + "<a href=\"" + redirect + "/cancel\">Cancel</a></body></html>");
    }

    private void answer(HttpExchange exchange, String page, Map<String, String> form) throws IOException, JSONException {
        if (form.containsKey("redirect")) {
            signIn(exchange, page, form);
            return;
        }
        Account account = sessions.get(form.getOrDefault("sessionKey", ""));
        if (account == null) {
            account = sessions.get(form.getOrDefault("llSessionKey", ""));
        }
        switch (page) {
            case "user":
                if (account == null) {
                    send(exchange, 401, "text/plain", "Unknown session");
                } else {
                    send(exchange, 200, "application/json", user(account));
                    account.newlyCreated = false;
                }
                break;
            case "subscription":
                String sku = new JSONObject(form.getOrDefault("receipt", "")).getString("productId");
                if (account == null) {
                    send(exchange, 401, "text/plain", "Unknown session");
                    break;
                }
                account.skus.add(sku);
                send(exchange, 200, "application/json", "{\"status\":200}");
                break;
            case "validate":
                JSONObject receipt = new JSONObject(form.getOrDefault("receipt", ""));
                receipt.getString("productId");
                receipt.getString("purchaseToken");
                send(exchange, 200, "application/json", "{\"status\":200}");
                break;
            case "event":
                events.add(form.get("type") + ":" + form.get("guid"));
                send(exchange, 200, "application/json", "{\"status\":200}");
                break;
            case "logout":
                sessions.remove(form.getOrDefault("sessionKey", ""));
                sessions.remove(form.getOrDefault("llSessionKey", ""));
                send(exchange, 200, "application/json", "{\"status\":200}");
                break;
            default:
                send(exchange, 404, "text/plain", "No such page");
        }
    }

    /**
     * A posted sign-in form: a success opens a session whose two keys go back in the redirect.
     */
    private void signIn(HttpExchange exchange, String page, Map<String, String> form) throws IOException {
        String email = form.getOrDefault("email", "");
        Account account = accounts.get(email);
        boolean known = account != null && account.password.equals(form.get("password"));
        String error = null;
        if ("create-account".equals(page)) {
            if (account != null || email.isEmpty()) {
                error = "account_exists";
            } else {
                account = new Account(email, form.getOrDefault("password", ""));
                account.newlyCreated = true;
                accounts.put(email, account);
            }
        } else if (!known) {
            error = "invalid_credentials";
        } else if ("activate-access".equals(page)) {
            account.activated = true;
        }
        String location = form.get("redirect");
        if (error != null) {
            location += "/error?reason=" + error;
        } else {
            String longLived = UUID.randomUUID().toString();
            String session = UUID.randomUUID().toString();
            sessions.put(longLived, account);
            sessions.put(session, account);
            location += "/success?llSessionKey=" + longLived + "&sessionKey=" + session;
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    /**
     * A sku with ad_free in its name grants that feature; any other grants digital access, as
     * does activating access.
     */
    private static String user(Account account) throws JSONException {
        JSONObject entitlements = new JSONObject();
        for (String sku : account.skus) {
            entitlements.put(sku.contains("ad_free") ? "ad_free" : "digital", true);
        }
        boolean marketAccess = account.activated || entitlements.has("digital");
        return new JSONObject()
                .put("guid", account.guid)
                .put("anonymousId", "anon-" + account.guid)
                .put("isAnonymous", false)
                .put("isNewlyCreated", account.newlyCreated)
                .put("fireflyUserId", account.email)
                .put("licenseType", marketAccess ? "paid_subscriber" : "none")
                .put("pianoToken", account.pianoToken)
                .put("hasMarketAccess", marketAccess)
                .put("entitlements", entitlements)
                .toString();
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
