// Stands in for the web service (sign-in, readout data, logger configurations, OAuth tokens, firmware) on 127.0.0.1.
package com.dalmetor.hobo.stub.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.protobuf.InvalidProtocolBufferException;
import com.onset.rest.gpb.OnsetWebServiceProtos.GPBConfiguration;
import com.onset.rest.gpb.OnsetWebServiceProtos.GPBDevice;
import com.onset.rest.gpb.OnsetWebServiceProtos.GPBEvent;
import com.onset.rest.gpb.OnsetWebServiceProtos.GPBSearchMinMaxReadingTimeResult;
import com.onset.rest.gpb.OnsetWebServiceProtos.GPBSensor;
import com.onset.rest.gpb.OnsetWebServiceProtos.GPBSensorData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server that does the work of the calls the app makes. It knows one account, given
 * at start, and a folder of firmware files; it keeps what is uploaded in memory and answers from
 * it. The app reaches it through its web service and firmware URL settings, set to url().
 */
public final class WebServiceStandIn implements Closeable {

    /**
     * The account the service accepts.
     */
    public static final class Account {
        final String user;
        final String password;
        final long userId;
        final int passkey;

        /**
         * @param passkey the pass key of the user's one account; the user has none of their own
         */
        public Account(final String user, final String password, final long userId, final int passkey) {
            this.user = user;
            this.password = password;
            this.userId = userId;
            this.passkey = passkey;
        }
    }

    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static final String JSON = "application/json";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Account account;
    private final FirmwareShelf firmware;
    private final SecureRandom random = new SecureRandom();
    /** Issued access tokens and when each expires (epoch millis). */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** Uploaded readout data, by logger serial, oldest first. */
    private final Map<String, List<GPBDevice>> uploads = new ConcurrentHashMap<>();
    /** Registered loggers, by serial. */
    private final Map<String, JsonObject> loggers = new ConcurrentHashMap<>();
    /** Uploaded logger configurations, by user id, oldest first. */
    private final Map<Long, List<JsonObject>> configurations = new ConcurrentHashMap<>();
    /** While down, every call is answered 503, as by a front end whose service can't be reached. */
    private volatile boolean down;

