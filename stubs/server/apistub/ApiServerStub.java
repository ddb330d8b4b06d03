/*
 * Stand-in for the app's API server (the maker's server can't be had here). A small real server on the JDK's
 * built-in HTTP server: users made by the login call, their files stored in a temp dir against a fixed quota,
 * restore tasks recorded, download and agreement pages served by itself. Request and answer shapes are those
 * of the app's client code (unnamed/ApiService.kt, feature/backup/upload/*): HTTP 200 with ApiResult
 * {code, message, data}, code 200 = success. backupCloud calls need header "token" (set by UploadInterceptor).
 *
 * Use: ApiServerStub.start() -> "http://127.0.0.1:PORT/" and sets system property xuyu.api.host (read by
 * getHost); stop(). Alone: java -cp GSON_JAR stubs/server/apistub/ApiServerStub.java [port]
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServerStub {
    public static final String HOST_PROPERTY = "xuyu.api.host";
    /** Fixed cloud quota per user: 200 MB (the app's BackupSizeFormat.QUOTA_BYTES). */
    public static final long QUOTA_BYTES = 200L * 1024 * 1024;
    private static final String API = "/ntyyap/agmbrv/";
    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Set<String> IMAGE = Set.of("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif");
    private static final Set<String> VIDEO = Set.of("mp4", "mov", "avi", "mkv", "3gp", "webm", "m4v");
    private static final Set<String> AUDIO = Set.of("mp3", "aac", "m4a", "wav", "flac", "amr", "ogg");

    private static HttpServer server;
    private static String baseUrl;
    private static Path dir;
    private static long seq;
    private static final Map<String, User> usersByCode = new HashMap<>();
    private static final Map<String, User> usersByToken = new HashMap<>();
    private static final Map<String, Stored> downloads = new HashMap<>();
    private static final List<Map<String, Object>> feedback = new ArrayList<>();

    private static final class User {
        final String id, nickname;
        final Map<String, Stored> files = new LinkedHashMap<>(); // key: folder + name
        final List<Task> tasks = new ArrayList<>();
        User(String id, String nickname) { this.id = id; this.nickname = nickname; }
    }

    private static final class Stored {
        final String id = UUID.randomUUID().toString().replace("-", ""), folder, name, time = now();
        final long size, order = ++seq;
        Stored(String folder, String name, long size) { this.folder = folder; this.name = name; this.size = size; }
    }

    private static final class Task {
        final String taskNo = "R" + UUID.randomUUID().toString().replace("-", "").substring(0, 16), startTime = now();
        final long order = ++seq;
        final List<Stored> files = new ArrayList<>();
        final Map<Stored, Boolean> outcome = new HashMap<>();
        String endTime, status = "RUNNING";
    }

    private ApiServerStub() {}

    /** Starts the stand-in on a free port (once), sets {@value #HOST_PROPERTY}, returns its base URL. */
    public static String start() throws IOException { return start(0); }

    public static synchronized String start(int port) throws IOException {
        if (server == null) {
            dir = Files.createTempDirectory("apistub");
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", ApiServerStub::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "api-stub");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        System.setProperty(HOST_PROPERTY, baseUrl);
        return baseUrl;
    }

    /** Stops it, forgets every user, file and task, and clears {@value #HOST_PROPERTY}. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
        System.clearProperty(HOST_PROPERTY);
        usersByCode.clear();
        usersByToken.clear();
        downloads.clear();
        feedback.clear();
        try (var paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /** The feedback kept so far (feedback/add.json bodies, with "userId" when the sender was logged in). */
    public static synchronized List<Map<String, Object>> feedback() { return new ArrayList<>(feedback); }

    public static void main(String[] args) throws Exception {
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API server stand-in at " + url + " (run the app with -D" + HOST_PROPERTY + "=" + url + ")");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch

    private static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            Object answer;
            synchronized (ApiServerStub.class) {
                if (path.startsWith("/download/")) { download(ex, path); return; }
                if (path.startsWith("/agreement/")) { agreementPage(ex, path); return; }
                answer = route(ex, path.startsWith(API) ? path.substring(API.length()) : path, body);
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Object route(HttpExchange ex, String api, byte[] body) throws IOException {
        switch (api) {
            case "protocol/config/getConfig.json": return agreements();
            case "user/wxLoginV2.json": return login(json(body));
            case "feedback/add.json": return addFeedback(ex, json(body));
            default:
        }
        if (!api.startsWith("backupCloud/")) return result(404, "接口不存在", null);
        User user = usersByToken.get(String.valueOf(ex.getRequestHeaders().getFirst("token")));
        if (user == null) return result(401, "请先登录", null);
        Map<String, String> query = query(ex);
        switch (api.substring("backupCloud/".length())) {
            case "getSize.json": return size(user);
            case "uploadList.json": return upload(user, ex.getRequestHeaders().getFirst("Content-Type"), body);
            case "backupList.json": return backupList(user, query, json(body));
            case "deleteFile.json": return deleteFiles(user, json(body));
            case "restore/export.json": return export(user, json(body));
            case "restore/export/report.json": return report(user, json(body));
            case "restoreList.json": return restoreList(user, query, json(body));
            case "deleteRestore.json": user.tasks.clear(); return result(200, "success", null);
            default: return result(404, "接口不存在", null);
        }
    }

    // ---------------------------------------------------------------- endpoints

    private static Object agreements() {
        return ok(List.of(Map.of("protocolType", 1, "protocolUrl", baseUrl + "agreement/privacy.html"),
                Map.of("protocolType", 2, "protocolUrl", baseUrl + "agreement/user.html")));
    }

    private static void agreementPage(HttpExchange ex, String path) throws IOException {
        String title = path.equals("/agreement/privacy.html") ? "隐私政策" : path.equals("/agreement/user.html") ? "用户协议" : null;
        if (title == null) { send(ex, 404, "text/plain", new byte[0]); return; }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>本页由 API 服务替身（stubs/server）提供。</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Object login(JsonElement body) {
        String code = str(body, "code");
        if (code == null || code.isBlank()) return result(400, "code不能为空", null);
        User user = usersByCode.computeIfAbsent(code, c -> new User("u" + (usersByCode.size() + 1), "微信用户" + (usersByCode.size() + 1)));
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, user);
        return ok(Map.of("token", token, "nickname", user.nickname));
    }

    private static Object addFeedback(HttpExchange ex, JsonElement body) {
        String content = str(body, "content");
        if (content == null || content.isBlank()) return result(400, "反馈内容不能为空", null);
        Map<String, Object> kept = new LinkedHashMap<>();
        for (String k : List.of("feedbackType", "content", "contactInformation", "deviceId", "appVersion")) kept.put(k, str(body, k));
        User user = usersByToken.get(String.valueOf(ex.getRequestHeaders().getFirst("token")));
        if (user != null) kept.put("userId", user.id);
        feedback.add(kept);
        return result(200, "success", null);
    }

    private static Object size(User user) {
        long used = used(user);
        return ok(Map.of("totalCapacity", mb(QUOTA_BYTES), "usedCapacity", mb(used),
                "remainingCapacity", mb(Math.max(0, QUOTA_BYTES - used)), "capacityUnit", "MB"));
    }

    private static Object upload(User user, String contentType, byte[] body) throws IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(contentType));
        if (!String.valueOf(contentType).startsWith("multipart/") || !b.find()) return result(400, "需要 multipart 请求", null);
        List<Map<String, Object>> items = new ArrayList<>();
        int successCount = 0, failCount = 0;
        long successSize = 0, failSize = 0;
        for (Part part : multipart(body, b.group(1))) {
            String name = part.fileName.substring(Math.max(part.fileName.lastIndexOf('/'), part.fileName.lastIndexOf('\\')) + 1);
            String kind = kind(name, part.type);
            String folder = "document".equals(kind) ? "/file/" : "/" + kind + "/";
            Stored old = user.files.get(folder + name);
            long size = part.content.length;
            String failReason = name.isEmpty() ? "文件名为空"
                    : used(user) - (old == null ? 0 : old.size) + size > QUOTA_BYTES ? "云空间不足" : null;
            Stored stored = new Stored(folder, name, size);
            if (failReason == null) {
                Files.write(dir.resolve(stored.id), part.content);
                if (old != null) remove(user, old);
                user.files.put(folder + name, stored);
                downloads.put(stored.id, stored);
                successCount++;
                successSize += size;
            } else {
                failCount++;
                failSize += size;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("uploadId", stored.id);
            item.put("fileName", name);
            item.put("fileSize", size);
            item.put("folderPath", folder);
            item.put("detectedType", kind);
            item.put("success", failReason == null);
            item.put("failReason", failReason);
            items.add(item);
        }
        if (items.isEmpty()) return result(400, "没有上传文件", null);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("successCount", successCount);
        data.put("failCount", failCount);
        data.put("successSize", successSize);
        data.put("failSize", failSize);
        data.put("backupStatus", failCount == 0 ? "SUCCESS" : successCount == 0 ? "FAIL" : "PART_SUCCESS");
        data.put("items", items);
        return ok(data);
    }

    private static Object backupList(User user, Map<String, String> query, JsonElement body) {
        String folder = folder(query.getOrDefault("folderPath", str(body, "folderPath")));
        int pageNo = number(query.getOrDefault("pageNo", str(body, "pageNo")), 1);
        int pageSize = number(query.getOrDefault("pageSize", str(body, "pageSize")), 20);
        List<Stored> all = user.files.values().stream().filter(s -> s.folder.equals(folder))
                .sorted(Comparator.comparingLong((Stored s) -> s.order).reversed()).toList();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Stored s : page(all, pageNo, pageSize)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("fileName", s.name);
            row.put("fileSize", s.size);
            row.put("folderPath", s.folder);
            row.put("fileType", ext(s.name));
            row.put("thumbnailUrl", s.folder.equals("/image/") ? url(s) : null);
            row.put("updateTime", s.time);
            list.add(row);
        }
        return ok(Map.of("total", all.size(), "pageNo", pageNo, "pageSize", pageSize, "list", list));
    }

    private static Object deleteFiles(User user, JsonElement body) {
        List<JsonObject> files = files(body);
        if (files.isEmpty()) return result(400, "没有要删除的文件", null);
        List<Map<String, Object>> items = new ArrayList<>();
        int successCount = 0;
        for (JsonObject f : files) {
            Stored s = user.files.get(folder(str(f, "folderPath")) + str(f, "fileName"));
            if (s != null) { remove(user, s); successCount++; }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("folderPath", str(f, "folderPath"));
            item.put("fileName", str(f, "fileName"));
            item.put("success", s != null);
            item.put("failReason", s == null ? "文件不存在" : null);
            items.add(item);
        }
        return ok(Map.of("successCount", successCount, "failCount", files.size() - successCount, "items", items));
    }

    private static Object export(User user, JsonElement body) {
        List<JsonObject> files = files(body);
        if (files.isEmpty()) return result(400, "没有要恢复的文件", null);
        Task task = new Task();
        List<Map<String, Object>> results = new ArrayList<>();
        for (JsonObject f : files) {
            Stored s = user.files.get(folder(str(f, "folderPath")) + str(f, "fileName"));
            if (s != null && !task.files.contains(s)) task.files.add(s);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("fileName", str(f, "fileName"));
            r.put("folderPath", s != null ? s.folder : str(f, "folderPath"));
            r.put("downloadUrl", s != null ? url(s) : null);
            r.put("failReason", s == null ? "文件不存在" : null);
            results.add(r);
        }
        user.tasks.add(task);
        return ok(Map.of("taskId", task.taskNo, "files", results));
    }

    private static Object report(User user, JsonElement body) {
        String taskId = str(body, "taskId");
        Task task = user.tasks.stream().filter(t -> t.taskNo.equals(taskId)).findFirst().orElse(null);
        if (task == null) return result(404, "任务不存在", null);
        JsonElement items = body.isJsonObject() ? body.getAsJsonObject().get("items") : null;
        if (items != null && items.isJsonArray()) {
            for (JsonElement e : items.getAsJsonArray()) {
                String key = folder(str(e, "folderPath")) + str(e, "fileName");
                JsonElement ok = e.isJsonObject() ? e.getAsJsonObject().get("success") : null;
                task.files.stream().filter(s -> (s.folder + s.name).equals(key)).findFirst()
                        .ifPresent(s -> task.outcome.put(s, ok != null && ok.getAsBoolean()));
            }
        }
        long success = task.files.stream().filter(s -> Boolean.TRUE.equals(task.outcome.get(s))).count();
        task.status = success == task.files.size() && !task.files.isEmpty() ? "SUCCESS" : success == 0 ? "FAIL" : "PART_SUCCESS";
        task.endTime = now();
        return result(200, "success", null);
    }

    private static Object restoreList(User user, Map<String, String> query, JsonElement body) {
        int pageNo = number(query.getOrDefault("pageNo", str(body, "pageNo")), 1);
        int pageSize = number(query.getOrDefault("pageSize", str(body, "pageSize")), 20);
        List<Task> all = user.tasks.stream().sorted(Comparator.comparingLong((Task t) -> t.order).reversed()).toList();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Task t : page(all, pageNo, pageSize)) {
            List<Map<String, Object>> files = new ArrayList<>();
            long successSize = 0, failSize = 0;
            for (Stored s : t.files) {
                Boolean ok = t.outcome.get(s);
                if (Boolean.TRUE.equals(ok)) successSize += s.size;
                else if (ok != null || t.endTime != null) failSize += s.size;
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("fileName", s.name);
                f.put("fileType", ext(s.name));
                f.put("fileSize", s.size);
                f.put("thumbnailUrl", s.folder.equals("/image/") && downloads.containsKey(s.id) ? url(s) : null);
                files.add(f);
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("taskNo", t.taskNo);
            row.put("taskStatus", t.status);
            row.put("successSize", successSize);
            row.put("startTime", t.startTime);
            row.put("endTime", t.endTime);
            row.put("failSize", failSize);
            row.put("files", files);
            list.add(row);
        }
        return ok(list);
    }

    private static void download(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        Stored s = parts.length > 2 ? downloads.get(parts[2]) : null;
        if (s == null) { send(ex, 404, "text/plain", new byte[0]); return; }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(dir.resolve(s.id)));
    }

    // ---------------------------------------------------------------- helpers

    private static void remove(User user, Stored s) {
        user.files.remove(s.folder + s.name);
        downloads.remove(s.id);
        dir.resolve(s.id).toFile().delete();
    }

    private static long used(User user) { return user.files.values().stream().mapToLong(s -> s.size).sum(); }

    private static String url(Stored s) {
        return baseUrl + "download/" + s.id + "/" + URLEncoder.encode(s.name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String kind(String name, String type) {
        String ext = ext(name), t = String.valueOf(type);
        if (IMAGE.contains(ext) || t.startsWith("image/")) return "image";
        if (VIDEO.contains(ext) || t.startsWith("video/")) return "video";
        if (AUDIO.contains(ext) || t.startsWith("audio/")) return "audio";
        return "document";
    }

    private static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** "image", "/image" and "/image/" all name the folder "/image/". */
    private static String folder(String path) {
        String p = path == null ? "" : path.trim();
        if (!p.startsWith("/")) p = "/" + p;
        return p.endsWith("/") ? p : p + "/";
    }

    private static <T> List<T> page(List<T> all, int pageNo, int pageSize) {
        int from = Math.min(all.size(), Math.max(0, (pageNo - 1) * pageSize));
        return all.subList(from, Math.min(all.size(), from + pageSize));
    }

    private static int number(String s, int fallback) {
        try {
            int n = Integer.parseInt(s.trim());
            return n > 0 ? n : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Bytes as MB with 2 decimals, rounded down (so "remaining" never promises more than is left). */
    private static String mb(long bytes) { return String.format(Locale.ROOT, "%.2f", Math.floor(bytes / 10485.76) / 100); }

    private static String now() { return LocalDateTime.now().format(TIME); }

    private static Map<String, Object> ok(Object data) { return result(200, "success", data); }

    private static Map<String, Object> result(int code, String message, Object data) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("message", message);
        r.put("data", data);
        return r;
    }

    private static JsonElement json(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e == null ? new JsonObject() : e;
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** A field of a JSON object as text (numbers and booleans too); null when absent. */
    private static String str(JsonElement e, String key) {
        if (e == null || !e.isJsonObject()) return null;
        JsonElement v = e.getAsJsonObject().get(key);
        return v == null || !v.isJsonPrimitive() ? null : v.getAsString();
    }

    /** The two request forms of a file list: a bare array, or {"files": [...]}. */
    private static List<JsonObject> files(JsonElement body) {
        JsonElement arr = body.isJsonObject() ? body.getAsJsonObject().get("files") : body;
        List<JsonObject> out = new ArrayList<>();
        if (arr != null && arr.isJsonArray()) {
            for (JsonElement e : (JsonArray) arr) if (e.isJsonObject() && str(e, "fileName") != null) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private record Part(String fileName, String type, byte[] content) {}

    /** The parts of a multipart/form-data body that carry a file name (whatever their field name). */
    private static List<Part> multipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
            int start = pos + delim.length + 2;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
            if (name.find()) {
                parts.add(new Part(name.group(1), type.find() ? type.group(1).trim() : null,
                        Arrays.copyOfRange(body, headerEnd + 4, next)));
            }
            pos = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
