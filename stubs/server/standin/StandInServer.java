/*
 * Stand-in for the vendor's cloud services, written for this project: the client API (/api-client),
 * recognition (/api-brs), the cloud API (/api-cloud), the licence server (/v2/account), the update
 * host (/version) and the files they point at (/files). The tests and the start command start it on
 * 127.0.0.1 and point the app at it through the system property "bantong.server".
 *
 * Every reply is computed from the request and from this server's own state: a two-book catalogue,
 * the records and feedback it has kept, and the orders it has created. Licence endpoints always
 * refuse. An order stays unpaid unless a test calls setPaid for it. Recognition picks a catalogue
 * page from the mean luma of the frame sent (PAGE_LEVELS), and finds a finger from its dark pixels.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StandInServer {

    /** A catalogue book; audioExt is the format of its page audio ("wav" or "zip"). */
    public record Book(int bookId, String bookName, String author, String publisher, String isbn,
                       List<Integer> pageIds, String audioExt) { }

    /** A catalogue page: type 0 is the cover; pagination is 1..3 within its book; level is its frame luma. */
    public record Page(int bookId, int pageId, int type, int pagination, int level) { }

    /** Frame mean luma of each catalogue page, in catalogue order (1011, 1012, 1013, 1021, 1022, 1023). */
    public static final int[] PAGE_LEVELS = {40, 70, 100, 130, 160, 190};
    public static final int LEVEL_TOLERANCE = 10;

    public static final List<Book> BOOKS = List.of(
            new Book(101, "小熊过河", "李明", "晨光出版社", "9787500000011", List.of(1011, 1012, 1013), "wav"),
            new Book(102, "月亮船", "王芳", "星河出版社", "9787500000028", List.of(1021, 1022, 1023), "zip"));
    public static final List<Page> PAGES;

    static {
        List<Page> pages = new ArrayList<>();
        for (Book b : BOOKS) {
            for (int i = 0; i < b.pageIds().size(); i++) {
                pages.add(new Page(b.bookId(), b.pageIds().get(i), i == 0 ? 0 : 1, i + 1, PAGE_LEVELS[pages.size()]));
            }
        }
        PAGES = List.copyOf(pages);
    }

    /** Goods the payment endpoints know: id -> {name, price in fen}. */
    private static final Map<Long, Object[]> GOODS = Map.of(
            1L, new Object[]{"年卡", 19800}, 2L, new Object[]{"月卡", 2800}, 3L, new Object[]{"激活码", 9900});

    private record Order(String orderId, long goodsId, int goodsCount, int totalFee) { }

    private record Part(String filename, byte[] data) { }

    private record Reply(int status, String type, byte[] body) { }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=utf-8";

    private static HttpServer server;
    private static volatile String base;
    private static volatile String published = "1.0.9";
    private static volatile boolean offline;
    private static final Set<String> expired = ConcurrentHashMap.newKeySet();
    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    private static final List<String> records = new ArrayList<>();
    private static final List<Map<String, String>> feedbacks = new ArrayList<>();
    private static final Map<String, List<Map<String, Object>>> bookFeedbacks = new HashMap<>();
    private static final Map<String, Order> orders = new ConcurrentHashMap<>();
    private static final AtomicInteger orderSeq = new AtomicInteger(1000);
    private static final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> apks = new ConcurrentHashMap<>();

    private StandInServer() { }

    // ---------------------------------------------------------------- public API

    /** Starts the server once (later calls return the same address); sets "bantong.server". */
    public static synchronized String start() {
        if (server != null) return base;
        System.setProperty("java.awt.headless", "true");
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", StandInServer::handle);
            // the dispatcher thread inherits daemon status from the thread that starts the server
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            base = "http://127.0.0.1:" + s.getAddress().getPort();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
        System.setProperty("bantong.server", base);
        return base;
    }

    /** Marks an order as paid: getOrderState then reports state 1 for it. */
    public static void setPaid(String orderId) {
        paid.add(orderId);
    }

    /** Sets the version the update host and version check publish (dotted numbers, e.g. "1.1.0"). */
    public static void setPublishedVersion(String version) {
        if (parseVersion(version) == null) throw new IllegalArgumentException("not a dotted numeric version: " + version);
        published = version;
    }

    /** From now on, /api-* requests carrying this token header get code 1001 "token expired". */
    public static void expireToken(String token) {
        expired.add(token);
    }

    /** Bodies of the record/book requests kept, in order. */
    public static List<String> records() {
        synchronized (records) {
            return List.copyOf(records);
        }
    }

    /** Form fields of the userFeedBack requests kept, each with "imageSize" (bytes of the image part). */
    public static List<Map<String, String>> feedbacks() {
        synchronized (feedbacks) {
            return List.copyOf(feedbacks);
        }
    }

    /** Requests received for a path (without query), whatever their reply. */
    public static int requestCount(String path) {
        AtomicInteger n = counts.get(path);
        return n == null ? 0 : n.get();
    }

    /** While offline, every connection is closed before a reply, as if the server can't be reached. */
    public static void setOffline(boolean value) {
        offline = value;
    }

    // ---------------------------------------------------------------- dispatch

    private static void handle(HttpExchange ex) throws IOException {
        if (offline) {
            ex.close();
            return;
        }
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            counts.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = ex.getRequestBody().readAllBytes();
            try {
                String token = ex.getRequestHeaders().getFirst("token");
                if (path.startsWith("/api-") && token != null && expired.contains(token)) {
                    reply = err(1001, "token expired");
                } else {
                    reply = route(ex, path, query(ex.getRequestURI().getRawQuery()), body);
                }
            } catch (RuntimeException e) {
                reply = new Reply(500, JSON, envelope(500, "server error: " + e, null));
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            ex.getResponseBody().write(reply.body());
        } finally {
            ex.close();
        }
    }

    private static Reply route(HttpExchange ex, String path, Map<String, String> q, byte[] body) {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (path.startsWith("/api-client/book/query/")) return bookQuery(path.substring("/api-client/book/query/".length()));
        if (path.startsWith("/files/")) return file(path.substring("/files/".length()));
        switch (path) {
            case "/api-client/app/commonOperatingConfig":
                return ok(obj("servicePhone", "400-800-0000", "agreementUrl", base + "/files/agreement.html",
                        "privacyUrl", base + "/files/privacy.html"));
            case "/api-client/userFeedBack": return feedback(ct, body);
            case "/api-client/device/deviceConfigParameters":
                return ok(obj("projectParam", obj("cameraId", 0, "isFinger", true, "previewSize", obj("width", 640, "height", 480)),
                        "edgeAljParam", obj("roi", obj("x", 80, "y", 60, "width", 480, "height", 360)),
                        "cloudParam", "opn-1", "imageConfigParam", List.of(obj("parameters", "mlu-177"))));
            case "/api-client/app/version/check": return versionCheck(q.get("version"));
            case "/api-client/login/license": return err(2001, "授权码无效");
            case "/api-client/device/edgeconfig": return ok(obj("huibenUrl", base + "/h5/readRecord?source=device"));
            case "/api-client/record/book": return record(body);
            case "/api-client/app/getLicense": return err(70001, "激活码无效");
            case "/api-client/app/getQrCodeGoodsInfo": {
                List<Object> goods = new ArrayList<>();
                for (long id = 1; id <= 2; id++) goods.add(obj("goodsId", id, "goodsName", GOODS.get(id)[0], "price", GOODS.get(id)[1]));
                return ok(obj("goods", goods));
            }
            case "/api-client/app/getQrCodeInfo":
                return ok(obj("goodsId", 3, "goodsName", GOODS.get(3L)[0], "price", GOODS.get(3L)[1], "validDays", 365));
            case "/api-client/payment/createOrder": return createOrder(q.get("goodsId"), q.get("goodsCount"));
            case "/api-client/payment/wxAppPay":
            case "/api-client/payment/aliAppPay":
            case "/api-client/payment/aliCodePay":
            case "/api-client/payment/wxCodePay": return pay(path.substring(path.lastIndexOf('/') + 1), q.get("orderId"));
            case "/api-client/payment/getOrderState": {
                String id = q.get("orderId");
                if (id == null || !orders.containsKey(id)) return err(404, "order not found");
                return ok(obj("orderId", id, "state", paid.contains(id) ? 1 : 0));
            }
            case "/api-cloud/user/book/scanIsbn": return scanIsbn(q.get("isbn"), q.getOrDefault("openId", ""));
            case "/api-cloud/user/book/bookFeedBack":
                synchronized (bookFeedbacks) {
                    return ok(new ArrayList<>(bookFeedbacks.getOrDefault(q.getOrDefault("openId", ""), List.of())));
                }
            case "/api-brs/recognize": return recognize(ct, body);
            case "/v2/account/login": return raw(obj("status", "license invalid", "msg", "激活码无效或已过期"));
            case "/v2/account/heartbeat": return raw(obj("status", "token invalid"));
            case "/version/APP/version.json": return raw(obj("version", published));
            default: return notFound();
        }
    }

    // ---------------------------------------------------------------- client API

    private static Reply feedback(String contentType, byte[] body) {
        Map<String, Part> parts = multipart(contentType, body);
        Map<String, String> kept = new LinkedHashMap<>();
        int imageSize = 0;
        for (Map.Entry<String, Part> e : parts.entrySet()) {
            if (e.getKey().equals("image")) imageSize = e.getValue().data().length;
            else if (e.getValue().filename() == null) kept.put(e.getKey(), new String(e.getValue().data(), StandardCharsets.UTF_8));
        }
        String device = kept.get("userDeviceId");
        if (device == null || device.isBlank()) return err(400, "bad feedback");
        kept.put("imageSize", String.valueOf(imageSize));
        synchronized (feedbacks) {
            feedbacks.add(Collections.unmodifiableMap(kept));
            return ok(obj("id", feedbacks.size()));
        }
    }

    private static Reply versionCheck(String version) {
        long[] asked = parseVersion(version);
        if (asked == null) return err(400, "bad version");
        String pub = published;
        return ok(obj("hasNewVersion", compare(parseVersion(pub), asked) > 0, "version", pub,
                "downloadUrl", base + "/files/app/bantong-" + pub + ".apk"));
    }

    private static long[] parseVersion(String v) {
        if (v == null || !v.matches("\\d{1,9}(\\.\\d{1,9})*")) return null;
        String[] s = v.split("\\.");
        long[] n = new long[s.length];
        for (int i = 0; i < s.length; i++) n[i] = Long.parseLong(s[i]);
        return n;
    }

    private static int compare(long[] a, long[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int c = Long.compare(i < a.length ? a[i] : 0, i < b.length ? b[i] : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static Reply record(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setLenient(false);
            GSON.getAdapter(JsonElement.class).read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) return err(400, "bad record");
        } catch (IOException | RuntimeException e) {
            return err(400, "bad record");
        }
        synchronized (records) {
            records.add(text);
            return ok(obj("count", records.size()));
        }
    }

    private static Reply bookQuery(String id) {
        for (Book b : BOOKS) {
            if (String.valueOf(b.bookId()).equals(id) || b.isbn().equals(id)) return ok(bookJson(b));
        }
        return err(404, "book not found");
    }

    // ---------------------------------------------------------------- payment

    private static Reply createOrder(String goodsId, String goodsCount) {
        Long id = parseLong(goodsId);
        if (id == null || !GOODS.containsKey(id)) return err(404, "goods not found");
        Long count = parseLong(goodsCount);
        if (count == null || count < 1 || count > Integer.MAX_VALUE) return err(400, "bad goods count");
        Order o = newOrder(id, count.intValue());
        return o == null ? err(400, "bad goods count") : ok(orderJson(o));
    }

    private static Order newOrder(long goodsId, int count) {
        int fee;
        try {
            fee = Math.multiplyExact((Integer) GOODS.get(goodsId)[1], count);
        } catch (ArithmeticException e) {
            return null;
        }
        Order o = new Order("O" + orderSeq.getAndIncrement(), goodsId, count, fee);
        orders.put(o.orderId(), o);
        return o;
    }

    private static Reply pay(String kind, String orderId) {
        Order o = orderId == null ? null : orders.get(orderId);
        if (o == null) {
            Long goods = parseLong(orderId);
            if (goods == null || !GOODS.containsKey(goods)) return err(404, "order not found");
            o = newOrder(goods, 1);
        }
        Map<String, Object> data = orderJson(o);
        switch (kind) {
            case "wxAppPay":
                data.put("payType", "wxApp");
                data.put("payInfo", "prepay_id=wx" + o.orderId() + "&total_fee=" + o.totalFee());
                break;
            case "aliAppPay":
                data.put("payType", "aliApp");
                data.put("payInfo", "out_trade_no=" + o.orderId() + "&total_amount=" + BigDecimal.valueOf(o.totalFee(), 2).toPlainString());
                break;
            case "aliCodePay":
                data.put("payType", "aliCode");
                data.put("payInfo", "https://qr.alipay.example/" + o.orderId());
                break;
            default:
                return ok(obj("orderId", o.orderId(), "totalFee", o.totalFee(), "codeUrl", "weixin://wxpay/bizpayurl?pr=" + o.orderId()));
        }
        return ok(data);
    }

    private static Map<String, Object> orderJson(Order o) {
        return obj("orderId", o.orderId(), "goodsId", o.goodsId(), "goodsCount", o.goodsCount(), "totalFee", o.totalFee());
    }

    // ---------------------------------------------------------------- cloud API

    private static Reply scanIsbn(String isbn, String openId) {
        if (isbn == null || isbn.isBlank()) return err(400, "bad isbn");
        for (Book b : BOOKS) {
            if (b.isbn().equals(isbn)) return ok(List.of(obj("bookId", b.bookId(), "bookName", b.bookName(), "isbn", isbn, "state", 1)));
        }
        synchronized (bookFeedbacks) {
            List<Map<String, Object>> list = bookFeedbacks.computeIfAbsent(openId, k -> new ArrayList<>());
            if (list.stream().noneMatch(f -> isbn.equals(f.get("isbn")))) {
                list.add(obj("isbn", isbn, "state", 0, "createTime", System.currentTimeMillis()));
            }
        }
        return ok(List.of(obj("bookId", 0, "bookName", null, "isbn", isbn, "state", 0)));
    }

    // ---------------------------------------------------------------- recognition

    private static Reply recognize(String contentType, byte[] body) {
        long startAt = System.currentTimeMillis();
        long t0 = System.nanoTime();
        Map<String, Part> parts = multipart(contentType, body);
        Long rows = parseLong(field(parts, "imageRows")), cols = parseLong(field(parts, "imageCols"));
        Part image = parts.get("image");
        if (rows == null || cols == null || rows < 1 || cols < 1 || rows * cols > Integer.MAX_VALUE
                || image == null || image.data().length < rows * cols) {
            return err(400, "bad image");
        }
        int w = cols.intValue(), n = (int) (rows * cols);
        byte[] px = image.data();
        boolean doLocation = "true".equals(field(parts, "doLocation"));
        Long index = parseLong(field(parts, "index"));

        double sum = 0, sumSq = 0;
        for (int i = 0; i < n; i++) {
            int v = px[i] & 0xff;
            sum += v;
            sumSq += (double) v * v;
        }
        double mean = sum / n, sd = Math.sqrt(Math.max(0, sumSq / n - mean * mean));
        Page page = null;
        for (int k = 0; k < PAGES.size() && page == null; k++) {
            if (Math.abs(mean - PAGE_LEVELS[k]) <= LEVEL_TOLERANCE) page = PAGES.get(k);
        }

        Map<String, Object> brs;
        if (page == null) {
            boolean s = sd > 20;
            brs = obj("code", 2, "msg", "未识别到绘本", "data", obj("predict", obj("success", s, "category", s ? "book" : "none")));
        } else {
            String imageId = hashHex(px, n);
            Map<String, Object> pageJson = obj("bookId", page.bookId(), "pageId", page.pageId(), "type", page.type(),
                    "pagination", page.pagination(), "physicalIndex", page.pagination(), "modelId", 1, "imageId", imageId,
                    "audios", audios(page));
            Map<String, Object> data = obj("page", pageJson, "book", bookJson(book(page.bookId())), "recType", 1,
                    "imageId", imageId, "LocationSuccess", doLocation);
            if (doLocation) {
                ByteBuffer m = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
                m.putFloat(1000f / w).putFloat(0).putFloat(0).putFloat(0).putFloat(1000f / rows).putFloat(0);
                data.put("LocationData", Base64.getEncoder().encodeToString(m.array()));
            }
            data.put("performance", obj("startAt", startAt, "recognitionTotal", (System.nanoTime() - t0) / 1_000_000));
            brs = obj("code", 0, "msg", "ok", "data", data);
        }

        // index 2 asks for the finger on the page already recognized, so it gets no book reply
        Map<String, Object> result = index != null && index == 2 ? obj() : obj("brs", brs);
        if (doLocation && index != null && (index == 2 || index == 3)) result.put("fds", finger(px, n, w));
        return ok(result);
    }

    private static Map<String, Object> finger(byte[] px, int n, int w) {
        int first = -1, minX = Integer.MAX_VALUE, maxX = -1;
        for (int i = 0; i < n; i++) {
            if ((px[i] & 0xff) < 20) {
                if (first < 0) first = i;
                minX = Math.min(minX, i % w);
                maxX = Math.max(maxX, i % w);
            }
        }
        if (first < 0) return obj("code", 404, "msg", "no finger");
        if (maxX - minX > w / 4) return obj("code", 200, "state", 2, "msg", "multiple fingers");
        return obj("code", 200, "state", 1, "msg", "ok", "prediction", obj("x", first % w, "y", first / w));
    }

    private static String hashHex(byte[] px, int n) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(px, 0, n);
            byte[] d = md.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- catalogue JSON

    private static Book book(int bookId) {
        for (Book b : BOOKS) if (b.bookId() == bookId) return b;
        return null;
    }

    private static Page page(int pageId) {
        for (Page p : PAGES) if (p.pageId() == pageId) return p;
        return null;
    }

    private static Map<String, Object> bookJson(Book b) {
        return obj("bookId", b.bookId(), "bookName", b.bookName(), "author", b.author(), "publisher", b.publisher(),
                "isbn", b.isbn(), "totalPage", b.pageIds().size(), "mainPage", b.pageIds().get(0), "resourceType", 0,
                "thumbnailCoverImage", base + "/files/thumbnail/" + b.bookId() + "_300x300.png");
    }

    private static Map<String, Object> audios(Page p) {
        String url = base + "/files/audio/" + p.bookId() + "/" + p.pageId() + "." + book(p.bookId()).audioExt();
        return obj("voice", List.of(obj("id", p.pageId() * 10 + 1, "url", url)), "effectSound", List.of(), "bgMusic", List.of());
    }

    // ---------------------------------------------------------------- files

    private static final Pattern AUDIO = Pattern.compile("audio/(\\d+)/(\\d+)\\.(wav|zip)");
    private static final Pattern IMAGE = Pattern.compile("(?:thumbnail/(\\d+)_300x300|basebook/27/(\\d+))\\.png");
    private static final Pattern APK = Pattern.compile("app/bantong-([0-9.]+)\\.apk");

    private static Reply file(String name) {
        if (name.equals("agreement.html") || name.equals("privacy.html")) {
            String title = name.startsWith("agreement") ? "用户协议" : "隐私政策";
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                    + title + "</h1><p>伴瞳 stand-in " + title + "，客服电话 400-800-0000。</p></body></html>";
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        Matcher m = AUDIO.matcher(name);
        if (m.matches()) {
            Page p = page(Integer.parseInt(m.group(2)));
            if (p == null || p.bookId() != Integer.parseInt(m.group(1))) return notFound();
            byte[] wav = wav(p.pageId());
            if (m.group(3).equals("wav")) return new Reply(200, "audio/wav", wav);
            return new Reply(200, "application/zip", zip(Map.of(p.pageId() + ".wav", wav), false));
        }
        m = IMAGE.matcher(name);
        if (m.matches()) {
            Book b = book(Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2)));
            return b == null ? notFound() : new Reply(200, "image/png", png(b.bookId(), m.group(1) != null ? 300 : 100));
        }
        m = APK.matcher(name);
        if (m.matches() && parseVersion(m.group(1)) != null) {
            return new Reply(200, "application/vnd.android.package-archive", apks.computeIfAbsent(m.group(1), StandInServer::apk));
        }
        return notFound();
    }

    /** PCM 8 kHz mono 8-bit, 0.5 s, a sine tone whose pitch depends on the page id. */
    private static byte[] wav(int pageId) {
        int rate = 8000, samples = rate / 2;
        double freq = 200 + (pageId % 1000) * 10;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) b.put((byte) (128 + Math.round(100 * Math.sin(2 * Math.PI * freq * i / rate))));
        return b.array();
    }

    private static byte[] png(int bookId, int size) {
        int rgb = (bookId * 0x9E3779B1) >>> 8 & 0xFFFFFF;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** An APK-shaped ZIP: "version.txt" plus 96 KiB of seeded pseudo-random bytes, stored uncompressed. */
    private static byte[] apk(String version) {
        byte[] data = new byte[96 * 1024];
        new Random(version.hashCode()).nextBytes(data);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("version.txt", version.getBytes(StandardCharsets.UTF_8));
        entries.put("assets/data.bin", data);
        return zip(entries, true);
    }

    private static byte[] zip(Map<String, byte[]> entries, boolean stored) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry ze = new ZipEntry(e.getKey());
                if (stored) {
                    CRC32 crc = new CRC32();
                    crc.update(e.getValue());
                    ze.setMethod(ZipEntry.STORED);
                    ze.setSize(e.getValue().length);
                    ze.setCompressedSize(e.getValue().length);
                    ze.setCrc(crc.getValue());
                }
                z.putNextEntry(ze);
                z.write(e.getValue());
                z.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    /** Parts of a multipart/form-data body by name; the boundary comes from the Content-Type. */
    private static Map<String, Part> multipart(String contentType, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Matcher bm = contentType == null ? null : Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(contentType);
        if (bm == null || !bm.find()) return parts;
        String delim = "--" + (bm.group(1) != null ? bm.group(1) : bm.group(2));
        String s = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        int pos = s.indexOf(delim);
        while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
            int start = pos + delim.length();
            int next = s.indexOf("\r\n" + delim, start);
            if (next < 0) break;
            String part = s.substring(start, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String headers = part.substring(0, headerEnd);
                Matcher name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("(?i)\\bfilename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    parts.put(utf8(name.group(1)), new Part(file.find() ? utf8(file.group(1)) : null,
                            part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1)));
                }
            }
            pos = next + 2;
        }
        return parts;
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static String field(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        return p == null ? null : new String(p.data(), StandardCharsets.UTF_8).trim();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Long parseLong(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static byte[] envelope(int code, String msg, Object data) {
        Map<String, Object> e = obj("code", code, "msg", msg);
        if (data != null) e.put("data", data);
        return GSON.toJson(e).getBytes(StandardCharsets.UTF_8);
    }

    private static Reply ok(Object data) {
        return new Reply(200, JSON, envelope(0, "ok", data));
    }

    private static Reply err(int code, String msg) {
        return new Reply(200, JSON, envelope(code, msg, null));
    }

    private static Reply raw(Object o) {
        return new Reply(200, JSON, GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return new Reply(404, JSON, envelope(404, "not found", null));
    }
}