    private WebServiceStandIn(final Account account, final File firmwareFolder) throws IOException {
        this.account = account;
        this.firmware = new FirmwareShelf(firmwareFolder);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.executor = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "web-service-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /**
     * Starts the service on a free port of 127.0.0.1.
     */
    public static WebServiceStandIn start(final Account account, final File firmwareFolder) throws IOException {
        final WebServiceStandIn service = new WebServiceStandIn(account, firmwareFolder);
        service.server.start();
        return service;
    }

    /**
     * The base URL for the app's settings, ending in "/".
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The folder firmware files are offered from (named MODEL_RADIO|PIC_VERSION.ext); a file put there is offered at once.
     */
    public File firmwareFolder() {
        return firmware.folder();
    }

    /**
     * The readout data uploaded for a logger, oldest first.
     */
    public List<GPBDevice> uploads(final String serial) {
        return new ArrayList<>(uploads.getOrDefault(serial, Collections.<GPBDevice>emptyList()));
    }

    /**
     * The logger configurations uploaded for a user, oldest first.
     */
    public List<JsonObject> configurations(final long userId) {
        return new ArrayList<>(configurations.getOrDefault(userId, Collections.<JsonObject>emptyList()));
    }

    /**
     * Takes the service down (every call answered 503 Service Unavailable) or brings it back up with
     * what it held.
     */
    public void setDown(final boolean down) {
        this.down = down;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** An answer: status, content type (null when there is no body) and body. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(final int status, final String type, final byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply empty(final int status) {
            return new Reply(status, null, new byte[0]);
        }

        static Reply json(final int status, final JsonElement json) {
            return new Reply(status, JSON, json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(final int status, final String message) {
            final JsonObject json = new JsonObject();
            json.addProperty("error", message);
            return json(status, json);
        }
    }

    /** A request the service can't read; answered with 400. */
    private static final class BadRequest extends Exception {
        BadRequest(final String message) {
            super(message);
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = down ? Reply.error(503, "service unavailable")
                    : route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"), exchange);
        } catch (BadRequest e) {
            reply = Reply.error(400, e.getMessage());
        } catch (RuntimeException | IOException e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        // -1: no body; HttpServer takes 0 for "length unknown".
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
        exchange.close();
    }

    /**
     * @param path the request path split at "/": element 0 is the empty text before the first "/"
     */
    private Reply route(final String method, final String[] path, final HttpExchange exchange)
            throws IOException, BadRequest {
        final String route = path.length > 2 ? path[1] + "/" + path[2] : "";
        final byte[] body = read(exchange.getRequestBody());
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");

        if (method.equals("POST") && route.equals("restv2.5/userAuthentication") && path.length == 3) {
            return signIn(jsonObject(body));
        }
        if (route.equals("restv2.5/private")) {
            if (!basicCredentialsValid(authorization)) {
                return Reply.error(401, "invalid credentials");
            }
            if (method.equals("GET") && path.length == 7 && path[3].equals("data") && path[4].equals("minmax")) {
                return minMax(path[5], number(path[6]));
            }
            if (method.equals("POST") && path.length == 4 && path[3].equals("data")) {
                return storeDevice(body);
            }
        }
        if (method.equals("POST") && route.equals("ws/auth") && path.length == 4 && path[3].equals("token")) {
            return token(form(body));
        }
        if (route.equals("ws/loggers")) {
            if (!tokenValid(authorization)) {
                return Reply.error(401, "invalid token");
            }
            if (method.equals("PUT") && path.length == 3) {
                return storeLogger(jsonObject(body));
            }
            if (method.equals("POST") && path.length == 5 && path[3].equals("configurations")) {
                return storeConfiguration(number(path[4]), jsonObject(body));
            }
        }
        if (method.equals("POST") && route.equals("loggerAPIV1/firmware") && path.length == 4) {
            final JsonObject request = jsonObject(body);
            if (text(request, "apiKey").isEmpty()) {
                return Reply.error(401, "no api key");
            }
            if (text(request, "appName").isEmpty()) {
                throw new BadRequest("no app name");
            }
            if (path[3].equals("getLatestFWVersions")) {
                return firmwareVersions(request);
            }
            if (path[3].equals("getLatestFWFile")) {
                return firmwareFile(request);
            }
        }
        return Reply.error(404, "no such call");
    }

    // Sign-in

    private Reply signIn(final JsonObject request) {
        if (!account.user.equals(text(request, "user")) || !account.password.equals(text(request, "password"))) {
            return Reply.error(401, "invalid credentials");
        }
        final JsonObject accountJson = new JsonObject();
        accountJson.addProperty("passkey", account.passkey);
        final JsonArray accounts = new JsonArray();
        accounts.add(accountJson);
        final JsonObject user = new JsonObject();
        user.addProperty("username", account.user);
        user.addProperty("userID", account.userId);
        // The user has no pass key of their own: 0 sends the app to the first account's.
        user.addProperty("passkey", 0);
        user.add("accounts", accounts);
        return Reply.json(200, user);
    }

    private boolean basicCredentialsValid(final String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        final String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return credentials.equals(account.user + ":" + account.password);
    }

    // Readout data

    private Reply storeDevice(final byte[] body) throws BadRequest {
        final GPBDevice device;
        try {
            device = GPBDevice.parseFrom(body);
        } catch (InvalidProtocolBufferException e) {
            throw new BadRequest("not a device message: " + e.getMessage());
        }
        if (!device.hasSerialNumber() || device.getSerialNumber().isEmpty() || !device.hasDeviceConfiguration()) {
            throw new BadRequest("device without serial number or configuration");
        }
        uploads.computeIfAbsent(device.getSerialNumber(), serial -> new CopyOnWriteArrayList<>()).add(device);
        return Reply.empty(200);
    }

    /**
     * The time span of the readings and events held for the logger from the given time on, the
     * deployment that started then.
     */
    private Reply minMax(final String serial, final long since) {
        long dataMin = Long.MAX_VALUE, dataMax = Long.MIN_VALUE, eventMin = Long.MAX_VALUE, eventMax = Long.MIN_VALUE;
        for (final GPBDevice device : uploads(serial)) {
            final GPBConfiguration configuration = device.getDeviceConfiguration();
            for (final GPBSensor sensor : configuration.getSensorsList()) {
                for (final GPBSensorData reading : sensor.getSensorDataList()) {
                    if (reading.getTime() >= since) {
                        dataMin = Math.min(dataMin, reading.getTime());
                        dataMax = Math.max(dataMax, reading.getTime());
                    }
                }
            }
            for (final GPBEvent event : configuration.getEventsList()) {
                if (event.getTime() >= since) {
                    eventMin = Math.min(eventMin, event.getTime());
                    eventMax = Math.max(eventMax, event.getTime());
                }
            }
        }
        final GPBSearchMinMaxReadingTimeResult.Builder result = GPBSearchMinMaxReadingTimeResult.newBuilder();
        if (dataMin == Long.MAX_VALUE && eventMin == Long.MAX_VALUE) {
            result.setResultType(GPBSearchMinMaxReadingTimeResult.ResultType.NO_READINGS_FOUND);
        } else {
            result.setResultType(GPBSearchMinMaxReadingTimeResult.ResultType.READINGS_FOUND);
            if (dataMin != Long.MAX_VALUE) {
                result.setDataMinTimestamp(dataMin).setDataMaxTimestamp(dataMax);
            }
            if (eventMin != Long.MAX_VALUE) {
                result.setEventMinTimestamp(eventMin).setEventMaxTimestamp(eventMax);
            }
        }
        return new Reply(200, "application/x-protobuf", result.build().toByteArray());
    }

    // OAuth and the logger calls

    private Reply token(final Map<String, String> form) {
        if (!"client_credentials".equals(form.get("grant_type"))) {
            return Reply.error(400, "unsupported_grant_type");
        }
        if (!account.user.equals(form.get("client_id")) || !account.password.equals(form.get("client_secret"))) {
            return Reply.error(401, "invalid_client");
        }
        final String token = new BigInteger(130, random).toString(32);
        tokens.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
        final JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        return Reply.json(200, answer);
    }

    private boolean tokenValid(final String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        final Long expiry = tokens.get(authorization.substring(7).trim());
        return expiry != null && expiry > System.currentTimeMillis();
    }

    /**
     * Registers the logger (or replaces its record) and answers with the record held.
     */
    private Reply storeLogger(final JsonObject logger) throws BadRequest {
        final String serial = text(logger, "serial_number");
        if (serial.isEmpty()) {
            throw new BadRequest("logger without serial number");
        }
        loggers.put(serial, logger);
        return Reply.json(200, logger);
    }

    private Reply storeConfiguration(final long userId, final JsonObject configuration) throws BadRequest {
        if (userId != account.userId) {
            return Reply.error(403, "not this user's");
        }
        final String serial = text(configuration, "serial_number");
        if (serial.isEmpty()) {
            throw new BadRequest("configuration without serial number");
        }
        if (!loggers.containsKey(serial)) {
            return Reply.error(404, "unknown logger");
        }
        configurations.computeIfAbsent(userId, id -> new CopyOnWriteArrayList<>()).add(configuration);
        return Reply.empty(200);
    }

    // Firmware

    /**
     * For each model asked about that the folder holds, its newest radio and PIC versions.
     */
    private Reply firmwareVersions(final JsonObject request) throws BadRequest {
        if (!request.has("versions") || !request.get("versions").isJsonArray()) {
            throw new BadRequest("no versions");
        }
        final JsonObject versions = new JsonObject();
        for (final JsonElement held : request.getAsJsonArray("versions")) {
            final String model = text(held.getAsJsonObject(), "modelName");
            if (!model.isEmpty() && firmware.holds(model) && !versions.has(model)) {
                final JsonObject version = new JsonObject();
                version.addProperty("radio", firmware.newestVersion(model, "RADIO"));
                version.addProperty("pic", firmware.newestVersion(model, "PIC"));
                versions.add(model, version);
            }
        }
        final JsonObject answer = new JsonObject();
        answer.add("versions", versions);
        return Reply.json(200, answer);
    }

    private Reply firmwareFile(final JsonObject request) throws IOException, BadRequest {
        if (!request.has("fetchType") || !request.get("fetchType").isJsonObject()) {
            throw new BadRequest("no fetch type");
        }
        final JsonObject fetchType = request.getAsJsonObject("fetchType");
        final File file = firmware.newestFile(text(fetchType, "loggerModel"), text(fetchType, "type"));
        if (file == null) {
            return Reply.error(404, "no such firmware");
        }
        return new Reply(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    // Reading requests

    private static byte[] read(final InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    private static JsonObject jsonObject(final byte[] body) throws BadRequest {
        try {
            final JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!json.isJsonObject()) {
                throw new BadRequest("not a JSON object");
            }
            return json.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new BadRequest("not JSON: " + e.getMessage());
        }
    }

    /**
     * A member's text, "" when it is missing or not text.
     */
    private static String text(final JsonObject json, final String member) {
        final JsonElement value = json.get(member);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static long number(final String text) throws BadRequest {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new BadRequest("not a number: " + text);
        }
    }

    private static Map<String, String> form(final byte[] body) throws UnsupportedEncodingException {
        final Map<String, String> form = new HashMap<>();
        for (final String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            final int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                         URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }
}
