// Stand-in for the app's server, which cannot be had here (see the class comment below).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;

import fi.iki.elonen.NanoHTTPD;

/**
 * A stand-in for the app's server, which cannot be had here: a small HTTPS server on
 * localhost:18443 (R.string.base_url) that answers every call of SkyFMSApiClient and of the
 * address search (GeocodeWebservice). It keeps what it is sent in a StubStore (accounts, sessions,
 * phones and their cars, positions, events, settings) and answers from that store.
 *
 * <p>Every call is a url-encoded form (body and/or query string); tool, subtool and action pick
 * the answer. A call that needs a session and has no valid "Cookie" (nor, where the app sends them,
 * a valid authorising user and pass) is answered 403. Any failure in a handler is answered 500.
 *
 * <p>Tests: StubServer.ensureStarted() once per JVM, StubServer.store() to add accounts and cars
 * and to read what the app sent. Alone: main(user:password ...). The TLS key comes from the PKCS12
 * keystore named by system property "stubserver.keystore" (default target/tls/server.p12), password
 * "stubserver.password" (default "changeit").
 */
public class StubServer extends NanoHTTPD {

    public static final String HOST = "localhost";
    public static final int PORT = 18443;
    public static final String COOKIE_NAME = "sid";

    private static final String ZONE_TAB = "/usr/share/zoneinfo/zone.tab";
    private static final int MAX_ADDRESSES = 20;

    private static final StubStore STORE = new StubStore();
    private static StubServer instance;

    private final StubStore store;
    private List<String[]> zones; // {country code, zone name}

    public StubServer(StubStore store) {
        super(HOST, PORT);
        this.store = store;
    }

    /** The one store of this JVM. */
    public static StubStore store() {
        return STORE;
    }

    /** Starts the one server of this JVM on localhost:18443 unless it runs already. */
    public static synchronized StubServer ensureStarted() throws IOException {
        if (instance == null) {
            StubServer server = new StubServer(STORE);
            server.startSecure(true);
            instance = server;
        }
        return instance;
    }

    /** Runs the server alone. Each argument user:password adds an account. */
    public static void main(String[] args) throws IOException {
        for (String arg : args) {
            int colon = arg.indexOf(':');
            if (colon <= 0) {
                System.err.println("usage: StubServer [user:password ...]");
                System.exit(2);
            }
            STORE.addAccount(arg.substring(0, colon), arg.substring(colon + 1));
        }
        StubServer server = new StubServer(STORE);
        server.startSecure(false);
        instance = server;
        System.out.println("stubserver: listening on https://" + HOST + ":" + server.getListeningPort() + "/");
        for (StubStore.Account account : STORE.getAccounts()) {
            System.out.println("stubserver: account " + account.user + " password " + account.password);
        }
    }

