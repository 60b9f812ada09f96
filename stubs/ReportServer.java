/*
 * Stand-in for the app's auth server (app.example) and report server (reports.example): a small
 * working replacement on the JDK's HttpsServer, for the tests and the start command. It listens on
 * 127.0.0.1:443; stubs/hosts points both host names there. Settings (system properties):
 * stub.keystore and stub.storepass (the PKCS12 keystore with its certificate), stub.accounts (one
 * "email password" a line) and stub.uploads (the folder that receives the attachments).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReportServer {

    private static final Pattern ATTACHMENT_PATH = Pattern.compile("/report/(\\d+)/attachment");
    private static final String SESSION_COOKIE = "session";

    private final HttpsServer server;
    private final Map<String, String> accounts = new HashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger lastId = new AtomicInteger();
    private final File uploads;
    /** The reports received, by id: each one's form fields. */
    public final Map<Integer, Map<String, String>> reports = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        start();
    }

    /** Starts the server with the settings given as system properties. */
    public static ReportServer start() throws Exception {
        return new ReportServer(new File(System.getProperty("stub.keystore")),
                System.getProperty("stub.storepass").toCharArray(),
                new File(System.getProperty("stub.accounts")),
                new File(System.getProperty("stub.uploads")));
    }

    public ReportServer(File keystore, char[] password, File accountsFile, File uploads) throws Exception {
        this.uploads = uploads;
        for (String line : Files.readAllLines(accountsFile.toPath())) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 2) {
                accounts.put(account[0], account[1]);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/auth/login", this::login);
        server.createContext("/auth/check", this::check);
        server.createContext("/report", this::report);
        server.start();
        System.out.println("ReportServer listening on 127.0.0.1:443");
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String email = form.get("email");
        if (email != null && accounts.containsKey(email) && accounts.get(email).equals(form.get("password"))) {
            String token = UUID.randomUUID().toString();
            sessions.add(token);
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
            respond(exchange, 200, "", "session issued to " + email);
        } else {
            respond(exchange, 401, "", "refused log in for " + email);
        }
    }

    private void check(HttpExchange exchange) throws IOException {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.contains(pair[1])) {
                    respond(exchange, 200, "", "valid session");
                    return;
                }
            }
        }
        respond(exchange, 401, "", "no valid session cookie");
    }

    private void report(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher attachment = ATTACHMENT_PATH.matcher(path);
        if (path.equals("/report")) {
            Map<String, String> fields = form(exchange);
            if (fields.getOrDefault("title", "").trim().isEmpty()) {
                respond(exchange, 200, "{\"status\":\"ERROR\",\"messages\":[\"The title is required\"]}",
                        "report refused: blank title");
                return;
            }
            int id = lastId.incrementAndGet();
            reports.put(id, fields);
            respond(exchange, 200, "{\"status\":\"OK\",\"id\":\"" + id + "\"}", "report " + id + " stored " + fields);
        } else if (attachment.matches() && reports.containsKey(Integer.valueOf(attachment.group(1)))) {
            attachment(exchange, attachment.group(1));
        } else {
            respond(exchange, 404, "", "unknown report");
        }
    }

    /** Saves the multipart request's file part under uploads/<id>/ and its fields beside it. */
    private void attachment(HttpExchange exchange, String id) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!boundary.find()) {
            respond(exchange, 400, "", "attachment refused: not multipart");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] content = null;
        int position = indexOf(body, delimiter, 0);
        while (position >= 0 && position + delimiter.length + 2 <= body.length
                && body[position + delimiter.length] != '-') {
            int start = position + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String partFile = attribute(headers, "filename");
            if (partFile != null) {
                fileName = new File(partFile).getName();
                content = data;
                fields.put("part", name);
            } else {
                fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            position = next;
        }
        if (content == null) {
            respond(exchange, 400, "", "attachment refused: no file part");
            return;
        }
        File folder = new File(uploads, id);
        folder.mkdirs();
        Files.write(new File(folder, fileName).toPath(), content);
        try (PrintWriter out = new PrintWriter(new File(folder, fileName + ".fields"), "UTF-8")) {
            fields.forEach((key, value) -> out.println(key + "=" + value));
        }
        respond(exchange, 200, "", "attachment " + fileName + " (" + content.length + " bytes) stored for report "
                + id + " " + fields);
    }

    private static String attribute(String headers, String name) {
        Matcher value = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return value.find() ? value.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                fields.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
            }
        }
        return fields;
    }

    private static void respond(HttpExchange exchange, int code, String body, String note) throws IOException {
        System.out.println("ReportServer: " + exchange.getRequestMethod() + " "
                + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI() + " -> " + code + " " + note);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
