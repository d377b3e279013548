/*
 * A small working replacement of the app's backend server for this machine. It answers POST
 * /api/NAME (form or multipart parameters) with the {"success":1,"data":...} envelope, or
 * {"success":0,"data":"message"} for a refusal, and serves uploaded files by GET /files/NAME.
 * State lives in memory, seeded from the class path resource seed.json (packages, coupons,
 * device names, request cost).
 * Rules the callers don't show:
 * - every request costs seed's costo_solicitud credits; acquiring needs credito >= costo;
 * - Estatus is "Activo" once editUsrPro has stored all four files (iden, doc2, img_prin, img_por);
 * - cal 4-5 is "po", 3 is "nt", 1-2 is "ne"; a provider's cal is his rounded mean rating, 0 without any;
 * - lstSolicitudesSinPro lists every request not hired, not ended and not yet acquired by the
 *   provider; addSolicitud notifies every provider;
 * - default order is newest first; "dis" sorts by plain degree distance to the provider's lat_lng
 *   (unknown places last); "pre" by the first number in presupuesto, highest first;
 * - editSolicitud replaces the fields and images with those sent; indi counts the last 1, 6 and 12 months;
 * - no_noti counts all notifications kept for the user; a coupon applies once per provider;
 * - addCreditoPro refuses while billing is unpaid (setBillingPaid).
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every path from one HttpServer context. Paths under /files/ return stored upload bytes,
 * or an empty 404. Any other path takes its last segment as the API name, parses a form or
 * multipart body into string parameters and file parts, and dispatches in call. All handling holds
 * the class lock, so requests never interleave over the shared static maps. Any RuntimeException
 * becomes success 0 with its message. The stored records are changed in place, while client,
 * provider and request return enriched deep copies. One counter gives ids to users, requests,
 * ratings, notifications and files.
 */
