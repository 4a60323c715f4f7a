// Stand-in for the waiter API server (robot controller and cabinet), which cannot be had.
// Written from the app's own client code (WaiterClient, CartSync, RestaurantSync, Heartbeat, ...).
//
// Start:  java stubs/server/WaiterServer.java <port> <dataDir>     (JDK 17, nothing else; binds 127.0.0.1)
//
// What it does, all from the files in <dataDir> (see stubs/server/README.md):
//  - GET  /api/waiter/restaurant       the published restaurant: restaurant.json as written, the images in img/
//                                      with their sha256/bytes/size, a hash over both; If-None-Match → 304
//  - GET  /api/waiter/asset/<name>     an image file of img/ (Range "bytes=N-" → 206, as downloads resume)
//  - GET  /api/waiter/cart?session=    the session's cart
//  - POST /api/waiter/cart             add / set / remove / clear, priced from the menu (carts live in memory only)
//  - POST /api/waiter/order            numbered order (1, 2, 3 ...), cart emptied, event order_placed
//  - GET  /api/waiter/state[?since=]   boot id (new each start), seq, robot.json (re-read each time), events:
//                                      our order_placed plus each new line of events.jsonl, only those after since
//  - POST /api/waiter/robot/stop       a driving robot (to_table / returning) is stopped: robot.json → idle
//  - POST /api/robot/heartbeat         body kept in heartbeat-last.json, a line in heartbeat.log; {"ok":true},
//                                      plus {"open_request":{"token":...}} while open-request.txt holds a token
//  - POST /talk?tenant=&session=&lang=[&table=]   a WAV of the guest; NO speech recognition (no served package
//                                      does it, and it would outgrow the app): what it "heard" is the recording's
//                                      length and loudness, the reply says so in lang, with audio_url to a tone WAV
//                                      it writes in talk/ (GET /talk/<name>)
//  - GET  /waiter.version.json         when a tester put waiter.apk: its version from waiter.version.txt beside it,
//                                      its bytes and sha256 computed; no waiter.apk → 404
//  - GET  /waiter.apk                  the apk itself (Range "bytes=N-" → 206)
// Device code (header X-Lanlevik-Device): any is accepted and logged, unless device-code.txt names the one
// accepted code; then any other (or none) gets 401 {"error":"unauthorized"}.
// Errors answer {"ok":false,"error":...,"message":...} (and "dishes" for unavailable), as WaiterClient reads them.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class WaiterServer {

    static final String DEVICE_HEADER = "X-Lanlevik-Device";
    static final Pattern ASSET_NAME = Pattern.compile("^[a-z0-9_-]+\\.(jpg|png)$");
    /** The same bounds CartLedger guesses with. */
    static final int MAX_QTY = 20, MAX_LINES = 30, MAX_EVENTS = 500;

    static Path data;
    static String boot;
    static long seq = 0;
    static final List<Map<String, Object>> events = new ArrayList<>();
    /** Lines of events.jsonl already turned into events (or skipped). */
    static final List<String> taken = new ArrayList<>();
    static final Map<String, CartState> carts = new HashMap<>();
    /** The request body as it came, for the WAV of /talk. */
    static byte[] raw;
    static final List<Map<String, Object>> orders = new ArrayList<>();
    static final Map<String, String[]> shaCache = new HashMap<>();
    /** What the current request did, for its console line. */
    static String note = "";

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("запуск: java stubs/server/WaiterServer.java <порт> <каталог данных>");
            System.exit(2);
        }
        data = Paths.get(args[1]);
        byte[] b = new byte[8];
        new SecureRandom().nextBytes(b);
        boot = hex(b);
        // Lines written before this start are history, not news.
        taken.addAll(testerLines());
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
        server.createContext("/", WaiterServer::handle);
        server.start(); // один поток: запросы идут по очереди, блокировки не нужны
        System.out.println("Стенд сервера официанта: http://127.0.0.1:" + args[0] + ", данные "
                + data.toAbsolutePath() + ", boot " + boot);
    }

    // ------------------------------------------------------------------ routing

    /** An answer other than success: HTTP code, `error`, `message`, refused dishes. */
    static class Refusal extends Exception {
        final int code;
        final String error;
        final List<String> dishes;

        Refusal(int code, String error, String message, List<String> dishes) {
            super(message);
            this.code = code;
            this.error = error;
            this.dishes = dishes;
        }

        Refusal(int code, String error, String message) {
            this(code, error, message, null);
        }
    }

    static void handle(HttpExchange x) {
        note = "";
        String method = x.getRequestMethod();
        String path = x.getRequestURI().getPath();
        int status;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            raw = body;
            String code = x.getRequestHeaders().getFirst(DEVICE_HEADER);
            if (code != null) note = "код " + code + " ";
            try {
                checkCode(code);
                status = route(x, method, path, new String(body, StandardCharsets.UTF_8));
            } catch (Refusal r) {
                Map<String, Object> j = obj("ok", false, "error", r.error, "message", r.getMessage());
                if (r.dishes != null) j.put("dishes", r.dishes);
                note += " " + r.error + ": " + r.getMessage();
                status = json(x, r.code, j);
            }
        } catch (Exception e) {
            note += " " + e;
            try {
                status = json(x, 500, obj("ok", false, "error", "server_error", "message", e.toString()));
            } catch (IOException gone) {
                status = 500;
            }
        } finally {
            x.close();
        }
        System.out.println(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + method + " "
                + x.getRequestURI() + " → " + status + (note.isBlank() ? "" : " " + note.trim().replaceAll("\\s+", " ")));
    }

    static int route(HttpExchange x, String method, String path, String body) throws Exception {
        String query = x.getRequestURI().getRawQuery();
        if (path.startsWith("/talk/")) {
            need(method, "GET");
            return talkAudio(x, path.substring("/talk/".length()));
        }
        if (path.startsWith("/api/waiter/asset/")) {
            need(method, "GET");
            return asset(x, path.substring("/api/waiter/asset/".length()));
        }
        switch (path) {
            case "/api/waiter/restaurant":
                need(method, "GET");
                return restaurant(x);
            case "/api/waiter/cart":
                if (method.equals("GET")) return json(x, 200, obj("ok", true, "cart", cartJson(param(query, "session"))));
                need(method, "POST");
                return json(x, 200, obj("ok", true, "cart", cartOp(parseBody(body))));
            case "/api/waiter/order":
                need(method, "POST");
                return json(x, 200, order(parseBody(body)));
            case "/api/waiter/state":
                need(method, "GET");
                String since = param(query, "since");
                try {
                    return json(x, 200, state(since == null ? null : Long.parseLong(since)));
                } catch (NumberFormatException e) {
                    throw new Refusal(400, "bad_request", "since — не число: " + since);
                }
            case "/api/waiter/robot/stop":
                need(method, "POST");
                return json(x, 200, stop());
            case "/talk":
                need(method, "POST");
                return json(x, 200, talk(query, raw));
            case "/api/robot/heartbeat":
                need(method, "POST");
                return json(x, 200, heartbeat(body, x.getRequestHeaders().getFirst(DEVICE_HEADER)));
            case "/waiter.version.json":
                need(method, "GET");
                return json(x, 200, version());
            case "/waiter.apk":
                need(method, "GET");
                return apk(x);
            default:
                throw new Refusal(404, "not_found", "нет такого адреса: " + path);
        }
    }

    static void need(String method, String wanted) throws Refusal {
        if (!method.equals(wanted)) throw new Refusal(405, "method_not_allowed", "нужен " + wanted);
    }

    static void checkCode(String code) throws Exception {
        Path f = data.resolve("device-code.txt");
        if (!Files.isRegularFile(f)) return;
        String accepted = Files.readString(f).trim();
        if (!accepted.isEmpty() && !accepted.equals(code)) {
            throw new Refusal(401, "unauthorized", code == null ? "код робота не передан" : "код робота не принят");
        }
    }

    // --------------------------------------------------------------- restaurant

    static class Menu {
        String text;
        Map<String, Object> json;
        String currency;
        String firstLang;
        Map<String, Map<String, Object>> dishes = new LinkedHashMap<>();
        List<String> tables = new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    static Menu menu() throws Exception {
        Menu m = new Menu();
        Path f = data.resolve("restaurant.json");
        if (!Files.isRegularFile(f)) throw new Refusal(503, "no_restaurant", "нет файла " + f);
        m.text = Files.readString(f);
        try {
            m.json = (Map<String, Object>) J.parse(m.text);
        } catch (RuntimeException e) {
            throw new Refusal(500, "bad_restaurant", "restaurant.json: " + e.getMessage());
        }
        if (m.json == null) throw new Refusal(500, "bad_restaurant", "restaurant.json: null");
        m.currency = str(m.json, "currency") != null ? str(m.json, "currency") : "PLN";
        List<Object> langs = list(m.json.get("languages"));
        m.firstLang = langs.isEmpty() ? "" : String.valueOf(langs.get(0));
        for (Object d : list(m.json.get("dishes"))) {
            if (d instanceof Map && str((Map<String, Object>) d, "id") != null
                    && ((Map<String, Object>) d).get("price") instanceof BigDecimal
                    && ((BigDecimal) ((Map<String, Object>) d).get("price")).signum() >= 0) {
                m.dishes.put(str((Map<String, Object>) d, "id"), (Map<String, Object>) d);
            }
        }
        for (Object t : list(m.json.get("tables"))) {
            if (t instanceof Map && str((Map<String, Object>) t, "id") != null) m.tables.add(str((Map<String, Object>) t, "id"));
        }
        return m;
    }

    static int restaurant(HttpExchange x) throws Exception {
        Menu m = menu();
        Map<String, Object> assets = new LinkedHashMap<>();
        MessageDigest all = MessageDigest.getInstance("SHA-256");
        all.update(m.text.getBytes(StandardCharsets.UTF_8));
        for (Path p : images()) {
            String name = p.getFileName().toString();
            String[] info = fileInfo(p);
            all.update(("\n" + name + " " + info[0]).getBytes(StandardCharsets.UTF_8));
            assets.put(name, obj("url", "/api/waiter/asset/" + name, "sha256", info[0],
                    "bytes", Long.parseLong(info[1]), "width", Integer.parseInt(info[2]), "height", Integer.parseInt(info[3])));
        }
        String hash = hex(all.digest());
        x.getResponseHeaders().set("ETag", "\"" + hash + "\"");
        String inm = x.getRequestHeaders().getFirst("If-None-Match");
        if (inm != null) {
            for (String tag : inm.split(",")) {
                if (tag.trim().replace("W/", "").replace("\"", "").equalsIgnoreCase(hash)) {
                    note += "не изменился";
                    x.sendResponseHeaders(304, -1);
                    return 304;
                }
            }
        }
        note += "hash " + hash.substring(0, 12) + ", картинок " + assets.size();
        return json(x, 200, obj("hash", hash, "restaurant", new Raw(m.text.trim()), "assets", assets));
    }

    static List<Path> images() throws IOException {
        List<Path> out = new ArrayList<>();
        Path dir = data.resolve("img");
        if (!Files.isDirectory(dir)) return out;
        try (var s = Files.list(dir)) {
            s.filter(p -> ASSET_NAME.matcher(p.getFileName().toString()).matches() && Files.isRegularFile(p))
                    .sorted().forEach(out::add);
        }
        return out;
    }

    /** sha256, bytes, width, height of an image; kept while its size and time stay the same. */
    static String[] fileInfo(Path p) throws Exception {
        String key = p + "|" + Files.size(p) + "|" + Files.getLastModifiedTime(p).toMillis();
        String[] known = shaCache.get(key);
        if (known != null) return known;
        byte[] b = Files.readAllBytes(p);
        int w = 0, h = 0;
        // PNG: width and height are the first two fields of IHDR.
        if (b.length > 24 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            w = ((b[16] & 0xff) << 24) | ((b[17] & 0xff) << 16) | ((b[18] & 0xff) << 8) | (b[19] & 0xff);
            h = ((b[20] & 0xff) << 24) | ((b[21] & 0xff) << 16) | ((b[22] & 0xff) << 8) | (b[23] & 0xff);
        }
        String[] info = {hex(MessageDigest.getInstance("SHA-256").digest(b)), String.valueOf(b.length),
                String.valueOf(w), String.valueOf(h)};
        shaCache.put(key, info);
        return info;
    }

    static int asset(HttpExchange x, String name) throws Exception {
        Path p = data.resolve("img").resolve(name);
        if (!ASSET_NAME.matcher(name).matches() || !Files.isRegularFile(p)) {
            throw new Refusal(404, "not_found", "нет картинки " + name);
        }
        return send(x, Files.readAllBytes(p), name.endsWith(".png") ? "image/png" : "image/jpeg");
    }

    /** A file's bytes; Range "bytes=N-" → 206 from byte N, as downloads resume. */
    static int send(HttpExchange x, byte[] b, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        int from = 0, status = 200;
        String range = x.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= b.length) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
                x.sendResponseHeaders(416, -1);
                return 416;
            }
            status = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
        }
        x.sendResponseHeaders(status, b.length - from);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b, from, b.length - from);
        }
        return status;
    }

    // --------------------------------------------------------------------- cart

    static class Line {
        int qty;
        String note;
        long cents; // last known price, for a dish the menu has since dropped
    }

    static class CartState {
        String lang;
        String table;
        final LinkedHashMap<String, Line> lines = new LinkedHashMap<>();
    }

    static Map<String, Object> cartOp(Map<String, Object> b) throws Exception {
        String session = required(b, "session");
        String op = required(b, "op");
        String dish = str(b, "dish");
        Integer qty = b.get("qty") instanceof BigDecimal ? ((BigDecimal) b.get("qty")).intValue() : null;
        Menu m = menu();
        CartState c = carts.computeIfAbsent(session, s -> new CartState());
        if (str(b, "lang") != null) c.lang = str(b, "lang");
        if (str(b, "table") != null) c.table = str(b, "table");
        note += op + (dish != null ? " " + dish : "") + (qty != null ? " ×" + qty : "");
        if (op.equals("clear")) {
            c.lines.clear();
            return cartJson(session);
        }
        if (!op.equals("add") && !op.equals("set") && !op.equals("remove")) {
            throw new Refusal(400, "bad_request", "неизвестная операция: " + op);
        }
        if (dish == null) throw new Refusal(400, "bad_request", "нет блюда");
        Line line = c.lines.get(dish);
        if (op.equals("remove")) {
            c.lines.remove(dish);
            return cartJson(session);
        }
        int want;
        if (op.equals("add")) {
            if (qty != null && qty < 1) throw new Refusal(400, "bad_qty", "добавить можно от 1");
            want = (qty == null ? 1 : qty) + (line == null ? 0 : line.qty);
        } else {
            if (qty == null) throw new Refusal(400, "bad_qty", "нет количества");
            want = qty;
        }
        if (want < 0 || want > MAX_QTY) throw new Refusal(400, "bad_qty", "количество " + want + " вне 0.." + MAX_QTY);
        if (want == 0) {
            c.lines.remove(dish);
            return cartJson(session);
        }
        Map<String, Object> d = m.dishes.get(dish);
        if (d == null || Boolean.FALSE.equals(d.get("available"))) {
            throw new Refusal(409, "unavailable", "блюдо недоступно: " + dish, List.of(dish));
        }
        if (line == null) {
            if (c.lines.size() >= MAX_LINES) throw new Refusal(409, "cart_full", "в корзине уже " + MAX_LINES + " позиций");
            line = new Line();
            c.lines.put(dish, line);
        }
        line.qty = want;
        // A null note keeps the old one, a blank one clears it.
        if (b.get("note") instanceof String) line.note = ((String) b.get("note")).trim().isEmpty() ? null : ((String) b.get("note")).trim();
        return cartJson(session);
    }

    /** The cart as Cart.parse reads it: the menu prices every line afresh. */
    static Map<String, Object> cartJson(String session) throws Exception {
        if (session == null) throw new Refusal(400, "bad_request", "нет session");
        Menu m = menu();
        CartState c = carts.computeIfAbsent(session, s -> new CartState());
        String lang = c.lang != null ? c.lang : m.firstLang;
        List<Object> items = new ArrayList<>();
        long total = 0;
        int count = 0;
        for (Map.Entry<String, Line> e : c.lines.entrySet()) {
            Line l = e.getValue();
            Map<String, Object> d = m.dishes.get(e.getKey());
            if (d != null) l.cents = cents(d.get("price"));
            Map<String, Object> item = obj("dish", e.getKey(), "name", d == null ? e.getKey() : text(d.get("name"), lang, m.firstLang, e.getKey()),
                    "qty", l.qty, "price", money(l.cents), "sum", money(l.cents * l.qty));
            if (l.note != null) item.put("note", l.note);
            items.add(item);
            total += l.cents * l.qty;
            count += l.qty;
        }
        return obj("session", session, "table", c.table, "lang", lang, "items", items,
                "total", money(total), "currency", m.currency, "count", count);
    }

    // -------------------------------------------------------------------- order

    @SuppressWarnings("unchecked")
    static Map<String, Object> order(Map<String, Object> b) throws Exception {
        String session = required(b, "session");
        String table = required(b, "table");
        String lang = str(b, "lang");
        Menu m = menu();
        if (!m.tables.contains(table)) throw new Refusal(400, "bad_table", "нет такого стола: " + table);
        CartState c = carts.get(session);
        if (c != null && lang != null) c.lang = lang;
        if (c == null || c.lines.isEmpty()) throw new Refusal(409, "empty_cart", "корзина пуста");
        List<String> gone = new ArrayList<>();
        for (String dish : c.lines.keySet()) {
            Map<String, Object> d = m.dishes.get(dish);
            if (d == null || Boolean.FALSE.equals(d.get("available"))) gone.add(dish);
        }
        if (!gone.isEmpty()) throw new Refusal(409, "unavailable", "блюда недоступны: " + String.join(", ", gone), gone);
        List<Object> items = new ArrayList<>();
        long total = 0;
        for (Map.Entry<String, Line> e : c.lines.entrySet()) {
            Map<String, Object> d = m.dishes.get(e.getKey());
            long cents = cents(d.get("price"));
            Map<String, Object> name = d.get("name") instanceof Map ? (Map<String, Object>) d.get("name") : obj(m.firstLang, e.getKey());
            Map<String, Object> item = obj("dish", e.getKey(), "name", name, "qty", e.getValue().qty, "price", money(cents));
            if (e.getValue().note != null) item.put("note", e.getValue().note);
            items.add(item);
            total += cents * e.getValue().qty;
        }
        int number = orders.size() + 1;
        String id = boot.substring(0, 6) + "-" + number;
        Map<String, Object> order = obj("id", id, "number", number, "table", table,
                "lang", c.lang != null ? c.lang : m.firstLang,
                "items", items, "total", money(total), "currency", m.currency, "status", "new");
        orders.add(order);
        c.lines.clear();
        c.table = table;
        addEvent(obj("type", "order_placed", "table", table, "orders", List.of(id), "order", order));
        note += "заказ №" + number + " (" + id + "), стол " + table + ", " + money(total).toPlainString() + " " + m.currency;
        return obj("ok", true, "order", order, "cart", cartJson(session));
    }

    // ------------------------------------------------------------ state, events

    static void addEvent(Map<String, Object> e) {
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("seq", ++seq);
        ev.putAll(e);
        ev.put("seq", seq);
        if (!ev.containsKey("t") && !ev.containsKey("at")) ev.put("t", System.currentTimeMillis());
        events.add(ev);
        if (events.size() > MAX_EVENTS) events.remove(0);
        // order_status closes an order once it is delivered or cancelled.
        if ("order_status".equals(ev.get("type")) && ev.get("status") instanceof String) {
            for (Object id : list(ev.get("orders"))) {
                for (Map<String, Object> o : orders) if (o.get("id").equals(id)) o.put("status", ev.get("status"));
            }
        }
    }

    /** The last line of events.jsonl has no newline yet (it may still be being written). */
    static boolean tailOpen;

    /** Lines of events.jsonl, without the newline; the last one may lack it ([tailOpen]). */
    static List<String> testerLines() throws IOException {
        Path f = data.resolve("events.jsonl");
        List<String> lines = new ArrayList<>();
        tailOpen = false;
        if (!Files.isRegularFile(f)) return lines;
        String text = Files.readString(f);
        tailOpen = !text.isEmpty() && !text.endsWith("\n");
        for (String l : text.split("\n", -1)) lines.add(l);
        lines.remove(lines.size() - 1); // after the last newline (or the whole unterminated line)
        if (tailOpen) lines.add(text.substring(text.lastIndexOf('\n') + 1));
        return lines;
    }

    /**
     * Each new line of events.jsonl becomes an event. The lines taken are remembered: a file that
     * no longer starts with them (emptied, rewritten) is read from its first line again.
     */
    @SuppressWarnings("unchecked")
    static void takeTesterEvents() throws IOException {
        List<String> lines = testerLines();
        if (lines.size() < taken.size() || !lines.subList(0, taken.size()).equals(taken)) taken.clear();
        for (int i = taken.size(); i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank()) {
                taken.add(line);
                continue;
            }
            try {
                Object e = J.parse(line);
                if (!(e instanceof Map)) throw new RuntimeException("не объект");
                addEvent((Map<String, Object>) e);
                note += "событие " + seq + " " + ((Map<String, Object>) e).get("type") + "; ";
            } catch (RuntimeException ex) {
                // A last line without its newline may still be being written: tried again next time.
                if (tailOpen && i == lines.size() - 1) break;
                note += "events.jsonl строка " + (i + 1) + " пропущена (" + ex.getMessage() + "); ";
            }
            taken.add(line);
        }
    }

    static Map<String, Object> state(Long since) throws Exception {
        takeTesterEvents();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : events) if (since == null || (long) e.get("seq") > since) out.add(e);
        int open = 0;
        for (Map<String, Object> o : orders) if (!"delivered".equals(o.get("status")) && !"cancelled".equals(o.get("status"))) open++;
        Map<String, Object> robot = robot();
        note += "robot " + (robot == null ? "нет" : robot.get("state")) + ", seq " + seq + ", событий " + out.size();
        return obj("ok", true, "boot", boot, "seq", seq, "server_time", System.currentTimeMillis(),
                "robot", robot, "orders_open", open, "events", out);
    }

    /** robot.json as the tester left it; null (the app reads offline) when missing or broken. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> robot() throws IOException {
        Path f = data.resolve("robot.json");
        if (!Files.isRegularFile(f)) return null;
        try {
            Object r = J.parse(Files.readString(f));
            return r instanceof Map ? (Map<String, Object>) r : null;
        } catch (RuntimeException e) {
            note += "robot.json не читается (" + e.getMessage() + "); ";
            return null;
        }
    }

    static Map<String, Object> stop() throws Exception {
        Map<String, Object> r = robot();
        String state = r == null || str(r, "state") == null ? "offline" : str(r, "state");
        String cancel;
        if (state.equals("offline")) {
            cancel = "failed"; // no link to the robot, nothing to tell it
        } else if (state.equals("to_table") || state.equals("returning")) {
            r.put("state", "idle");
            r.remove("trip");
            r.put("message", "Остановлен кнопкой «Стоп»");
            Files.writeString(data.resolve("robot.json"), J.write(r, "") + "\n");
            cancel = "stopped";
        } else {
            cancel = "none";
        }
        note += "робот " + state + " → " + cancel;
        return obj("ok", true, "robot", r, "cancel", cancel);
    }

    // ---------------------------------------------------------------- heartbeat

    static Map<String, Object> heartbeat(String body, String code) throws Exception {
        try {
            J.parse(body);
        } catch (RuntimeException e) {
            throw new Refusal(400, "bad_request", "тело не JSON: " + e.getMessage());
        }
        Files.writeString(data.resolve("heartbeat-last.json"), body);
        Files.writeString(data.resolve("heartbeat.log"), Instant.now() + " " + (code == null ? "-" : code) + " "
                + body.replace("\n", " ") + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        note += body.length() + " байт";
        // The cabinet's request to open Waiter: a token a tester writes in open-request.txt.
        Path request = data.resolve("open-request.txt");
        String token = Files.exists(request) ? Files.readString(request).trim() : "";
        if (!token.isEmpty()) {
            note += ", просьба открыть " + token;
            return obj("ok", true, "open_request", obj("token", token));
        }
        return obj("ok", true);
    }

    // --------------------------------------------------------------------- talk

    static final Map<String, String> REPLY = Map.of(
            "pl", "Dostałem nagranie (%s), ale nie rozpoznaję mowy: jestem tylko zastępczym serwerem.",
            "en", "I got your recording (%s), but I do not recognise speech: I am only a stand-in server.");
    static int replies = 0;

    /** Measures the guest's WAV (16-bit PCM, as Pcm.wav writes it) and answers with its figures. */
    static Map<String, Object> talk(String query, byte[] wav) throws Exception {
        long t0 = System.currentTimeMillis();
        String tenant = param(query, "tenant"), session = param(query, "session"), lang = param(query, "lang");
        if (tenant == null || session == null || lang == null) throw new Refusal(400, "bad_request", "нужны tenant, session и lang");
        if (!tenant.equals(str(menu().json, "id"))) throw new Refusal(404, "unknown_tenant", "нет ресторана " + tenant);
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 44 || b.getInt(0) != 0x46464952 || b.getShort(20) != 1 || b.getShort(34) != 16) {
            throw new Refusal(400, "bad_audio", "тело не WAV 16-bit PCM (" + wav.length + " байт)");
        }
        int channels = b.getShort(22), rate = b.getInt(24), samples = (wav.length - 44) / 2;
        double sumSq = 0;
        for (int i = 0; i < samples; i++) {
            double v = b.getShort(44 + 2 * i);
            sumSq += v * v;
        }
        double rms = samples == 0 ? 0 : Math.sqrt(sumSq / samples);
        String heard = String.format(Locale.US, "%.1f s, %.0f dBFS", samples / (double) (rate * channels),
                rms < 1 ? -96.0 : 20 * Math.log10(rms / 32767.0));
        // the spoken reply: half a second of 440 Hz at 16 kHz mono
        byte[] tone = new byte[44 + 16000];
        ByteBuffer t = ByteBuffer.wrap(tone).order(ByteOrder.LITTLE_ENDIAN);
        t.putInt(0x46464952).putInt(36 + 16000).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                .putShort((short) 16).putInt(0x61746164).putInt(16000);
        for (int i = 0; i < 8000; i++) t.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0)));
        String name = "reply-" + (++replies) + ".wav";
        Files.createDirectories(data.resolve("talk"));
        Files.write(data.resolve("talk").resolve(name), tone);
        note += "сессия " + session + ": " + heard;
        return obj("ok", true, "heard_text", heard, "lang", lang,
                "reply_text", String.format(REPLY.getOrDefault(lang, REPLY.get("en")), heard),
                "audio_url", "/talk/" + name, "timings", obj("total_ms", System.currentTimeMillis() - t0));
    }

    static int talkAudio(HttpExchange x, String name) throws Exception {
        Path p = data.resolve("talk").resolve(name);
        if (!name.matches("reply-\\d+\\.wav") || !Files.isRegularFile(p)) throw new Refusal(404, "not_found", "нет " + name);
        return send(x, Files.readAllBytes(p), "audio/wav");
    }

    // --------------------------------------------------------------- app update

    /** The app's update, put by a tester; its version beside it: "<version_name> <version_code>", e.g. "0.1.2 3". */
    static final String APK = "waiter.apk", APK_VERSION = "waiter.version.txt";

    /** waiter.version.json as VersionInfo.parse reads it: name and code from waiter.version.txt, the rest from the apk. */
    static Map<String, Object> version() throws Exception {
        Path apk = data.resolve(APK), v = data.resolve(APK_VERSION);
        if (!Files.isRegularFile(apk)) throw new Refusal(404, "not_found", "нет " + APK);
        String[] nameCode = Files.isRegularFile(v) ? Files.readString(v).trim().split("\\s+") : new String[0];
        if (nameCode.length != 2 || !nameCode[1].matches("\\d{1,18}")) {
            throw new Refusal(500, "bad_version", APK_VERSION + ": нужно «<версия> <код>», например «0.1.2 3»");
        }
        String[] info = fileInfo(apk);
        note += "версия " + nameCode[0] + " (" + nameCode[1] + "), " + info[1] + " байт";
        return obj("version_name", nameCode[0], "version_code", Long.parseLong(nameCode[1]),
                "bytes", Long.parseLong(info[1]), "sha256", info[0]);
    }

    static int apk(HttpExchange x) throws Exception {
        Path p = data.resolve(APK);
        if (!Files.isRegularFile(p)) throw new Refusal(404, "not_found", "нет " + APK);
        return send(x, Files.readAllBytes(p), "application/vnd.android.package-archive");
    }

    // ------------------------------------------------------------------ helpers

    static int json(HttpExchange x, int code, Map<String, Object> j) throws IOException {
        byte[] b = J.write(j, null).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
        return code;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseBody(String body) throws Refusal {
        try {
            Object j = J.parse(body);
            if (j instanceof Map) return (Map<String, Object>) j;
        } catch (RuntimeException e) {
            throw new Refusal(400, "bad_request", "тело не JSON: " + e.getMessage());
        }
        throw new Refusal(400, "bad_request", "тело не объект JSON");
    }

    static String required(Map<String, Object> b, String key) throws Refusal {
        String v = str(b, key);
        if (v == null) throw new Refusal(400, "bad_request", "нет поля " + key);
        return v;
    }

    static String param(String rawQuery, String key) {
        if (rawQuery == null) return null;
        for (String kv : rawQuery.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            if (k.equals(key)) return eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    static String str(Map<String, Object> j, String key) {
        Object v = j.get(key);
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        return v instanceof String && !((String) v).trim().isEmpty() ? ((String) v).trim() : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object v) {
        return v instanceof List ? (List<Object>) v : List.of();
    }

    /** A text of the menu in [lang], else the first language, else any, else [fallback] (as Restaurant.text). */
    @SuppressWarnings("unchecked")
    static String text(Object texts, String lang, String first, String fallback) {
        if (!(texts instanceof Map)) return fallback;
        Map<String, Object> t = (Map<String, Object>) texts;
        for (Object v : new Object[] {t.get(lang), t.get(first)}) if (v instanceof String) return (String) v;
        for (Object v : t.values()) if (v instanceof String) return (String) v;
        return fallback;
    }

    static long cents(Object price) {
        return ((BigDecimal) price).movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).longValue();
    }

    static BigDecimal money(long cents) {
        return BigDecimal.valueOf(cents, 2).stripTrailingZeros();
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02x", v));
        return s.toString();
    }

    /** JSON text put into an answer as it is. */
    record Raw(String text) {}

    /** Minimal JSON: objects → LinkedHashMap, arrays → ArrayList, numbers → BigDecimal. */
    static final class J {
        final String s;
        int i;

        J(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            J p = new J(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw p.err("лишний текст");
            return v;
        }

        RuntimeException err(String what) {
            return new RuntimeException(what + " на позиции " + i);
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        boolean take(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!take(c)) throw err("ждали '" + c + "'");
        }

        Object value() {
            ws();
            if (i >= s.length()) throw err("текст кончился");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (take('}')) return m;
                do {
                    ws();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (take(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> a = new ArrayList<>();
                if (take(']')) return a;
                do a.add(value()); while (take(','));
                expect(']');
                return a;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"}) {
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            try {
                return new BigDecimal(s.substring(start, i));
            } catch (NumberFormatException e) {
                i = start;
                throw err("не значение");
            }
        }

        String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw err("ждали строку");
            StringBuilder b = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw err("строка не закрыта");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e); // " \ /
                }
            }
        }

        /** [indent] null writes on one line; "" starts an indented text. */
        static String write(Object v, String indent) {
            StringBuilder b = new StringBuilder();
            write(b, v, indent);
            return b.toString();
        }

        static void write(StringBuilder b, Object v, String indent) {
            String in = indent == null ? null : indent + "  ";
            String nl = indent == null ? "" : "\n" + in;
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep).append(nl);
                    quote(b, String.valueOf(e.getKey()));
                    b.append(indent == null ? ":" : ": ");
                    write(b, e.getValue(), in);
                    sep = ",";
                }
                if (!sep.isEmpty() && indent != null) b.append('\n').append(indent);
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    b.append(sep);
                    write(b, o, null);
                    sep = ",";
                }
                b.append(']');
            } else if (v instanceof String) {
                quote(b, (String) v);
            } else if (v instanceof BigDecimal) {
                b.append(((BigDecimal) v).toPlainString());
            } else if (v instanceof Raw) {
                b.append(((Raw) v).text());
            } else {
                b.append(v); // null, Boolean, Integer, Long
            }
        }

        static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
