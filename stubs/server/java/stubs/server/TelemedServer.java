/*
 * Stand-in for the app's backend server (the URLs of com.vc.hca.utils.APIs): a small HTTPS server
 * with a self-signed certificate on 127.0.0.1, its data held in memory and seeded from
 * telemed-seed.json. It checks one-time passwords, issues device keys, answers only to a right uid
 * and key, lists and stores appointments, cancels them and updates profiles.
 * Run alone: see README.md.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request goes through handle: it strips the /telemed/ prefix, serves photo/ paths straight
 * from resources, and reads a POST body as a JSON object. Then, holding the instance lock, it
 * answers 503 for the unavailable prefix or passes the request to route, and any RuntimeException
 * becomes a 400 with its text. Route lets device-login and the X-AUTH appointment list through
 * without headers; every other path needs an X-UID equal to the uid stored for its X-KEY, else
 * 403. The synchronized helper methods share these maps, and reset, run by the constructor,
 * rebuilds them from the seed with days counted from today.
 */
public class TelemedServer {
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final char[] STORE_PASSWORD = "telemed".toCharArray();

    private final HttpsServer server;
    private final String baseUrl;
    private final Map<Integer, JsonObject> patients = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> clinics = new LinkedHashMap<>();
    private final Map<String, JsonObject> doctors = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> appointments = new LinkedHashMap<>();
    /** Device key to the uid it was issued for. */
    private final Map<String, Integer> keys = new HashMap<>();
    private final List<String> photoRequests = new ArrayList<>();
    private int nextAppointmentId;
    /** Requests to paths starting with this are answered 503, as by a server that is down. */
    private String unavailable;

