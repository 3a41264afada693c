/*
 * A stand-in for VirtServer, not the real server: just enough of its HTTP API for the CLI's
 * --activatelicense to run against it. It validates no licence, so it refuses every activation,
 * with a message worked out from what it received. Its OIDC sign-in is a plain stand-in: the users
 * named at start are the admins, and no password is checked.
 *
 * Start: java stubs/VirtServerStub.java PORT [ADMIN_USER ...]   (listens on 127.0.0.1)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VirtServerStub {
    private static List<String> admins;

    public static void main(String[] args) throws IOException {
        admins = Arrays.asList(args).subList(1, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/oidc", exchange -> answer(exchange, 200, "{\"enabled\": " + !admins.isEmpty() + "}"));
        server.createContext("/oidc/admin", exchange -> answer(exchange, 200, "{\"admin\": " + admins.contains(user(exchange)) + "}"));
        server.createContext("/license", VirtServerStub::license);
        server.start();
        System.out.println("VirtServer stand-in on http://127.0.0.1:" + args[0] + (admins.isEmpty() ? ", OIDC off" : ", OIDC admins " + admins));
    }

    private static String user(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        return new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
    }

    private static void license(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String missing, refusal = null;
        if (contentType.startsWith("multipart/form-data")) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            String activationInfo = null, fileName = null;
            int fileSize = 0;
            for (String part : body.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = part.substring(0, split), content = part.substring(split + 4, part.length() - 2);
                if (headers.contains("name=\"activationInfo\"")) {
                    activationInfo = content;
                } else if (headers.contains("name=\"file\"")) {
                    fileName = field(headers, "filename");
                    fileSize = content.length();
                }
            }
            String email = activationInfo == null ? null : field(activationInfo, "email");
            missing = activationInfo == null ? "the part activationInfo" : fileName == null ? "the part file" : email == null ? "email in activationInfo" : null;
            refusal = String.format("License file %s (%d bytes) for %s could not be validated", fileName, fileSize, email);
        } else if ("SLM".equals(field(body, "issuer"))) {
            String server = field(body, "server"), accessKey = field(body, "accessKey");
            missing = server == null && accessKey == null ? "accessKey or server" : null;
            refusal = accessKey != null
                    ? String.format("SLM access key %s could not be validated%s", accessKey, server == null ? "" : " at " + server)
                    : String.format("SLM server %s refused client %s", server, field(body, "clientId"));
        } else if ("JPROD".equals(field(body, "issuer"))) {
            String host = field(body, "host"), port = field(body, "port");
            missing = host == null ? "host" : port == null ? "port" : null;
            refusal = String.format("No license server answered at %s:%s", host, port);
        } else {
            missing = "issuer SLM or JPROD";
        }
        if (missing != null) {
            answer(exchange, 400, "{\"message\": \"Activation request lacks " + missing + "\"}");
        } else {
            answer(exchange, 403, "{\"message\": \"" + refusal.replace("\"", "'") + "\"}");
        }
    }

    /**
     * The value of a JSON field or a header parameter: "name":"value", "name":123 or name="value".
     */
    private static String field(String text, String name) {
        Matcher matcher = Pattern.compile("\"?" + name + "\"?\\s*[:=]\\s*(\"([^\"]*)\"|(\\d+))").matcher(text);
        return matcher.find() ? (matcher.group(2) != null ? matcher.group(2) : matcher.group(3)) : null;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
