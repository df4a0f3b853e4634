// Part of the stand-in for the app's server (StubServer): the in-memory store it answers from.
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What the server stand-in (see StubServer) keeps in memory: accounts, sessions, phones (by imei)
 * and the cars they are registered to, positions, events, settings and push registrations; and
 * what it derives from them: a car's last position and the stops found in its positions. The
 * address data of the address search comes from the resource file addresses.tsv beside this class.
 *
 * <p>One store per JVM (StubServer.store()). All methods are synchronized; the lists they return
 * are copies. Tests add accounts and cars here and read back what the app sent.
 */
public class StubStore {

    /** Positions closer than this to the first position of a stop belong to the stop. */
    public static final double STOP_RADIUS_METRES = 100;
    /** A stop lasts at least this long (from its first to its last position). */
    public static final long STOP_MIN_SECONDS = 5 * 60;
    /** A stop is named after the nearest address in the data file within this distance. */
    public static final double ADDRESS_NEAR_METRES = 150;

    private static final String PASSWORD_CHARS = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    public static class Account {
        public final String user;
        public final String password;
        public boolean disabled;
        public String country;
        public String timezone;

        Account(String user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    public static class Car {
        public final int id;
        public final String owner;
        public final String regName;
        public String userName;
        public boolean removed;
        /** Server time (unix seconds) of the last data of any kind from the car's phone; 0: none. */
        public long lastAnyDataUpdate;
        /** How many times a position was requested for this car (request_location). */
        public int locationRequests;

        Car(int id, String owner, String regName) {
            this.id = id;
            this.owner = owner;
            this.regName = regName;
        }

        public String getName() {
            return userName != null && !userName.trim().isEmpty() ? userName : regName;
        }
    }

    public static class Phone {
        public final String imei;
        /** The car this phone sends for; null while it is not registered. */
        public Integer carId;
        public String pushRegistrationId;
        public String uuid;
        /** The last settings the phone sent: key -> value. */
        public final Map<String, String> settings = new LinkedHashMap<>();

        Phone(String imei) {
            this.imei = imei;
        }
    }

    public static class Position {
        public final int carId;
        public final String imei;
        public final double lat;
        public final double lon;
        public final double speed;
        /** Device time, unix seconds. */
        public final long time;
        public final int radius;

        Position(int carId, String imei, double lat, double lon, double speed, long time, int radius) {
            this.carId = carId;
            this.imei = imei;
            this.lat = lat;
            this.lon = lon;
            this.speed = speed;
            this.time = time;
            this.radius = radius;
        }
    }

    public static class Event {
        public final String imei;
        /** The car of the phone when the event arrived; null when the phone was not registered. */
        public final Integer carId;
        /** The event's fields as sent, each value as text. */
        public final Map<String, String> fields;

        Event(String imei, Integer carId, Map<String, String> fields) {
            this.imei = imei;
            this.carId = carId;
            this.fields = Collections.unmodifiableMap(fields);
        }
    }

    public static class Stop {
        public double lat;
        public double lon;
        /** First and last position of the stop, unix seconds. */
        public long start;
        public long end;
        public int points;
        /** Kilometres driven from the previous stop (or the range's first position) to this one. */
        public double travelledKm;
    }

    public static class Address {
        public final long awid;
        public final String text;
        public final Double lat;
        public final Double lon;

        Address(long awid, String text, Double lat, Double lon) {
            this.awid = awid;
            this.text = text;
            this.lat = lat;
            this.lon = lon;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>(); // session id -> user
    private final Map<Integer, Car> cars = new LinkedHashMap<>();
    private final Map<String, Phone> phones = new LinkedHashMap<>();
    private final List<Position> positions = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();
    private int nextCarId = 1;
    private List<Address> addresses;

    // ---- accounts and sessions

    /** Forgets every account, session, car, phone, position and event. */
    public synchronized void clear() {
        accounts.clear();
        sessions.clear();
        cars.clear();
        phones.clear();
        positions.clear();
        events.clear();
    }

    public synchronized Account addAccount(String user, String password) {
        Account account = new Account(user, password);
        accounts.put(key(user), account);
        return account;
    }

    /** Creates an account with a generated password, as the registration call does. */
    synchronized Account createAccount(String user, String country, String timezone) {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        }
        Account account = addAccount(user, password.toString());
        account.country = country;
        account.timezone = timezone;
        return account;
    }

    public synchronized Account getAccount(String user) {
        return user != null ? accounts.get(key(user)) : null;
    }

    public synchronized List<Account> getAccounts() {
        return new ArrayList<>(accounts.values());
    }

    public synchronized void setDisabled(String user, boolean disabled) {
        requireAccount(user).disabled = disabled;
    }

    /** The account whose user and password match, or null. Disabled accounts are returned too. */
    synchronized Account authenticate(String user, String password) {
        Account account = getAccount(user);
        return account != null && account.password.equals(password) ? account : null;
    }

    synchronized String openSession(String user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        sessions.put(id.toString(), requireAccount(user).user);
        return id.toString();
    }

    /** The user of a session, or null when there is no such session. */
    synchronized String sessionUser(String sessionId) {
        return sessionId != null ? sessions.get(sessionId) : null;
    }

    /** Ends every session, as a session timeout on the server would: the app must log in again. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    // ---- phones and cars

    /**
     * Registers a car named regName for the user and, when imei is not null, the phone with that
     * imei to it (as add_car does). The user's car of the same name is reused.
     */
    public synchronized Car addCar(String user, String regName, String imei) {
        String owner = requireAccount(user).user;
        Car car = findCar(owner, regName);
        if (car == null) {
            car = new Car(nextCarId++, owner, regName);
            cars.put(car.id, car);
        }
        if (imei != null) {
            phone(imei).carId = car.id;
        }
        return car;
    }

    /** The user's car with this reg name, or null. */
    public synchronized Car findCar(String user, String regName) {
        for (Car car : cars.values()) {
            if (car.owner.equalsIgnoreCase(user) && car.regName.equals(regName)) {
                return car;
            }
        }
        return null;
    }

    public synchronized List<Car> getCars(String user) {
        List<Car> result = new ArrayList<>();
        for (Car car : cars.values()) {
            if (car.owner.equalsIgnoreCase(user)) {
                result.add(car);
            }
        }
        return result;
    }

    public synchronized Car getCar(int id) {
        return cars.get(id);
    }

    /** The car the phone is registered to, when it belongs to the user; else null. */
    public synchronized Car getPhoneCar(String user, String imei) {
        Phone phone = imei != null ? phones.get(imei) : null;
        Car car = phone != null && phone.carId != null ? cars.get(phone.carId) : null;
        return car != null && car.owner.equalsIgnoreCase(user) ? car : null;
    }

    /** The phone with this imei, made on first use. */
    public synchronized Phone phone(String imei) {
        Phone phone = phones.get(imei);
        if (phone == null) {
            phone = new Phone(imei);
            phones.put(imei, phone);
        }
        return phone;
    }

    // ---- positions, events, settings

    public synchronized void addPosition(int carId, double lat, double lon, long time) {
        addPosition(new Position(carId, null, lat, lon, 0, time, 0));
    }

    synchronized void addPosition(Position position) {
        positions.add(position);
    }

    synchronized void addEvent(String imei, Integer carId, Map<String, String> fields) {
        events.add(new Event(imei, carId, fields));
    }

    /** Marks that data of any kind came from the car now. */
    synchronized void touch(Car car) {
        car.lastAnyDataUpdate = System.currentTimeMillis() / 1000;
    }

    /** Positions sent by the phone with this imei, in the order they came. */
    public synchronized List<Position> getPositions(String imei) {
        List<Position> result = new ArrayList<>();
        for (Position position : positions) {
            if (imei.equals(position.imei)) {
                result.add(position);
            }
        }
        return result;
    }

    /** The car's positions with from <= time <= to, oldest first. */
    public synchronized List<Position> getPositions(int carId, long from, long to) {
        List<Position> result = new ArrayList<>();
        for (Position position : positions) {
            if (position.carId == carId && position.time >= from && position.time <= to) {
                result.add(position);
            }
        }
        result.sort(Comparator.comparingLong(p -> p.time));
        return result;
    }

    /** The car's position with the latest device time, or null. */
    public synchronized Position getLastPosition(int carId) {
        Position last = null;
        for (Position position : positions) {
            if (position.carId == carId && (last == null || position.time >= last.time)) {
                last = position;
            }
        }
        return last;
    }

    /** Events sent by the phone with this imei, in the order they came. */
    public synchronized List<Event> getEvents(String imei) {
        List<Event> result = new ArrayList<>();
        for (Event event : events) {
            if (imei.equals(event.imei)) {
                result.add(event);
            }
        }
        return result;
    }

    /** The last settings the phone with this imei sent (key -> value); empty when none. */
    public synchronized Map<String, String> getSettings(String imei) {
        Phone phone = phones.get(imei);
        return phone != null ? new LinkedHashMap<>(phone.settings) : new LinkedHashMap<>();
    }

    // ---- stops

    /**
     * Stops of the car between from and to (unix seconds): runs of consecutive positions that stay
     * within STOP_RADIUS_METRES of the run's first position for at least STOP_MIN_SECONDS. A stop's
     * place is the mean of its positions.
     */
    public synchronized List<Stop> findStops(int carId, long from, long to) {
        List<Position> track = getPositions(carId, from, to);
        List<Stop> stops = new ArrayList<>();
        double travelled = 0;
        int i = 0;
        while (i < track.size()) {
            Position first = track.get(i);
            int j = i;
            while (j + 1 < track.size()
                    && distance(first.lat, first.lon, track.get(j + 1).lat, track.get(j + 1).lon) <= STOP_RADIUS_METRES) {
                j++;
            }
            if (track.get(j).time - first.time >= STOP_MIN_SECONDS) {
                Stop stop = new Stop();
                for (int k = i; k <= j; k++) {
                    stop.lat += track.get(k).lat;
                    stop.lon += track.get(k).lon;
                }
                stop.points = j - i + 1;
                stop.lat /= stop.points;
                stop.lon /= stop.points;
                stop.start = first.time;
                stop.end = track.get(j).time;
                stop.travelledKm = travelled / 1000;
                stops.add(stop);
                travelled = 0;
                i = j;
            }
            if (i + 1 < track.size()) {
                Position a = track.get(i);
                Position b = track.get(i + 1);
                travelled += distance(a.lat, a.lon, b.lat, b.lon);
            }
            i++;
        }
        return stops;
    }

    /** Metres between two points (haversine). */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- addresses

    /**
     * The address data file: one line per address, tab separated: awid, text, lat, lon. Street
     * lines ("Street, Town") have no lat/lon; house lines ("Street 12, Town") have them.
     */
    public synchronized List<Address> getAddresses() throws IOException {
        if (addresses == null) {
            List<Address> list = new ArrayList<>();
            InputStream in = StubStore.class.getResourceAsStream("addresses.tsv");
            if (in == null) {
                throw new IOException("addresses.tsv not found beside " + StubStore.class.getName());
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] f = line.split("\t", -1);
                    boolean located = f.length >= 4 && !f[2].trim().isEmpty() && !f[3].trim().isEmpty();
                    list.add(new Address(Long.parseLong(f[0].trim()), f[1].trim(),
                            located ? Double.valueOf(f[2].trim()) : null,
                            located ? Double.valueOf(f[3].trim()) : null));
                }
            }
            addresses = list;
        }
        return addresses;
    }

    /** Addresses whose text holds every word of the search, at most max of them. */
    public synchronized List<Address> searchAddresses(String search, int max) throws IOException {
        List<Address> result = new ArrayList<>();
        String[] words = search != null ? search.toLowerCase(Locale.ROOT).trim().split("[\\s,]+") : new String[0];
        if (words.length == 0 || words[0].isEmpty()) {
            return result;
        }
        for (Address address : getAddresses()) {
            String text = address.text.toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all && result.size() < max) {
                result.add(address);
            }
        }
        return result;
    }

