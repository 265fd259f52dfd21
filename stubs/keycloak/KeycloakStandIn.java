/*
 * A plain stand-in for a Keycloak server, for the tests and the example: not Keycloak. On 127.0.0.1
 * it serves, for each realm it is given, the OpenID discovery document, a client_credentials token
 * for that realm's client, and the realm as the admin API returns it, and nothing more.
 *
 * java stubs/keycloak/KeycloakStandIn.java PORT realm=clientId:secret ...
 */
package keycloak;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeycloakStandIn {

    private static final Pattern PATH = Pattern.compile("/(admin/)?realms/([^/]+)(/.*)?");

    /** realm -> "clientId:secret" */
    private final Map<String, String> clients;

    /** access token -> realm it was issued for */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private final HttpServer server;

    private KeycloakStandIn(int port, Map<String, String> clients) throws IOException {
        this.clients = clients;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static KeycloakStandIn start(int port, Map<String, String> clients) throws IOException {
        return new KeycloakStandIn(port, clients);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> clients = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] realmClient = args[i].split("=", 2);
            clients.put(realmClient[0], realmClient[1]);
        }
        KeycloakStandIn standIn = start(Integer.parseInt(args[0]), clients);
        System.out.println("Keycloak stand-in em http://127.0.0.1:" + standIn.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            if (!path.matches() || !clients.containsKey(path.group(2))) {
                reply(exchange, 404, "{\"error\":\"Realm not found.\"}");
                return;
            }
            String realm = path.group(2);
            boolean admin = path.group(1) != null;
            String rest = Objects.toString(path.group(3), "");
            String method = exchange.getRequestMethod();
            if (admin && rest.isEmpty() && method.equals("GET")) {
                realm(exchange, realm);
            } else if (!admin && rest.equals("/.well-known/openid-configuration")) {
                discovery(exchange, realm);
            } else if (!admin && rest.equals("/protocol/openid-connect/token")
                    && method.equals("POST")) {
                token(exchange, realm);
            } else {
                reply(exchange, 404, "{\"error\":\"Not found\"}");
            }
        } finally {
            exchange.close();
        }
    }

    private void discovery(HttpExchange exchange, String realm) throws IOException {
        String issuer = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/realms/" + realm;
        String oidc = issuer + "/protocol/openid-connect";
        reply(exchange, 200, "{\"issuer\":\"" + issuer + "\","
                + "\"authorization_endpoint\":\"" + oidc + "/auth\","
                + "\"token_endpoint\":\"" + oidc + "/token\","
                + "\"end_session_endpoint\":\"" + oidc + "/logout\","
                + "\"jwks_uri\":\"" + oidc + "/certs\"}");
    }

    private void token(HttpExchange exchange, String realm) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only the client_credentials grant is accepted, whereas Keycloak also serves other grants
        // such as password and authorization_code.
        if (!("&" + form + "&").contains("&grant_type=client_credentials&")) {
            reply(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        // Credentials are read only from a Basic Authorization header, whereas Keycloak also
        // accepts client_id and client_secret in the form body.
        String credentials = authorization.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                        StandardCharsets.UTF_8)
                : null;
        if (!clients.get(realm).equals(credentials)) {
            reply(exchange, 401, "{\"error\":\"unauthorized_client\"}");
            return;
        }
        // The token is a random UUID, not a signed JWT as Keycloak issues, and its expires_in is
        // never enforced here.
        String token = UUID.randomUUID().toString();
        tokens.put(token, realm);
        reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\","
                + "\"expires_in\":300}");
    }

    private void realm(HttpExchange exchange, String realm) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        // Only a token issued for this same realm may read it, whereas Keycloak checks the token's
        // admin roles, so there a master-realm admin token can read any realm.
        if (!realm.equals(tokens.get(authorization.replaceFirst("^Bearer ", "")))) {
            reply(exchange, 401, "{\"error\":\"HTTP 401 Unauthorized\"}");
            return;
        }
        // organizationsEnabled is one of the fields that a newer server sends and older admin
        // clients don't know.
        reply(exchange, 200, "{\"id\":\"" + realm + "\",\"realm\":\"" + realm + "\","
                + "\"enabled\":true,\"organizationsEnabled\":false}");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
