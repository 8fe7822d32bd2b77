/*
 * Relays HTTP requests to the URL given in the "u" query parameter, but only for https addresses
 * on allowed hosts. It forwards Range, the status code, three response headers and the body.
 * allowed is also the host check in Downloads.fetch.
 */
package com.velsatia.tube.desktop;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * 스트림 바이트를 그대로 흘려주는 프록시. 엔진은 주소를 만들기만 하고, 받는 건 앱의 일.
 * 허용된 호스트의 https 주소만 받는다 — 서버가 열린 프록시가 되지 않게.
 */
final class Media {

    /** 바이트를 흘려줄 수 있는 주소는 여기 적힌 곳뿐이다. */
    static boolean allowed(String host) {
        // Suffix checks include the leading dot, so "a.youtube.com" passes and "notyoutube.com"
        // does not. The bare youtube.com is matched exactly.
        if (host == null) return false;
        host = host.toLowerCase();
        return host.endsWith(".googlevideo.com") || host.endsWith(".youtube.com")
                || host.equals("youtube.com") || host.endsWith(".ytimg.com")
                || host.endsWith(".ggpht.com") || host.endsWith(".googleusercontent.com");
    }

    static void proxy(HttpExchange x) throws IOException {
        String src = (String) Server.query(x.getRequestURI()).get("u");
        URI uri;
        // A missing or malformed u makes the URI constructor throw, which is answered with an
        // empty 400.
        try { uri = new URI(src); } catch (Exception e) { Server.send(x, 400, "text/plain", new byte[0]); return; }
        if (!"https".equals(uri.getScheme()) || !allowed(uri.getHost())) { Server.send(x, 403, "text/plain", new byte[0]); return; }

        String range = x.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\s*")) { // 열린 끝 Range는 1MB 조각으로 줄인다
            // An open-ended range such as "bytes=5000-" becomes "bytes=5000-1053575", one 1 MiB
            // piece.
            long start = Long.parseLong(range.substring(6, range.indexOf('-')));
            range = "bytes=" + start + "-" + (start + (1 << 20) - 1);
        }
        HttpURLConnection c = null;
        int code = 0;
        for (int attempt = 0; attempt < 2; attempt++) {
            c = (HttpURLConnection) new URL(src).openConnection(); // 시도마다 새 연결
            c.setConnectTimeout(15000); c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0");
            c.setRequestProperty("Accept-Encoding", "identity");
            if (range != null) c.setRequestProperty("Range", range);
            code = c.getResponseCode();
            // After the second attempt the last response is passed on whatever its status.
            if (code != 403 && code < 500) break; // 403과 5xx는 한 번 더 시도한다
            if (attempt == 0) c.disconnect();
        }
        for (String h : new String[]{"Content-Type", "Content-Range", "Accept-Ranges"}) {
            String v = c.getHeaderField(h);
            if (v != null) x.getResponseHeaders().set(h, v);
        }
        long len = c.getContentLengthLong();
        // For HEAD, -1 tells HttpServer there is no body. An unknown upstream length is sent as 0,
        // which makes HttpServer use chunked encoding.
        x.sendResponseHeaders(code, "HEAD".equals(x.getRequestMethod()) ? -1 : (len >= 0 ? len : 0));
        if ("HEAD".equals(x.getRequestMethod())) { c.disconnect(); return; }
        // Upstream 4xx and 5xx bodies come from the error stream, which can be null, so nothing is
        // copied then.
        try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
             OutputStream out = x.getResponseBody()) {
            if (in != null) { byte[] buf = new byte[1 << 17]; int n; while ((n = in.read(buf)) > 0) out.write(buf, 0, n); }
        } catch (IOException ignored) { // 끊김(시킹 취소)은 오류 아님
        } finally { c.disconnect(); }
    }
}
