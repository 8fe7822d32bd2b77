/*
 * Runs the desktop backend: main sets the data and program folders, starts logging, loads the
 * engine and the download list, then serves every path on the loopback interface through one
 * handler. handle picks a route from the method and the path segments, passes the work to
 * EngineBox, Media or Downloads, and answers through json or send. query turns the URL query into
 * a map in which repeated names become lists. Any exception inside a route becomes a logged 500,
 * and every exchange is closed at the end.
 */
package com.velsatia.tube.desktop;

import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * 데스크톱 쪽의 시작 — 홈 폴더, 로그, 엔진, 다운로드 목록을 준비하고 127.0.0.1에만 HTTP를 연다.
 * 길: /api(엔진), /media(프록시), /downloads, /file, /busy.
 */
final class Server {

    /** home은 앱 데이터 폴더(로그, downloads.json, 새 엔진), app은 프로그램 jar가 든 폴더(번들 엔진). */
    static Path home, app;

    public static void main(String[] args) throws Exception {
        // Everything under home depends on user.home at the moment main runs, which is why
        // ServerTest sets that property before calling main.
        home = Paths.get(System.getProperty("user.home"), ".tube");
        Files.createDirectories(home);
        // The code source location is the jar or class folder this class was loaded from, so app
        // is the folder that contains it.
        app = Paths.get(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Log.init(home.resolve("server.log"));
        EngineBox.load();
        Downloads.load();
        // An optional first argument sets the port, with 8765 as the default. A non-numeric
        // argument throws NumberFormatException and the server never starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        // Binding to the loopback address keeps the server out of reach of other machines. A
        // backlog of 0 asks for the system default.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One root context receives every path, unknown ones included, so all routing and every
        // 404 happen in handle.
        s.createContext("/", Server::handle);
        // Without an executor, HttpServer runs each handler on its single dispatcher thread, so
        // one long media relay would hold up every other request.
        s.setExecutor(Executors.newCachedThreadPool()); // 프록시는 흘려주는 동안 요청 스레드를 붙잡는다
        s.start();
        Log.i("서버 시작 http://127.0.0.1:" + port + " (홈 " + home + ")");
    }

    static void handle(HttpExchange x) {
        String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
        String[] seg = p.split("/"); // "/downloads/d1/retry" → "", downloads, d1, retry
        try {
            // The op is whatever follows "/api/". For example, "/api/ping?a=x&a=y" gives op ping
            // and args {x, y}. A single a gives a one-element array, and no a gives an empty
            // array.
            if (p.startsWith("/api/") && m.equals("GET")) {
                Object a = query(x.getRequestURI()).getOrDefault("a", List.of());
                json(x, EngineBox.call(p.substring(5), (a instanceof List ? (List<?>) a : List.of(a)).toArray(new String[0])));
            } else if (p.equals("/media") && (m.equals("GET") || m.equals("HEAD"))) Media.proxy(x);
            else if (p.equals("/downloads") && m.equals("GET")) json(x, Downloads.listJson());
            else if (p.equals("/downloads") && m.equals("POST")) {
                // A body that is not valid JSON throws here and ends as a 500.
                JsonObject b = JsonParser.object().from(x.getRequestBody());
                // JsonWriter.string produces a quoted, escaped JSON literal, so the reply looks
                // like {"id":"d1"}.
                json(x, "{\"id\":" + JsonWriter.string(Downloads.add(b.getObject("stream"), b.getString("kind"), b.getInt("h"))) + "}");
            } else if (seg.length == 4 && seg[1].equals("downloads") && seg[3].equals("retry") && m.equals("POST")) {
                // Only the shape /downloads/{id}/retry reaches this branch; split drops a trailing
                // empty segment, but any extra segment changes the length and falls through to
                // 404.
                Downloads.retry(seg[2]); json(x, "{}");
            } else if (seg.length == 3 && seg[1].equals("downloads") && m.equals("DELETE")) {
                // Only file=1 passes true. Any other value, a missing file parameter, or a
                // repeated one (which query turns into a List) passes false.
                Downloads.remove(seg[2], "1".equals(query(x.getRequestURI()).get("file"))); json(x, "{}");
            } else if (seg.length == 3 && seg[1].equals("file") && m.equals("GET")) {
                // A null path, a file that no longer exists, or a directory all get an empty 404.
                Path f = Downloads.fileOf(seg[2]);
                if (f == null || !Files.isRegularFile(f)) { send(x, 404, "text/plain", new byte[0]); return; }
                // The type is chosen by extension alone: .m4a is served as audio/mp4 and
                // everything else as video/mp4.
                x.getResponseHeaders().set("Content-Type", f.toString().endsWith(".m4a") ? "audio/mp4" : "video/mp4");
                // The exact file size is announced as the length, so the copy below must write
                // exactly that many bytes.
                x.sendResponseHeaders(200, Files.size(f));
                try (OutputStream o = x.getResponseBody()) { Files.copy(f, o); }
            } else if (p.equals("/busy") && m.equals("GET")) json(x, "{\"busy\":" + Downloads.busy() + "}");
            else send(x, 404, "text/plain", new byte[0]);
        } catch (Exception e) {
            Log.e("요청 실패 " + m + " " + p, e);
            try { send(x, 500, "text/plain", new byte[0]); } catch (IOException ignored) {} // 이미 보내기 시작했으면 끊는 수밖에
        } finally { x.close(); }
    }

    /** 쿼리 값을 풀어 담는다 — 같은 이름이 거듭되면(a=…&a=…) 값들을 차례대로 List로 모은다. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> query(URI u) {
        Map<String, Object> q = new HashMap<>();
        // The raw query is split on & before decoding, so an encoded %26 inside a value stays part
        // of that value. A pair without = is stored with an empty value.
        if (u.getRawQuery() != null) for (String kv : u.getRawQuery().split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            // merge keeps the first value as a plain String and turns it into a new ArrayList on
            // the second occurrence, so a=x&a=y&a=z ends as [x, y, z].
            q.merge(k, v, (o, n) -> { List<Object> l = o instanceof List ? (List<Object>) o : new ArrayList<>(List.of(o)); l.add(n); return l; });
        }
        return q;
    }

    /** 빈 본문은 길이 -1(본문 없음)로 보낸다. */
    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        // In HttpExchange a length of 0 means a chunked body of unknown size, so an empty body
        // must be sent with -1 instead.
        x.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        if (body.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    static void json(HttpExchange x, String s) throws IOException {
        // The status is always 200, so an error the engine reports arrives as an error field
        // inside a 200 reply.
        send(x, 200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }
}
