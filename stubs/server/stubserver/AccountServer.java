// A replacement, for testing and local runs only, of the app's account and statistics server: plain
// JDK HTTP server on 127.0.0.1 that keeps its accounts in memory (started from accounts.json beside
// this folder), issues tokens, stores params, info and avatars, and answers in the JSON shapes the
// app's Api* classes parse. Point the app at it with System.setProperty("slib.api.url", getBaseUrl()).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountServer {
    public static final int ERR_TOKEN = 100007;
    public static final int ERR_LOGIN = 100002;
    public static final int ERR_SIGNIN = 100010;

    /** An account as the server keeps it; every field but pwd and paramsTime goes out as the SUserAcc body. */
    public static class Account {
        public long id;
        public String token = "", type = "", siid = "", sitoken = "", siname = "", siavatar = "";
        public int sigender;
        public String uname = "", email = "", phone = "", signature = "", avatar = "", scode = "";
        public int gender, birthday;
        public String params;
        public String pwd = "";
        public int paramsTime;
    }

    private static class Data {
        String flags = "";
        List<Integer> articles = new ArrayList<>();
        List<Account> accounts = new ArrayList<>();
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final Gson mGson = new Gson();
    private final Data mData;
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private HttpServer mServer;

    /** Starts with the accounts of stubs/server/accounts.json (relative to the project folder). */
    public AccountServer() throws IOException {
        this(new File("stubs/server/accounts.json"));
    }

    public AccountServer(File dataFile) throws IOException {
        String json = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        mData = mGson.fromJson(json, Data.class);
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        if (mServer != null) mServer.stop(0);
        mServer = null;
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public String getBaseUrl() {
        return getRootUrl() + "api/";
    }

    public synchronized void setFlags(String sys) {
        mData.flags = sys;
    }

    public synchronized Account account(String email) {
        for (Account a : mData.accounts)
            if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    /** Stores params as if an app had sent them at epoch second time. */
    public synchronized void setParams(String email, String params, int time) {
        Account a = account(email);
        a.params = params;
        a.paramsTime = time;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/res/")) {
                byte[] file = mFiles.get(path);
                send(ex, file == null ? 404 : 200, file == null ? new byte[0] : file, "image/png");
                return;
            }
            byte[] raw = readAll(ex.getRequestBody());
            Map<String, String> form = new HashMap<>();
            byte[] file = null;
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher mb = BOUNDARY.matcher(type == null ? "" : type);
            if (type != null && type.startsWith("multipart/") && mb.find()) {
                file = parseMultipart(raw, mb.group(1), form);
            } else {
                parseForm(new String(raw, StandardCharsets.UTF_8), form);
                parseForm(ex.getRequestURI().getRawQuery(), form);
            }
            reply(ex, route(path.replaceFirst("^/api/+", ""), form, file));
        } catch (RuntimeException e) {
            reply(ex, error(500, String.valueOf(e)));
        }
    }

    private JsonObject route(String path, Map<String, String> form, byte[] file) {
        int now = (int) (System.currentTimeMillis() / 1000L);
        switch (path) {
            case "stat/ckin": {
                JsonObject body = new JsonObject();
                body.addProperty("timestamp", now);
                body.addProperty("pkg", form.get("pkg"));
                body.addProperty("sys", mData.flags);
                return ok(body);
            }
            case "articles/check": {
                int last = toInt(form.get("last")), count = 0;
                for (int t : mData.articles)
                    if (t > last) count++;
                JsonObject r = ok(null);
                r.addProperty("count", count);
                return r;
            }
            case "groups/login": {
                Account a = account(form.getOrDefault("email", ""));
                if (a == null || !a.pwd.equalsIgnoreCase(form.getOrDefault("pwd", "")))
                    return error(ERR_LOGIN, "wrong email or password");
                a.token = UUID.randomUUID().toString();
                return ok(accountBody(a));
            }
            case "groups/signin":
                return error(ERR_SIGNIN, "third-party sign-in is not supported here");
        }
        Account a = byToken(form);
        if (a == null) return error(ERR_TOKEN, "token expired");
        switch (path) {
            case "groups/ckin": {
                JsonObject body = new JsonObject();
                body.addProperty("timestamp", a.paramsTime);
                body.addProperty("pkg", form.get("pkg"));
                body.addProperty("params", a.params);
                return ok(body);
            }
            case "groups/setparams":
                a.params = form.get("params");
                a.paramsTime = now;
                return ok(null);
            case "groups/logout":
                a.token = "";
                return ok(null);
            case "users/getInfo":
                return ok(accountBody(a));
            case "users/setInfo":
                if (form.containsKey("uname")) a.uname = form.get("uname");
                if (form.containsKey("signature")) a.signature = form.get("signature");
                if (form.containsKey("gender")) a.gender = toInt(form.get("gender"));
                if (form.containsKey("birthday")) a.birthday = toInt(form.get("birthday"));
                return ok(null);
            case "users/avatar": {
                if (file == null) return error(400, "no file");
                String res = "/res/avatar/" + a.id + "-" + (mFiles.size() + 1) + ".png";
                mFiles.put(res, file);
                a.avatar = getRootUrl() + res.substring(1);
                JsonObject body = new JsonObject();
                body.addProperty("id", a.id);
                body.addProperty("url", a.avatar);
                return ok(body);
            }
        }
        return error(404, "unknown path " + path);
    }

    private Account byToken(Map<String, String> form) {
        String token = form.get("token");
        for (Account a : mData.accounts)
            if (String.valueOf(a.id).equals(form.get("id")) && !a.token.isEmpty() && a.token.equals(token))
                return a;
        return null;
    }

    private JsonObject accountBody(Account a) {
        JsonObject body = mGson.toJsonTree(a).getAsJsonObject();
        body.remove("pwd");
        body.remove("paramsTime");
        return body;
    }

    private static JsonObject ok(JsonObject body) {
        JsonObject r = error(0, "ok");
        if (body != null) r.add("body", body);
        return r;
    }

    private static JsonObject error(int err, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("err", err);
        r.addProperty("msg", msg);
        return r;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static void parseForm(String s, Map<String, String> form) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) form.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    /** Puts the text parts into form and returns the bytes of the part named "file". */
    private static byte[] parseMultipart(byte[] raw, String boundary, Map<String, String> form) {
        byte[] file = null;
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = PART_NAME.matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) continue;
            String val = part.substring(h + 4);
            if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
            byte[] bytes = val.getBytes(StandardCharsets.ISO_8859_1);
            if (m.group(1).equals("file")) file = bytes;
            else form.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
        return file;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void reply(HttpExchange ex, JsonObject json) throws IOException {
        send(ex, 200, mGson.toJson(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