    private void startSecure(boolean daemon) throws IOException {
        String keystore = System.getProperty("stubserver.keystore", "target/tls/server.p12");
        char[] password = System.getProperty("stubserver.password", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            keyManagerFactory.init(keyStore, password);
            makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keyManagerFactory), null);
        } catch (IOException e) {
            throw new IOException("stubserver: cannot read keystore " + keystore + ": " + e.getMessage(), e);
        } catch (Exception e) {
            throw new IOException("stubserver: TLS setup failed: " + e, e);
        }
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, daemon);
    }

    // ---- HTTP

    @Override
    public Response serve(IHTTPSession session) {
        String call = session.getUri();
        Response response;
        try {
            Map<String, String> p = new HashMap<>();
            decodeForm(session.getQueryParameterString(), p);
            decodeForm(readBody(session), p);
            call = p.get("tool") + "/" + (p.get("subtool") != null ? p.get("subtool") : "") + "/" + p.get("action");
            response = answer(call, p, cookie(session));
        } catch (Throwable t) {
            System.out.println("stubserver: " + call + " failed");
            t.printStackTrace(System.out);
            response = text(Response.Status.INTERNAL_ERROR, "ERROR");
            // the request may be partly unread: do not read the next one from this connection
            response.closeConnection(true);
        }
        System.out.println("stubserver: " + session.getMethod() + " " + call + " -> "
                + response.getStatus().getRequestStatus());
        return response;
    }

    private Response answer(String call, Map<String, String> p, String sessionId) throws Exception {
        switch (call) {
            case "easyMap/droid/connect":
                return connect(p);
            case "Public/timezones/list":
                return timezones(p);
            case "Public/register/request":
                return register(p);
            case "easyDeliver/get_address/getstreetlist":
                return streetList(p);
            case "easyDeliver/get_address/get_coordinates_from_address":
                return coordinates(p);
            default:
                break;
        }

        String user = user(p, sessionId);
        if (user == null) {
            switch (call) {
                case "easyMap/droid/newps":
                case "easyMap/droid/new_events":
                case "easyMap/droid/register_gcm":
                case "easyMap/droid/get_online_session_id":
                case "easyMap/droid/request_location":
                case "easyMap/google/getposition":
                case "easyMap//gethistory":
                case "easyMap//getStopPoints":
                case "easyLogistics/phonetrack_remote_config/update_current":
                case "Public/register/add_car":
                    return text(Response.Status.FORBIDDEN, "FORBIDDEN");
                default:
                    return text(Response.Status.NOT_FOUND, "UNKNOWN_CALL");
            }
        }
        switch (call) {
            case "easyMap/droid/newps":
                return newPositions(user, p);
            case "easyMap/droid/new_events":
                return newEvents(user, p);
            case "easyMap/droid/register_gcm":
                return registerPush(p);
            case "easyMap/droid/get_online_session_id":
                return user.equals(store.sessionUser(sessionId)) ? text(Response.Status.OK, sessionId)
                        : text(Response.Status.FORBIDDEN, "FORBIDDEN");
            case "easyMap/droid/request_location":
                return requestLocation(user, p);
            case "easyMap/google/getposition":
                return positions(user, p);
            case "easyMap//gethistory":
                return history(user, p);
            case "easyMap//getStopPoints":
                return stops(user, p);
            case "easyLogistics/phonetrack_remote_config/update_current":
                return settings(p);
            case "Public/register/add_car":
                return addCar(user, p);
            default:
                return text(Response.Status.NOT_FOUND, "UNKNOWN_CALL");
        }
    }

    /**
     * The user of the call: the authorising user and pass when the call carries them and they are
     * right, else the user of the session cookie; null when neither.
     */
    private String user(Map<String, String> p, String sessionId) {
        if ("1".equals(p.get("authorising"))) {
            StubStore.Account account = store.authenticate(p.get("user"), p.get("pass"));
            if (account != null && !account.disabled) {
                return account.user;
            }
        }
        return sessionId != null ? store.sessionUser(sessionId) : null;
    }

    // ---- calls without a session

    private Response connect(Map<String, String> p) {
        StubStore.Account account = store.authenticate(p.get("user"), p.get("pass"));
        if (account == null) {
            return text(Response.Status.FORBIDDEN, "FORBIDDEN");
        }
        if (account.disabled) {
            return text(Response.Status.OK, "ERR");
        }
        String sessionId = store.openSession(account.user);
        boolean hasDevice = store.getPhoneCar(account.user, p.get("imei")) != null;
        Response response = text(Response.Status.OK, hasDevice ? "OK" : "NO_DEVICE");
        response.addHeader("Set-Cookie", COOKIE_NAME + "=" + sessionId + "; Path=/; HttpOnly");
        return response;
    }

    private Response timezones(Map<String, String> p) throws IOException {
        JsonArray array = new JsonArray();
        String country = p.get("country");
        for (String[] zone : zones()) {
            if (zone[0].equalsIgnoreCase(country != null ? country.trim() : "")) {
                JsonObject item = new JsonObject();
                item.addProperty("name", zone[1]);
                item.addProperty("country_code", zone[0]);
                array.add(item);
            }
        }
        return json(array.toString());
    }

    private Response register(Map<String, String> p) throws IOException {
        String email = p.get("email") != null ? p.get("email").trim() : "";
        String country = p.get("country") != null ? p.get("country").trim() : "";
        String tz = p.get("tz") != null ? p.get("tz").trim() : "";
        int error = 0;
        if (email.isEmpty()) {
            error = 1;
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            error = 2;
        } else if (store.getAccount(email) != null) {
            error = 3;
        } else {
            boolean known = false;
            for (String[] zone : zones()) {
                known |= zone[0].equalsIgnoreCase(country) && zone[1].equals(tz);
            }
            if (!known) {
                error = 7;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", error == 0);
        if (error != 0) {
            answer.addProperty("error_code", error);
        } else {
            StubStore.Account account = store.createAccount(email, country.toUpperCase(Locale.ROOT), tz);
            // the stand-in's confirmation e-mail
            System.out.println("stubserver: registered account " + account.user + " password " + account.password);
        }
        return json(answer.toString());
    }

    private Response streetList(Map<String, String> p) throws IOException {
        JsonArray array = new JsonArray();
        for (StubStore.Address address : store.searchAddresses(p.get("street"), MAX_ADDRESSES)) {
            JsonObject item = new JsonObject();
            item.addProperty("awid", address.awid);
            item.addProperty("text", address.text);
            if (address.lat != null) {
                item.addProperty("lat", address.lat);
                item.addProperty("lon", address.lon);
            }
            array.add(item);
        }
        return json(array.toString());
    }

    private Response coordinates(Map<String, String> p) throws IOException {
        double[] location = null;
        try {
            location = store.locateAddress(Long.parseLong(p.get("o_address_awid")));
        } catch (NumberFormatException e) {
            // no such address
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<address>");
        if (location != null) {
            xml.append("<lat>").append(coordinate(location[0])).append("</lat>");
            xml.append("<lon>").append(coordinate(location[1])).append("</lon>");
        }
        xml.append("</address>\n");
        return xml(xml.toString());
    }

    // ---- calls of a user

    private Response addCar(String user, Map<String, String> p) {
        String imei = p.get("imei");
        String name = p.get("car_name") != null ? p.get("car_name").trim() : "";
        JsonObject answer = new JsonObject();
        if (imei == null || !imei.matches("[0-9A-Fa-f]{14,16}") || imei.matches("0+")) {
            answer.addProperty("success", false);
            answer.addProperty("error_code", 6);
        } else if (name.isEmpty()) {
            answer.addProperty("success", false);
            answer.addProperty("error_code", 4);
        } else {
            StubStore.Car car = store.addCar(user, name, imei);
            answer.addProperty("success", true);
            answer.addProperty("car_id", car.id);
        }
        return json(answer.toString());
    }

    private Response newPositions(String user, Map<String, String> p) {
        String imei = p.get("imei");
        String pos = p.get("pos");
        if (imei == null || imei.isEmpty() || pos == null || pos.trim().isEmpty()) {
            return text(Response.Status.OK, "MISS");
        }
        JsonArray array;
        try {
            array = JsonParser.parseString(pos).getAsJsonArray();
        } catch (JsonParseException | IllegalStateException e) {
            return text(Response.Status.OK, "JSON");
        }
        StubStore.Car car = store.getPhoneCar(user, imei);
        if (car == null) {
            return text(Response.Status.OK, "INVC");
        }
        List<StubStore.Position> received = new ArrayList<>();
        try {
            for (JsonElement element : array) {
                JsonObject o = element.getAsJsonObject();
                received.add(new StubStore.Position(car.id, imei,
                        Double.parseDouble(o.get("lat").getAsString()),
                        Double.parseDouble(o.get("lon").getAsString()),
                        number(o, "speed"),
                        Long.parseLong(o.get("device_time").getAsString().trim()),
                        (int) Math.round(number(o, "radius"))));
            }
        } catch (RuntimeException e) {
            // a field missing or not a number
            return text(Response.Status.OK, "MISS");
        }
        for (StubStore.Position position : received) {
            store.addPosition(position);
        }
        store.touch(car);
        return text(Response.Status.OK, "OK " + received.size());
    }

    private Response newEvents(String user, Map<String, String> p) {
        String imei = p.get("imei") != null ? p.get("imei") : "";
        JsonArray array;
        try {
            array = JsonParser.parseString(p.get("events") != null ? p.get("events") : "").getAsJsonArray();
            for (JsonElement element : array) {
                element.getAsJsonObject();
            }
        } catch (JsonParseException | IllegalStateException e) {
            return text(Response.Status.BAD_REQUEST, "JSON");
        }
        StubStore.Car car = store.getPhoneCar(user, imei);
        for (JsonElement element : array) {
            Map<String, String> fields = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                JsonElement value = field.getValue();
                fields.put(field.getKey(), value.isJsonNull() ? null
                        : value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
            store.addEvent(imei, car != null ? car.id : null, fields);
        }
        if (car != null) {
            store.touch(car);
        }
        return text(Response.Status.OK, "OK " + array.size());
    }

    private Response settings(Map<String, String> p) {
        String imei = p.get("imei");
        if (imei == null || imei.isEmpty()) {
            return text(Response.Status.BAD_REQUEST, "MISS");
        }
        Map<String, String> received = new LinkedHashMap<>();
        try {
            for (JsonElement element : JsonParser.parseString(p.get("settings") != null ? p.get("settings") : "").getAsJsonArray()) {
                JsonObject o = element.getAsJsonObject();
                JsonElement value = o.get("value");
                received.put(o.get("key").getAsString(), value == null || value.isJsonNull() ? null : value.getAsString());
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException | UnsupportedOperationException e) {
            return text(Response.Status.BAD_REQUEST, "JSON");
        }
        synchronized (store) {
            store.phone(imei).settings.putAll(received);
        }
        return text(Response.Status.OK, "OK " + received.size());
    }

    private Response registerPush(Map<String, String> p) {
        String imei = p.get("imei") != null ? p.get("imei") : "";
        synchronized (store) {
            StubStore.Phone phone = store.phone(imei);
            phone.pushRegistrationId = p.get("reg_id");
            phone.uuid = p.get("uuid");
        }
        return text(Response.Status.OK, "OK");
    }

    private Response requestLocation(String user, Map<String, String> p) {
        synchronized (store) {
            StubStore.Car car = store.findCar(user, p.get("reg_no"));
            if (car == null || car.removed) {
                return text(Response.Status.NOT_FOUND, "NO_CAR");
            }
            car.locationRequests++;
        }
        return text(Response.Status.OK, "OK");
    }

    /** The user's cars (allcars=true) or the car of the calling phone, in the form CarsParser reads. */
    private Response positions(String user, Map<String, String> p) {
        List<StubStore.Car> cars;
        if ("true".equals(p.get("allcars"))) {
            cars = store.getCars(user);
        } else {
            cars = new ArrayList<>();
            StubStore.Car own = store.getPhoneCar(user, p.get("imei"));
            if (own != null) {
                cars.add(own);
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cars>\n");
        for (StubStore.Car car : cars) {
            StubStore.Position last = store.getLastPosition(car.id);
            xml.append("  <car");
            attribute(xml, "id", String.valueOf(car.id));
            attribute(xml, "reg_name", car.regName);
            attribute(xml, "user_name", car.userName != null ? car.userName : "");
            attribute(xml, "removed", car.removed ? "1" : "0");
            if (last != null) {
                attribute(xml, "lat", coordinate(last.lat));
                attribute(xml, "lng", coordinate(last.lon));
                attribute(xml, "last_position_update", String.valueOf(last.time));
            }
            if (car.lastAnyDataUpdate > 0) {
                attribute(xml, "last_any_data_update", String.valueOf(car.lastAnyDataUpdate));
            }
            xml.append("/>\n");
        }
        xml.append("</cars>\n");
        return xml(xml.toString());
    }

    /** One num per position of the car in the range: lat, lon, "yyyy-MM-dd HH:mm:ss". */
    private Response history(String user, Map<String, String> p) {
        long[] range = range(p.get("startdate"), p.get("enddate"));
        if (range == null) {
            return text(Response.Status.BAD_REQUEST, "DATE");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<history>\n");
        StubStore.Car car = store.findCar(user, p.get("carname"));
        if (car != null) {
            for (StubStore.Position position : store.getPositions(car.id, range[0], range[1])) {
                xml.append("  <num");
                attribute(xml, "lat", coordinate(position.lat));
                attribute(xml, "lon", coordinate(position.lon));
                attribute(xml, "time", format.format(new Date(position.time * 1000)));
                xml.append("/>\n");
            }
        }
        xml.append("</history>\n");
        return xml(xml.toString());
    }

    /**
     * One num per stop found in the car's positions in the range, eleven attributes in the order
     * the app reads them: lat, lon, st, et ("yyyy.MM.dd HH:mm"), pt (duration H:mm), ai (address),
     * oi (car), pc (positions in the stop), travdist (km from the previous stop), stu, etu (unix
     * seconds).
     */
    private Response stops(String user, Map<String, String> p) throws IOException {
        long[] range = range(p.get("starttime"), p.get("endtime"));
        if (range == null) {
            return text(Response.Status.BAD_REQUEST, "DATE");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stops>\n");
        StubStore.Car car = store.findCar(user, p.get("carname"));
        if (car != null) {
            for (StubStore.Stop stop : store.findStops(car.id, range[0], range[1])) {
                long minutes = (stop.end - stop.start) / 60;
                String address = store.nearestAddress(stop.lat, stop.lon);
                xml.append("  <num");
                attribute(xml, "lat", coordinate(stop.lat));
                attribute(xml, "lon", coordinate(stop.lon));
                attribute(xml, "st", format.format(new Date(stop.start * 1000)));
                attribute(xml, "et", format.format(new Date(stop.end * 1000)));
                attribute(xml, "pt", String.format(Locale.ROOT, "%d:%02d", minutes / 60, minutes % 60));
                attribute(xml, "ai", address != null ? address
                        : coordinate(stop.lat) + ", " + coordinate(stop.lon));
                attribute(xml, "oi", car.getName());
                attribute(xml, "pc", String.valueOf(stop.points));
                attribute(xml, "travdist", String.format(Locale.ROOT, "%.2f", stop.travelledKm));
                attribute(xml, "stu", String.valueOf(stop.start));
                attribute(xml, "etu", String.valueOf(stop.end));
                xml.append("/>\n");
            }
        }
        xml.append("</stops>\n");
        return xml(xml.toString());
    }

    // ---- helpers

    /** Two dates as the app writes them (yyyy,M,d,H,m,s, local time) in unix seconds, or null. */
    private static long[] range(String start, String end) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy,M,d,H,m,s");
        format.setLenient(false);
        try {
            return new long[]{format.parse(start).getTime() / 1000, format.parse(end).getTime() / 1000};
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /** zone.tab of the time zone database: {country code, zone name} per line. */
    private synchronized List<String[]> zones() throws IOException {
        if (zones == null) {
            List<String[]> list = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(ZONE_TAB), StandardCharsets.UTF_8)) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    String[] f = line.split("\t");
                    list.add(new String[]{f[0], f[2]});
                }
            }
            zones = list;
        }
        return zones;
    }

    private static double number(JsonObject o, String name) {
        JsonElement value = o.get(name);
        if (value == null || value.isJsonNull() || value.getAsString().trim().isEmpty()) {
            return 0;
        }
        return Double.parseDouble(value.getAsString());
    }

    private static String coordinate(double value) {
        return String.format(Locale.ROOT, "%.6f", value);
    }

    private static void attribute(StringBuilder xml, String name, String value) {
        xml.append(' ').append(name).append("=\"").append(value
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"))
                .append('"');
    }

    private static String cookie(IHTTPSession session) {
        String header = session.getHeaders().get("cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE_NAME) && !pair[1].isEmpty()) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /** The request body as text: Content-Length bytes, or the chunks of a chunked body. */
    private static String readBody(IHTTPSession session) throws IOException {
        InputStream in = session.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String length = session.getHeaders().get("content-length");
        if ("chunked".equalsIgnoreCase(session.getHeaders().get("transfer-encoding"))) {
            while (true) {
                String sizeLine = readLine(in);
                int semicolon = sizeLine.indexOf(';');
                int size = Integer.parseInt((semicolon >= 0 ? sizeLine.substring(0, semicolon) : sizeLine).trim(), 16);
                if (size == 0) {
                    while (!readLine(in).isEmpty()) {
                        // trailer
                    }
                    break;
                }
                copy(in, body, size);
                readLine(in);
            }
        } else if (length != null) {
            copy(in, body, Long.parseLong(length.trim()));
        }
        return body.toString("UTF-8");
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        if (c == -1 && line.length() == 0) {
            throw new IOException("request body ended early");
        }
        return line.toString();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, long count) throws IOException {
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (read == -1) {
                throw new IOException("request body ended early");
            }
            out.write(buffer, 0, read);
            count -= read;
        }
    }

    private static void decodeForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
            String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "";
            params.put(name, value);
        }
    }

    private static Response text(Response.Status status, String body) {
        return newFixedLengthResponse(status, "text/plain; charset=UTF-8", body);
    }

    private static Response json(String body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", body);
    }

    private static Response xml(String body) {
        return newFixedLengthResponse(Response.Status.OK, "text/xml; charset=UTF-8", body);
    }
}
