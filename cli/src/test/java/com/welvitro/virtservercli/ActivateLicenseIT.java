/*
 * Starts the built jar as a separate java process with --activatelicense and checks its exit code
 * and output, and also which requests reach an in-process HTTP server. The server records every
 * request and answers /oidc and /oidc/admin from two fields a test can set. It gives /license a
 * 403 with the message refused, so any run that gets as far as activation exits 1. run clears the
 * record first, so license() sees only the latest run. The cases cover SLM, floating and file
 * licences, guessing the licence kind, the OIDC admin check, and invalid options that must send no
 * activation.
 */
package com.welvitro.virtservercli;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the packaged jar against a server on 127.0.0.1 that records each request and refuses every
 * activation.
 */
public class ActivateLicenseIT {
    /**
     * One recorded request: method and path, its headers, and its body decoded as UTF-8.
     */
    record Received(String request, Headers headers, String body) {}

    /**
     * Filled on the server's thread and read by the test after the child process has exited.
     */
    private final List<Received> received = new ArrayList<>();
    private HttpServer server;
    /**
     * Read by the handler on each request, so a test can change them between runs; both start
     * false, so /oidc reports OIDC as off.
     */
    private boolean oidcEnabled, oidcAdmin;
    private String out, err;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; run reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context for every path, so any request, including an unexpected one, is recorded.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            received.add(new Received(exchange.getRequestMethod() + " " + path, exchange.getRequestHeaders(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String answer = path.equals("/oidc") ? "{\"enabled\": " + oidcEnabled + "}"
                    : path.equals("/oidc/admin") ? "{\"admin\": " + oidcAdmin + "}" : "{\"message\": \"refused\"}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // Only /license fails; other paths answer 200 even with the refused message.
            exchange.sendResponseHeaders(path.equals("/license") ? 403 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private int run(String... options) throws Exception {
        received.clear();
        // Uses the java of the running JVM and a jar path relative to the working directory, so
        // the jar must be built and the tests run from the cli folder.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-jar", "target/virtservercli.jar",
                "--server", "http://127.0.0.1:" + server.getAddress().getPort(), "--activatelicense"));
        command.addAll(List.of(options));
        Process process = new ProcessBuilder(command).start();
        // Reading both streams to their end waits for the child to close them, so out and err hold
        // its whole output before waitFor returns the exit code.
        out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    private Received license() {
        // Fails unless exactly one activation POST was recorded in the latest run.
        List<Received> posts = received.stream().filter(r -> r.request().equals("POST /license")).collect(Collectors.toList());
        assertEquals(1, posts.size());
        return posts.get(0);
    }

    private void assertRefused(String... options) throws Exception {
        assertEquals(1, run(options));
        // The server's refusal must be the CLI's entire error output.
        assertEquals("VirtServer responded with status 403: refused", err.trim());
    }

    private File licenseFile(String name) throws Exception {
        // A fresh temp folder per call keeps the given file name, which the multipart part must
        // carry.
        File file = new File(Files.createTempDirectory("license").toFile(), name);
        Files.writeString(file.toPath(), "KEY-CONTENT");
        return file;
    }

    @Test
    public void slmLicense() throws Exception {
        // With only an access key the JSON has no server, clientId or clientSecret, because unset
        // fields are left out.
        assertRefused("--licenseissuer", "SLM", "--licenseaccesskey", "K");
        assertEquals("{\"issuer\":\"SLM\",\"accessKey\":\"K\"}", license().body());
        assertRefused("--licenseissuer", "SLM", "--licenseserver", "https://slm", "--clientid", "c", "--clientsecret", "s");
        assertEquals("{\"issuer\":\"SLM\",\"server\":\"https://slm\",\"clientId\":\"c\",\"clientSecret\":\"s\"}", license().body());
    }

    @Test
    public void floatingLicense() throws Exception {
        // The host:port value is split into a host string and a numeric port.
        assertRefused("--licenseissuer", "JPROD", "--licenseserver", "lic.local:1099");
        assertEquals("{\"host\":\"lic.local\",\"port\":1099,\"issuer\":\"JPROD\"}", license().body());
    }

    @Test
    public void fixedLicense() throws Exception {
        String path = licenseFile("a.key").getPath();
        // Credentials are given so the Authorization header can be checked. For a licence file the
        // CLI prints its own "Could not activate license:" line with the server message instead of
        // the status line.
        assertEquals(1, run("--username", "u", "--password", "p", "--licenseissuer", "JPROD", "--licensefile", path,
                "--email", "e@x", "--firstname", "F", "--lastname", "L", "--zipcode", "Z"));
        assertEquals("Could not activate license: refused", err.trim());
        Received request = license();
        // A file is sent as multipart form data, with Client and Accept headers and the Basic
        // header built from u and p.
        assertTrue(request.headers().getFirst("Content-Type").startsWith("multipart/form-data"));
        assertEquals("CLI", request.headers().getFirst("Client"));
        assertEquals("application/json", request.headers().getFirst("Accept"));
        assertEquals("Basic dTpw", request.headers().getFirst("Authorization"));
        String body = request.body();
        for (String expected : List.of("name=\"activationInfo\"", "\"email\":\"e@x\"", "\"firstName\":\"F\"", "\"lastName\":\"L\"", "\"zipCode\":\"Z\"",
                "name=\"file\"; filename=\"a.key\"", "Content-Type: application/octet-stream", "KEY-CONTENT")) {
            assertTrue(expected, body.contains(expected));
        }
        // The activationInfo part must come before the file part.
        assertTrue(body.indexOf("activationInfo") < body.indexOf("filename"));
        // A .zip file is sent as application/zip instead of application/octet-stream, and zipcode
        // may be left out.
        run("--licenseissuer", "JPROD", "--licensefile", licenseFile("b.zip").getPath(), "--email", "e", "--firstname", "F", "--lastname", "L");
        assertTrue(license().body().contains("Content-Type: application/zip"));
    }

    @Test
    public void guessedLicenseType() throws Exception {
        // Without --licenseissuer the kind is guessed: a server with an access key, or a server
        // with both client id and secret, means SLM.
        assertRefused("--licenseserver", "s:1", "--licenseaccesskey", "K");
        assertTrue(out.contains("Trying to install SLM license"));
        assertEquals("{\"issuer\":\"SLM\",\"server\":\"s:1\",\"accessKey\":\"K\"}", license().body());
        assertRefused("--licenseserver", "s:1", "--clientid", "c", "--clientsecret", "x");
        assertEquals("{\"issuer\":\"SLM\",\"server\":\"s:1\",\"clientId\":\"c\",\"clientSecret\":\"x\"}", license().body());
        // A client id without a secret does not fit SLM, so the server is read as a floating
        // host:port and the client id is not sent.
        assertRefused("--licenseserver", "s:1", "--clientid", "c");
        assertTrue(out.contains("Trying to install Floating JProd license"));
        assertEquals("{\"host\":\"s\",\"port\":1,\"issuer\":\"JPROD\"}", license().body());
        // A licence file on its own means a fixed licence.
        run("--licensefile", licenseFile("a.key").getPath(), "--email", "e", "--firstname", "F", "--lastname", "L");
        assertTrue(out.contains("Trying to install Fixed JProd license"));
        assertTrue(license().body().contains("filename=\"a.key\""));
        // An access key on its own also means SLM.
        assertRefused("--licenseaccesskey", "K");
        assertEquals("{\"issuer\":\"SLM\",\"accessKey\":\"K\"}", license().body());
    }

    @Test
    public void oidcAllowsOnlyAdmins() throws Exception {
        // With OIDC on and the user not an admin, the CLI stops after the two GETs and never
        // posts.
        oidcEnabled = true;
        assertEquals(1, run("--licenseaccesskey", "K"));
        assertTrue(err.startsWith("The user does not have permission"));
        assertEquals(List.of("GET /oidc", "GET /oidc/admin"), received.stream().map(Received::request).collect(Collectors.toList()));
        // Once the user is an admin the activation is sent, and license() checks that it was sent
        // exactly once.
        oidcAdmin = true;
        assertRefused("--licenseaccesskey", "K");
        license();
    }

    @Test
    public void invalidOptionsSendNoActivation() throws Exception {
        String key = licenseFile("a.key").getPath();
        // Each row holds the expected error text, then the options. Every row must exit 1 before
        // any activation POST. The first row shows that issuer values are case-sensitive.
        String[][] cases = {
                {"Value slm unknown for option --licenseissuer", "--licenseissuer", "slm", "--licenseaccesskey", "K"},
                {"only one of [--licenseserver] OR [--licensefile]", "--licenseissuer", "JPROD", "--licenseserver", "s:1", "--licensefile", key},
                {"only one of [--licenseserver] OR [--licensefile]", "--licenseserver", "s:1", "--licensefile", key},
                {"Please provide either [--licenseaccesskey] OR", "--licenseissuer", "SLM", "--licenseaccesskey", "K", "--clientid", "c"},
                {"Please provide either [--licenseaccesskey] OR", "--licenseaccesskey", "K", "--clientsecret", "c"},
                {"When activating an SLM license at least one of", "--licenseissuer", "SLM", "--licenseserver", "s:1", "--clientid", "c"},
                {"require at least e-mail, firstname and lastname", "--licenseissuer", "JPROD", "--licensefile", key, "--email", "e", "--firstname", "F"},
                {"In combination with [--licensefile] it is not allowed", "--licensefile", key, "--clientid", "c"},
                {"'nohost' is not on form host:port", "--licenseissuer", "JPROD", "--licenseserver", "nohost"},
                {"port '99999999999' is not an integer", "--licenseissuer", "JPROD", "--licenseserver", "h:99999999999"},
                {"Unknown type of license file 'a.txt'", "--licensefile", "a.txt", "--email", "e", "--firstname", "F", "--lastname", "L"},
                {"Could not read license file 'missing.key'", "--licensefile", "missing.key", "--email", "e", "--firstname", "F", "--lastname", "L"},
        };
        for (String[] c : cases) {
            // The expected text serves as the assertion message, so a failure names its case.
            assertEquals(c[0], 1, run(List.of(c).subList(1, c.length).toArray(new String[0])));
            assertTrue(err, err.contains(c[0]));
            assertTrue(c[0], received.stream().noneMatch(r -> r.request().equals("POST /license")));
        }
    }
}
