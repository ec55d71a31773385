// A stand-in for the firmware server (another program), for test runs. It is not the real server:
// it serves only what the app asks for. GET api/firmware?name=NAME answers {"url", "version"} for
// the newest file in FOLDER/NAME/ (the version is the file name without its extension; newest by
// file-name order), and GET on that url returns the file.
// An unknown name gets 404. It listens on 127.0.0.1 on an ephemeral port.
package ru.melritra.PandectBT.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FakeFirmwareServer {
    private final File folder;
    private HttpServer server;
    /** Request URIs received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public FakeFirmwareServer(File folder) {
        this.folder = folder;
    }

    public FakeFirmwareServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/api/firmware", this::info);
        server.createContext("/files/", this::file);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base URL with the trailing slash Retrofit needs, e.g. http://127.0.0.1:PORT/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void info(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String name = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("name=")) name = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        }
        File[] files = name == null ? null : new File(folder, name).listFiles(File::isFile);
        File newest = null;
        for (File f : files == null ? new File[0] : files) {
            if (newest == null || f.getName().compareTo(newest.getName()) > 0) newest = f;
        }
        if (newest == null) {
            respond(exchange, 404, "application/json", new byte[0]);
            return;
        }
        String file = newest.getName();
        Map<String, String> body = new LinkedHashMap<>();
        body.put("url", baseUrl() + "files/" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "/"
                + URLEncoder.encode(file, StandardCharsets.UTF_8));
        body.put("version", file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file);
        respond(exchange, 200, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        File f = path.length == 4 ? new File(new File(folder, URLDecoder.decode(path[2], StandardCharsets.UTF_8)),
                URLDecoder.decode(path[3], StandardCharsets.UTF_8)) : null;
        if (f == null || !f.isFile()) {
            respond(exchange, 404, "application/octet-stream", new byte[0]);
            return;
        }
        respond(exchange, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