    /**
     * Coordinates of the address with this awid: its own, or for a street line the mean of the
     * street's house lines; null when unknown.
     */
    public synchronized double[] locateAddress(long awid) throws IOException {
        Address address = null;
        for (Address a : getAddresses()) {
            if (a.awid == awid) {
                address = a;
            }
        }
        if (address == null) {
            return null;
        }
        if (address.lat != null) {
            return new double[]{address.lat, address.lon};
        }
        int comma = address.text.indexOf(',');
        String street = comma >= 0 ? address.text.substring(0, comma) : address.text;
        String town = comma >= 0 ? address.text.substring(comma) : "";
        double lat = 0, lon = 0;
        int n = 0;
        for (Address a : getAddresses()) {
            if (a.lat != null && a.text.startsWith(street + " ") && a.text.endsWith(town)) {
                lat += a.lat;
                lon += a.lon;
                n++;
            }
        }
        return n > 0 ? new double[]{lat / n, lon / n} : null;
    }

    /** The text of the located address nearest to the point within ADDRESS_NEAR_METRES, or null. */
    public synchronized String nearestAddress(double lat, double lon) throws IOException {
        String best = null;
        double bestDistance = ADDRESS_NEAR_METRES;
        for (Address a : getAddresses()) {
            if (a.lat != null) {
                double d = distance(lat, lon, a.lat, a.lon);
                if (d <= bestDistance) {
                    best = a.text;
                    bestDistance = d;
                }
            }
        }
        return best;
    }

    private Account requireAccount(String user) {
        Account account = getAccount(user);
        if (account == null) {
            throw new IllegalArgumentException("no account " + user);
        }
        return account;
    }

    private static String key(String user) {
        return user.trim().toLowerCase(Locale.ROOT);
    }
}