    public TelemedServer() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = resource("telemed.p12")) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/telemed/", this::handle);
        baseUrl = "https://127.0.0.1:" + server.getAddress().getPort() + "/telemed/";
        reset();
    }

    /** The value for the app's serverURL setting. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Drops every change and key: the data is the seed again, dated from today. */
    public synchronized void reset() throws IOException {
        JsonObject seed;
        try (InputStream in = resource("telemed-seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        patients.clear();
        clinics.clear();
        doctors.clear();
        appointments.clear();
        keys.clear();
        photoRequests.clear();
        for (JsonElement p : seed.getAsJsonArray("patients")) {
            patients.put(p.getAsJsonObject().get("uid").getAsInt(), p.getAsJsonObject());
        }
        for (JsonElement c : seed.getAsJsonArray("clinics")) {
            clinics.put(c.getAsJsonObject().get("id").getAsInt(), c.getAsJsonObject());
        }
        for (JsonElement d : seed.getAsJsonArray("doctors")) {
            JsonObject doctor = d.getAsJsonObject();
            doctor.addProperty("photo", baseUrl + "photo/" + doctor.get("photo").getAsString());
            doctors.put(doctor.get("code").getAsString(), doctor);
        }
        LocalDate today = LocalDate.now();
        for (JsonElement a : seed.getAsJsonArray("appointments")) {
            JsonObject s = a.getAsJsonObject();
            LocalDate day = today.plusDays(s.get("day").getAsInt());
            LocalTime start = LocalTime.parse(s.get("start").getAsString());
            LocalTime end = LocalTime.parse(s.get("end").getAsString());
            JsonObject appointment = newAppointment(s.get("id").getAsInt(), s.get("patient").getAsInt(),
                    s.get("status").getAsString(), s.get("subject").getAsString(), day.atTime(start), day.atTime(end));
            if (s.has("new_day")) {
                LocalDate newDay = today.plusDays(s.get("new_day").getAsInt());
                appointment.addProperty("new_date_start", newDay.atTime(start).format(DATE_TIME));
                appointment.addProperty("new_date_end", newDay.atTime(end).format(DATE_TIME));
            }
            for (String k : new String[] {"doctor", "clinic", "note", "requested_dates_json", "in_process",
                    "lab_c", "lab_x", "lab_e", "lab_i", "lab_l", "is_videocall"}) {
                if (s.has(k)) {
                    appointment.add(k, k.equals("doctor") ? doctors.get(s.get(k).getAsString()) : s.get(k));
                }
            }
            appointments.put(appointment.get("id").getAsInt(), appointment);
        }
        nextAppointmentId = 1000;
        unavailable = null;
    }

    /** Changes a stored appointment, as the hospital's staff would. */
    public synchronized void changeAppointment(int id, Consumer<JsonObject> change) {
        change.accept(appointments.get(id));
    }

    /** Answers 503 to the requests whose path starts with this (e.g. "clinic/") until reset. */
    public synchronized void makeUnavailable(String pathPrefix) {
        unavailable = pathPrefix;
    }

    /** A copy of the stored appointment, or null. */
    public synchronized JsonObject appointment(int id) {
        JsonObject a = appointments.get(id);
        return a == null ? null : a.deepCopy();
    }

    /** The stored appointments of a patient, in the order they were made. */
    public synchronized List<JsonObject> appointmentsOf(int uid) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : appointments.values()) {
            if (a.get("patient").getAsInt() == uid) {
                list.add(a.deepCopy());
            }
        }
        return list;
    }

    public synchronized JsonObject profile(int uid) {
        return patients.get(uid).deepCopy();
    }

    /** Whether a key issued to this patient is still active. */
    public synchronized boolean isActive(int uid) {
        return keys.containsValue(uid);
    }

    public synchronized List<String> photoRequests() {
        return new ArrayList<>(photoRequests);
    }

    private JsonObject newAppointment(int id, int patient, String status, String subject,
            LocalDateTime start, LocalDateTime end) {
        JsonObject a = new JsonObject();
        a.addProperty("id", id);
        a.addProperty("patient", patient);
        a.addProperty("status", status);
        a.addProperty("subject", subject);
        a.addProperty("date_start", start == null ? "" : start.format(DATE_TIME));
        a.addProperty("date_end", end == null ? "" : end.format(DATE_TIME));
        a.addProperty("new_date_start", "");
        a.addProperty("new_date_end", "");
        a.addProperty("created", LocalDateTime.now().withNano(0).format(DATE_TIME));
        a.addProperty("note", "");
        for (String lab : new String[] {"lab_c", "lab_x", "lab_e", "lab_i", "lab_l", "is_videocall"}) {
            a.addProperty(lab, false);
        }
        return a;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/telemed/".length());
        String method = exchange.getRequestMethod();
        try {
            if (path.startsWith("photo/")) {
                servePhoto(exchange, path);
                return;
            }
            JsonObject body = null;
            if (method.equals("POST")) {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            }
            synchronized (this) {
                if (unavailable != null && path.startsWith(unavailable)) {
                    send(exchange, 503, message("Service unavailable"));
                    return;
                }
                route(exchange, method, path, body);
            }
        } catch (RuntimeException ex) {
            send(exchange, 400, message(ex.toString()));
        }
    }

    private void route(HttpExchange ex, String method, String path, JsonObject body) throws IOException {
        if (path.equals("device-login/") && method.equals("POST")) {
            deviceLogin(ex, body);
            return;
        }
        if (path.equals("appointment/") && method.equals("GET")) {
            appointmentList(ex);
            return;
        }
        Integer uid = authorised(ex);
        if (uid == null) {
            send(ex, 403, message("Invalid UID or KEY"));
        } else if (path.equals("his/user-deactivate/") && method.equals("POST")) {
            keys.remove(ex.getRequestHeaders().getFirst("X-KEY"));
            send(ex, 200, new JsonObject());
        } else if (path.equals("user-profile/") && method.equals("GET")) {
            send(ex, 200, profileJson(uid, ex.getRequestHeaders().getFirst("X-KEY")));
        } else if (path.equals("user-profile/") && method.equals("POST")) {
            updateProfile(ex, uid, body);
        } else if (path.matches("appointment/\\d+/") && method.equals("GET")) {
            JsonObject a = ownAppointment(ex, uid, Integer.parseInt(path.split("/")[1]));
            if (a != null) {
                send(ex, 200, a);
            }
        } else if (path.equals("requested-appointment/") && method.equals("POST")) {
            requestAppointment(ex, uid, body);
        } else if (path.equals("cancel-appointment/") && method.equals("POST")) {
            cancelAppointment(ex, uid, body);
        } else if (path.equals("clinic/") && method.equals("GET")) {
            send(ex, 200, results(clinics.values()));
        } else if (path.equals("doctor/") && method.equals("GET")) {
            send(ex, 200, results(doctors.values()));
        } else {
            send(ex, 404, message("Not found"));
        }
    }

    private void deviceLogin(HttpExchange ex, JsonObject body) throws IOException {
        JsonObject patient = patients.get(body.get("uid").getAsInt());
        if (patient == null) {
            send(ex, 404, message("User not found"));
        } else if (!patient.get("otp").getAsString().equals(body.get("otp").getAsString())) {
            send(ex, 401, message("Invalid one-time password"));
        } else if (!body.has("device_token") || body.get("device_token").getAsString().isEmpty()) {
            send(ex, 400, message("No device token"));
        } else {
            String key = UUID.randomUUID().toString().replace("-", "");
            keys.put(key, patient.get("uid").getAsInt());
            JsonObject out = new JsonObject();
            out.add("uid", patient.get("uid"));
            out.add("device_token", body.get("device_token"));
            out.add("firstname", patient.get("firstname"));
            out.add("lastname", patient.get("lastname"));
            out.addProperty("key", key);
            send(ex, 200, out);
        }
    }

    /** X-AUTH holds [{uid, key}, ...]: the appointments of every patient whose key is right. */
    private void appointmentList(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("X-AUTH");
        JsonArray list = new JsonArray();
        boolean anyValid = false;
        for (JsonElement e : JsonParser.parseString(auth == null ? "[]" : auth).getAsJsonArray()) {
            int uid = e.getAsJsonObject().get("uid").getAsInt();
            Integer owner = keys.get(e.getAsJsonObject().get("key").getAsString());
            if (owner != null && owner == uid) {
                anyValid = true;
                for (JsonObject a : appointments.values()) {
                    if (a.get("patient").getAsInt() == uid) {
                        list.add(a);
                    }
                }
            }
        }
        JsonObject out = new JsonObject();
        out.add("appointments", list);
        send(ex, anyValid ? 200 : 403, anyValid ? out : message("Invalid UID or KEY"));
    }

    private void updateProfile(HttpExchange ex, int uid, JsonObject body) throws IOException {
        String email = body.has("email") ? body.get("email").getAsString() : "";
        String zipcode = body.has("zipcode") ? body.get("zipcode").getAsString() : "";
        if (!email.isEmpty() && !email.contains("@")) {
            send(ex, 400, message("Invalid email"));
        } else if (!zipcode.isEmpty() && !zipcode.matches("\\d{5}")) {
            send(ex, 400, message("Invalid zip code"));
        } else {
            JsonObject patient = patients.get(uid);
            for (String k : new String[] {"tel_no", "email", "address", "province", "district", "subdistrict", "zipcode"}) {
                if (body.has(k)) {
                    patient.add(k, body.get(k));
                }
            }
            send(ex, 200, profileJson(uid, ex.getRequestHeaders().getFirst("X-KEY")));
        }
    }

    private void requestAppointment(HttpExchange ex, int uid, JsonObject body) throws IOException {
        String subject = body.has("subject") ? body.get("subject").getAsString() : "";
        JsonObject doctor = body.has("doctor") ? doctors.get(body.get("doctor").getAsString()) : null;
        boolean clinicKnown = body.has("clinic") && clinics.containsKey(body.get("clinic").getAsInt());
        if (subject.isEmpty() || (doctor == null && !clinicKnown)) {
            send(ex, 400, message("Subject and a known doctor or clinic are needed"));
            return;
        }
        LocalDateTime start = null;
        LocalDateTime end = null;
        if (body.has("requested_dates")) {
            JsonObject range = body.getAsJsonArray("requested_dates").get(0).getAsJsonObject();
            LocalDate date = LocalDate.parse(range.get("date").getAsString());
            start = date.atTime(LocalTime.parse(range.get("start_time").getAsString()));
            end = date.atTime(LocalTime.parse(range.get("end_time").getAsString()));
        } else if (!body.has("requested_dates_json")) {
            send(ex, 400, message("No requested dates"));
            return;
        }
        JsonObject a = newAppointment(nextAppointmentId++, uid, "requested", subject, start, end);
        if (doctor != null) {
            a.add("doctor", doctor);
        } else {
            a.add("clinic", body.get("clinic"));
        }
        if (body.has("requested_dates_json")) {
            a.add("requested_dates_json", body.get("requested_dates_json"));
        }
        a.add("is_videocall", body.get("is_videocall"));
        a.add("note", body.get("info"));
        appointments.put(a.get("id").getAsInt(), a);
        JsonObject out = new JsonObject();
        out.add("id", a.get("id"));
        send(ex, 200, out);
    }

    /** 404: not this patient's; 400: staff are arranging it now, or it is past cancelling. */
    private void cancelAppointment(HttpExchange ex, int uid, JsonObject body) throws IOException {
        JsonObject a = ownAppointment(ex, uid, body.get("id").getAsInt());
        if (a == null) {
            return;
        }
        String status = a.get("status").getAsString();
        boolean inProcess = a.has("in_process") && a.get("in_process").getAsBoolean();
        if (inProcess || !(status.equals("requested") || status.equals("confirmed"))) {
            send(ex, 400, message("The appointment is being arranged"));
        } else {
            a.addProperty("status", "canceled");
            send(ex, 200, new JsonObject());
        }
    }

    /** The patient's own appointment with this id; otherwise null, and 404 is sent. */
    private JsonObject ownAppointment(HttpExchange ex, int uid, int id) throws IOException {
        JsonObject a = appointments.get(id);
        if (a == null || a.get("patient").getAsInt() != uid) {
            send(ex, 404, message("Appointment not found"));
            return null;
        }
        return a;
    }

    private JsonObject profileJson(int uid, String key) {
        JsonObject out = patients.get(uid).deepCopy();
        out.remove("otp");
        out.addProperty("key", key);
        return out;
    }

    private void servePhoto(HttpExchange ex, String path) throws IOException {
        synchronized (this) {
            photoRequests.add(path);
        }
        try (InputStream in = resource(path.substring("photo/".length()))) {
            if (in == null) {
                send(ex, 404, message("Not found"));
                return;
            }
            byte[] bytes = in.readAllBytes();
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private Integer authorised(HttpExchange ex) {
        String uid = ex.getRequestHeaders().getFirst("X-UID");
        Integer owner = keys.get(String.valueOf(ex.getRequestHeaders().getFirst("X-KEY")));
        return owner != null && String.valueOf(owner).equals(uid) ? owner : null;
    }

    private static JsonObject results(Iterable<JsonObject> items) {
        JsonObject out = new JsonObject();
        out.addProperty("version", "1");
        JsonArray list = new JsonArray();
        items.forEach(list::add);
        out.add("results", list);
        return out;
    }

    private static JsonObject message(String text) {
        JsonObject out = new JsonObject();
        out.addProperty("message", text);
        return out;
    }

    private static void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] bytes = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static InputStream resource(String name) {
        return TelemedServer.class.getResourceAsStream("/" + name);
    }

    public static void main(String[] args) throws Exception {
        TelemedServer server = new TelemedServer();
        server.start();
        System.out.println("Backend stand-in listening; the app's setting: serverURL=" + server.getBaseUrl());
    }
}