public class Backend {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static JsonObject seed;
    private static String fileBase;
    private static int nextId = 1;
    private static final Map<String, JsonObject> clients = new LinkedHashMap<>();
    private static final Map<String, JsonObject> providers = new LinkedHashMap<>();
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, JsonObject> requests = new LinkedHashMap<>();
    private static final Map<String, List<String>> acquired = new HashMap<>();
    private static final List<JsonObject> feeds = new ArrayList<>();
    private static final List<JsonObject> notis = new ArrayList<>();
    private static final Set<String> usedCoupons = new HashSet<>();
    private static final Map<String, byte[]> files = new HashMap<>();

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start(int port) {
        if (System.getProperty("stub.backend.port") != null) return;
        try {
            seed = JsonParser.parseReader(new InputStreamReader(
                    Backend.class.getClassLoader().getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
            HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/", Backend::handle);
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        fileBase = "http://localhost:" + port + "/files/";
        System.setProperty("stub.backend.port", String.valueOf(port));
    }

    public static void setBillingPaid(boolean paid) {
        System.setProperty("stub.backend.paid", String.valueOf(paid));
    }

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] out;
        int status = 200;
        synchronized (Backend.class) {
            if (path.startsWith("/files/")) {
                out = files.get(path.substring(7));
                if (out == null) {
                    out = new byte[0];
                    status = 404;
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            } else {
                Map<String, String> p = new HashMap<>();
                Map<String, byte[]> f = new HashMap<>();
                JsonObject reply;
                try {
                    parse(ex.getRequestHeaders().getFirst("Content-Type"), body, p, f);
                    reply = call(path.substring(path.lastIndexOf('/') + 1), p, f);
                } catch (RuntimeException e) {
                    reply = reply(0, new JsonPrimitive(String.valueOf(e.getMessage())));
                }
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static void parse(String type, byte[] body, Map<String, String> p, Map<String, byte[]> f) {
        if (type != null && type.startsWith("multipart/form-data")) {
            byte[] delim = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delim, 0);
            while (at >= 0) {
                int next = indexOf(body, delim, at + delim.length);
                if (next < 0) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
                String head = new String(body, at, headEnd - at, StandardCharsets.UTF_8);
                int n = head.indexOf("name=\"") + 6;
                String name = head.substring(n, head.indexOf('"', n));
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                if (head.contains("filename=")) f.put(name, content);
                else p.put(name, new String(content, StandardCharsets.UTF_8));
                at = next;
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static JsonObject call(String api, Map<String, String> p, Map<String, byte[]> f) {
        String id = p.getOrDefault("id", "");
        JsonObject u;
        JsonObject r;
        switch (api) {
            case "UsrAppExist":
                return reply(1, new JsonPrimitive(byToken(need(p, "token")) != null));
            case "addUsrApp":
                u = byToken(need(p, "token"));
                if (u == null) {
                    u = newUser(clients);
                    copy(p, u, "token", "nombre", "email", "tel", "tipo_login");
                }
                return one(client(u));
            case "getUsr":
                return one(client(find(clients, id)));
            case "editUsrApp":
                u = find(clients, id);
                copy(p, u, "nombre", "email", "tel", "tel_codigo");
                return one(client(u));
            case "addToken":
                find("proveedor".equals(p.get("tipo")) ? providers : clients, id).addProperty("token_app", p.get("token_app"));
                return reply(1, new JsonPrimitive("ok"));
            case "logOutUsrApp":
            case "readTutoUsrApp":
                u = find(clients, id);
                if (api.startsWith("logOut")) u.remove("token_app");
                else u.addProperty("tuto", 1);
                return one(client(u));
            case "logOutUsrPro":
            case "readTutoUsrPro":
                u = find(providers, id);
                if (api.startsWith("logOut")) u.remove("token_app");
                else u.addProperty("tuto", 1);
                return one(provider(u));
            case "addUsrPro":
                if (byEmail(providers, need(p, "email")) != null) throw no("El correo ya está registrado");
                u = newUser(providers);
                copy(p, u, "nombre", "email", "tipo_login");
                u.addProperty("credito", 0);
                passwords.put(str(u, "id"), need(p, "password"));
                return one(provider(u));
            case "loginUsrPro":
                u = byEmail(providers, p.getOrDefault("email", ""));
                if (u == null || !passwords.get(str(u, "id")).equals(p.get("password")))
                    throw no("Correo o contraseña incorrectos");
                return one(provider(u));
            case "recoverPassUsrPro":
            case "recoverPassUsrApp":
                if (byEmail(api.endsWith("Pro") ? providers : clients, need(p, "email")) == null)
                    throw no("El correo no está registrado");
                JsonObject sent = new JsonObject();
                sent.addProperty("success", 1);
                sent.addProperty("message", "Te enviamos un correo para recuperar tu contraseña");
                return sent;
            case "getUsrPro":
                return one(provider(find(providers, id)));
            case "editUsrPro":
                u = find(providers, id);
                copy(p, u, "descr", "tel", "whats", "web", "fb", "ig", "lat_lng", "dir", "tel_codigo", "ciudad", "pais");
                for (String k : new String[]{"iden", "doc2", "img_prin", "img_por"})
                    if (f.containsKey(k)) u.addProperty(k, store(k, f.get(k)));
                return one(provider(u));
            case "addDisPro":
                u = find(providers, id);
                JsonArray disp = new JsonArray();
                for (String d : need(p, "lstDis").split(",")) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id_dispositivos", Integer.parseInt(d.trim()));
                    disp.add(o);
                }
                u.add("disp", disp);
                return one(provider(u));
            case "addSolicitud":
            case "editSolicitud":
                if (api.equals("addSolicitud")) {
                    find(clients, id);
                    r = new JsonObject();
                    r.addProperty("id", next());
                    r.addProperty("idUsuarios_app", id);
                    r.addProperty("fecha_alta", now());
                    r.add("costo", seed.get("costo_solicitud"));
                    r.addProperty("contratado", 0);
                    requests.put(str(r, "id"), r);
                    acquired.put(str(r, "id"), new ArrayList<>());
                } else r = find(requests, p.get("idSol"));
                String idDis = need(p, "idDis");
                JsonElement name = seed.getAsJsonObject("dispositivos").get(idDis);
                r.addProperty("idDispositivos", idDis);
                r.addProperty("dispositivo", name == null ? idDis : name.getAsString());
                r.addProperty("presupuesto", p.get("pres"));
                copy(p, r, "horario", "urgencia", "descr", "dir", "lat_lng", "ciudad", "pais");
                JsonArray imgs = new JsonArray();
                for (int i = 1; f.containsKey("img" + i); i++) {
                    JsonObject o = new JsonObject();
                    o.addProperty("img", store("img" + i, f.get("img" + i)));
                    imgs.add(o);
                }
                r.add("imgs", imgs);
                if (api.equals("addSolicitud"))
                    for (String to : providers.keySet()) notify(to, "addSolicitud", "Nueva solicitud disponible", r);
                JsonArray created = new JsonArray();
                created.add(request(r));
                return reply(1, created);
            case "delSolicitud":
                r = find(requests, id);
                requests.remove(id);
                acquired.remove(id);
                return reply(1, clientRequests(str(r, "idUsuarios_app")));
            case "lstSolicitudes":
                find(clients, id);
                return reply(1, clientRequests(id));
            case "lstSolicitudesSinPro":
            case "lstSolicitudesPro":
            case "lstSolicitudesActive":
                u = find(providers, id);
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject q : requests.values()) {
                    boolean mine = acquired.get(str(q, "id")).contains(id);
                    if (api.endsWith("SinPro") ? !mine && !hired(q) && !q.has("fecha_fin")
                            : api.endsWith("Pro") ? mine : id.equals(str(q, "idProveedor_app"))) list.add(q);
                }
                return reply(1, sorted(list, p, u));
            case "addSolicitudUsr":
                u = find(providers, id);
                r = find(requests, p.get("idSol"));
                if (acquired.get(str(r, "id")).contains(id)) throw no("Ya adquiriste esta solicitud");
                if (hired(r)) throw no("La solicitud ya fue contratada");
                int credit = u.get("credito").getAsInt();
                int cost = r.get("costo").getAsInt();
                if (credit < cost) throw no("No tienes créditos suficientes");
                u.addProperty("credito", credit - cost);
                acquired.get(str(r, "id")).add(id);
                notify(str(r, "idUsuarios_app"), "addSolicitudUsr", u.get("nombre").getAsString() + " está interesado en tu solicitud", r);
                List<JsonObject> mine = new ArrayList<>();
                for (JsonObject q : requests.values()) if (acquired.get(str(q, "id")).contains(id)) mine.add(q);
                return reply(1, sorted(mine, p, u));
            case "addSolicitudPro":
                r = find(requests, p.get("idSol"));
                find(providers, id);
                if (!acquired.get(str(r, "id")).contains(id)) throw no("El proveedor no adquirió esta solicitud");
                if (hired(r)) throw no("La solicitud ya fue contratada");
                r.addProperty("contratado", 1);
                r.addProperty("idProveedor_app", id);
                notify(id, "addSolicitudPro", "Te contrataron para una solicitud", r);
                return one(request(r));
            case "endSolicitud":
                r = find(requests, p.get("idSol"));
                if (!hired(r)) throw no("La solicitud no tiene proveedor contratado");
                if (r.has("fecha_fin")) throw no("La solicitud ya fue calificada");
                int cal = Integer.parseInt(need(p, "cal"));
                if (cal < 1 || cal > 5) throw no("Calificación no válida");
                r.addProperty("fecha_fin", now());
                JsonObject fb = new JsonObject();
                fb.addProperty("id", next());
                fb.addProperty("idProveedor_app", str(r, "idProveedor_app"));
                fb.addProperty("idSolicitudes", str(r, "id"));
                fb.addProperty("cal", cal);
                fb.addProperty("cal_txt", cal >= 4 ? "po" : cal == 3 ? "nt" : "ne");
                fb.addProperty("coment", p.getOrDefault("com", ""));
                fb.addProperty("fecha_creacion", now());
                fb.addProperty("idDispositivos", str(r, "idDispositivos"));
                fb.addProperty("dispositivo", str(r, "dispositivo"));
                fb.add("costo", r.get("costo"));
                feeds.add(0, fb);
                notify(str(r, "idProveedor_app"), "endSolicitud", "Recibiste una calificación", r);
                JsonArray ended = new JsonArray();
                ended.add(request(r));
                return reply(1, ended);
            case "getFeedPro":
                find(providers, id);
                JsonObject indi = new JsonObject();
                for (String t : new String[]{"po", "nt", "ne"}) {
                    JsonObject months = new JsonObject();
                    for (int m : new int[]{1, 6, 12}) {
                        int n = 0;
                        for (JsonObject o : feedsOf(id))
                            if (t.equals(str(o, "cal_txt")) && LocalDateTime.parse(str(o, "fecha_creacion"), DATE)
                                    .isAfter(LocalDateTime.now().minusMonths(m))) n++;
                        months.addProperty(String.valueOf(m), String.valueOf(n));
                    }
                    indi.add(t, months);
                }
                JsonArray feed = new JsonArray();
                for (JsonObject o : feedsOf(id))
                    if (!p.containsKey("fCal") || p.get("fCal").equals(str(o, "cal_txt"))) feed.add(o);
                JsonObject data = new JsonObject();
                data.add("indi", indi);
                data.add("feed", feed);
                return reply(1, data);
            case "addFeedPro":
                for (JsonObject o : feedsOf(id))
                    if (str(o, "id").equals(p.get("idFeed"))) {
                        o.addProperty("coment_proveedor_app", need(p, "feed"));
                        return reply(1, new JsonPrimitive("ok"));
                    }
                throw no("Comentario no encontrado");
            case "getFeedUsr":
                find(providers, id);
                JsonArray rates = new JsonArray();
                for (JsonObject o : feedsOf(id)) rates.add(o);
                return reply(1, rates);
            case "lstNotiUsr":
            case "lstNotiPro":
                find(api.endsWith("Pro") ? providers : clients, id);
                JsonArray list2 = new JsonArray();
                for (int i = notis.size() - 1; i >= 0; i--) {
                    if (!id.equals(str(notis.get(i), "para"))) continue;
                    JsonObject n = notis.get(i).deepCopy();
                    JsonArray sol = new JsonArray();
                    JsonObject q = requests.get(str(n, "idSolicitudes"));
                    if (q != null) sol.add(request(q));
                    n.add("solicitud", sol);
                    list2.add(n);
                }
                return reply(1, list2);
            case "lstPaquetes":
                return reply(1, seed.getAsJsonArray("paquetes"));
            case "addCupon":
                u = find(providers, id);
                String code = need(p, "cupon");
                for (JsonElement c : seed.getAsJsonArray("cupones")) {
                    if (!code.equals(str(c.getAsJsonObject(), "codigo"))) continue;
                    if (!usedCoupons.add(id + "/" + code)) throw no("Ya usaste este cupón");
                    return one(addCredits(u, c.getAsJsonObject().get("creditos").getAsInt()));
                }
                throw no("Cupón no válido");
            case "addCreditoPro":
                u = find(providers, id);
                for (JsonElement k : seed.getAsJsonArray("paquetes")) {
                    if (!str(k.getAsJsonObject(), "id").equals(p.get("idPaq"))) continue;
                    if (!Boolean.getBoolean("stub.backend.paid")) throw no("Pago rechazado: no se pudo cobrar la tarjeta");
                    JsonObject paid = new JsonObject();
                    paid.add("0", addCredits(u, k.getAsJsonObject().get("creditos").getAsInt()));
                    return reply(1, paid);
                }
                throw no("Paquete no encontrado");
            default:
                throw no("Servicio desconocido: " + api);
        }
    }

    private static JsonObject client(JsonObject c) {
        JsonObject o = c.deepCopy();
        o.addProperty("no_noti", String.valueOf(notiCount(str(c, "id"))));
        return o;
    }

    private static JsonObject provider(JsonObject u) {
        String id = str(u, "id");
        JsonObject o = u.deepCopy();
        int taken = 0, hiredN = 0, done = 0, sum = 0;
        for (JsonObject q : requests.values()) {
            if (acquired.get(str(q, "id")).contains(id)) taken++;
            if (id.equals(str(q, "idProveedor_app"))) {
                hiredN++;
                if (q.has("fecha_fin")) done++;
            }
        }
        List<JsonObject> rated = feedsOf(id);
        for (JsonObject fb : rated) sum += fb.get("cal").getAsInt();
        boolean active = u.has("iden") && u.has("doc2") && u.has("img_prin") && u.has("img_por");
        o.addProperty("Estatus", active ? "Activo" : "Inactivo");
        o.addProperty("cal", rated.isEmpty() ? 0 : Math.round((float) sum / rated.size()));
        o.addProperty("num_solicitudes", String.valueOf(taken));
        o.addProperty("total_contratadas", String.valueOf(hiredN));
        o.addProperty("total_serv", String.valueOf(done));
        o.addProperty("no_noti", String.valueOf(notiCount(id)));
        return o;
    }

    private static JsonObject request(JsonObject r) {
        JsonObject o = r.deepCopy();
        JsonObject c = clients.get(str(r, "idUsuarios_app"));
        if (c != null) for (String k : new String[]{"nombre", "email", "tel", "tel_codigo"}) if (c.has(k)) o.add(k, c.get(k));
        JsonArray pro = new JsonArray();
        for (String pid : acquired.get(str(r, "id"))) pro.add(provider(providers.get(pid)));
        o.add("pro", pro);
        return o;
    }

    private static JsonArray clientRequests(String clientId) {
        JsonArray a = new JsonArray();
        List<JsonObject> list = new ArrayList<>(requests.values());
        for (int i = list.size() - 1; i >= 0; i--)
            if (clientId.equals(str(list.get(i), "idUsuarios_app"))) a.add(request(list.get(i)));
        return a;
    }

    private static JsonArray sorted(List<JsonObject> list, Map<String, String> p, JsonObject u) {
        list.sort(Comparator.comparingInt((JsonObject q) -> -q.get("id").getAsInt()));
        if (p.containsKey("dis")) {
            double[] me = latLng(str(u, "lat_lng"));
            list.sort(Comparator.comparingDouble((JsonObject q) -> {
                double[] at = latLng(str(q, "lat_lng"));
                return me == null || at == null ? Double.MAX_VALUE : Math.hypot(at[0] - me[0], at[1] - me[1]);
            }));
        } else if (p.containsKey("pre")) {
            list.sort(Comparator.comparingDouble((JsonObject q) -> {
                Matcher m = Pattern.compile("\\d[\\d,]*").matcher(str(q, "presupuesto"));
                return m.find() ? -Double.parseDouble(m.group().replace(",", "")) : 0;
            }));
        }
        JsonArray a = new JsonArray();
        for (JsonObject q : list) a.add(request(q));
        return a;
    }

    private static double[] latLng(String s) {
        String[] parts = s.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject addCredits(JsonObject u, int credits) {
        u.addProperty("credito", u.get("credito").getAsInt() + credits);
        JsonObject o = new JsonObject();
        o.addProperty("credito_actual", String.valueOf(u.get("credito").getAsInt()));
        o.addProperty("credito_aplicado", String.valueOf(credits));
        return o;
    }

    private static void notify(String to, String type, String title, JsonObject r) {
        JsonObject n = new JsonObject();
        n.addProperty("idNot", next());
        n.addProperty("para", to);
        n.addProperty("type", type);
        n.addProperty("titulo", title);
        n.addProperty("descr", str(r, "dispositivo") + " - " + str(r, "descr"));
        n.addProperty("fecha_creacion", now());
        n.addProperty("idSolicitudes", str(r, "id"));
        n.addProperty("presupuesto", str(r, "presupuesto"));
        n.add("costo", r.get("costo"));
        notis.add(n);
    }

    private static int notiCount(String id) {
        int n = 0;
        for (JsonObject o : notis) if (id.equals(str(o, "para"))) n++;
        return n;
    }

    private static List<JsonObject> feedsOf(String providerId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : feeds) if (providerId.equals(str(o, "idProveedor_app"))) list.add(o);
        return list;
    }

    private static boolean hired(JsonObject r) {
        return r.get("contratado").getAsInt() == 1;
    }

    private static JsonObject newUser(Map<String, JsonObject> users) {
        JsonObject u = new JsonObject();
        u.addProperty("id", next());
        u.addProperty("tuto", 0);
        u.addProperty("fecha_alta", now());
        users.put(str(u, "id"), u);
        return u;
    }

    private static JsonObject byToken(String token) {
        for (JsonObject c : clients.values()) if (token.equals(str(c, "token"))) return c;
        return null;
    }

    private static JsonObject byEmail(Map<String, JsonObject> users, String email) {
        for (JsonObject u : users.values()) if (email.equalsIgnoreCase(str(u, "email"))) return u;
        return null;
    }

    private static JsonObject find(Map<String, JsonObject> map, String id) {
        JsonObject o = map.get(id);
        if (o == null) throw no("No se encontró el registro " + id);
        return o;
    }

    private static String store(String field, byte[] content) {
        String name = next() + "-" + field;
        files.put(name, content);
        return fileBase + name;
    }

    private static void copy(Map<String, String> p, JsonObject o, String... keys) {
        for (String k : keys) if (p.containsKey(k)) o.addProperty(k, p.get(k));
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) throw no("Falta el campo " + key);
        return v;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String next() {
        return String.valueOf(nextId++);
    }

    private static String now() {
        return LocalDateTime.now().format(DATE);
    }

    private static JsonObject one(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return reply(1, a);
    }

    private static JsonObject reply(int success, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.add("data", data);
        return o;
    }

    private static RuntimeException no(String message) {
        return new IllegalArgumentException(message);
    }
}
