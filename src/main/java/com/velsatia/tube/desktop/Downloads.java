/*
 * Keeps a persisted download list and runs the downloads one at a time. add and retry mark an
 * entry as wait and queue run on the single worker thread. run gets the stream JSON, either the
 * one handed to add or a fresh one from EngineBox.call, and lets Pick choose the pieces. It pulls
 * each piece with fetch, joins separate video and audio files with mp4parser, and moves the result
 * into dir(). Every change to list or its entries holds the Downloads.class monitor, and load
 * marks entries left running or waiting by an earlier process as failed.
 */
package com.velsatia.tube.desktop;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;

/**
 * 데스크톱 다운로드 — 영상과 소리는 mp4parser로 붙인다(추출은 엔진). 한 번에 하나, 재시작 시 끊긴 건 '실패'로.
 */
final class Downloads {

    /**
     * Each entry holds id, url, name, kind, h, state (wait, run, done or fail), progress and, once
     * done, file and uri. The static synchronized methods and the synchronized (Downloads.class)
     * blocks share one monitor.
     */
    static final JsonArray list = new JsonArray();
    /**
     * One thread means queued tasks run strictly in order. Being a daemon, it does not keep the
     * JVM alive, so unfinished tasks are lost at exit, which load later records as failures.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dl"); t.setDaemon(true); return t;
    });
    /**
     * Stream JSON passed to add, keyed by download id. run removes it on first use, so a retried
     * download finds nothing here and extracts again.
     */
    static final Map<String, JsonObject> streams = new ConcurrentHashMap<>();
    /**
     * Ids marked for cancelling. fetch checks it before each piece, so a cancel takes effect at the
     * next piece boundary.
     */
    static final Set<String> cancelIds = ConcurrentHashMap.newKeySet();

    /**
     * Uses USERPROFILE when it is set and otherwise user.home, then the Downloads folder and a
     * "튜브" subfolder inside it.
     */
    static Path dir() {
        String home = System.getenv("USERPROFILE");
        return (home != null ? Paths.get(home, "Downloads") : Paths.get(System.getProperty("user.home"), "Downloads")).resolve("튜브");
    }

    static synchronized void load() {
        try {
            Path f = Server.home.resolve("downloads.json");
            if (!Files.exists(f)) return;
            // The whole file is parsed before any entry is added, so a parse error is logged and
            // adds nothing.
            for (Object o : JsonParser.array().from(new String(Files.readAllBytes(f), StandardCharsets.UTF_8))) {
                JsonObject d = (JsonObject) o;
                // A run or wait entry read from disk has no worker task behind it any more, so it
                // becomes fail and can only restart through retry.
                if ("run".equals(d.getString("state")) || "wait".equals(d.getString("state"))) {
                    d.put("state", "fail"); d.put("err", "꺼지는 바람에 멈췄어요 — [다시]");
                }
                list.add(d);
            }
        } catch (Exception e) { Log.e("다운로드 목록 못 읽음", e); }
    }

    static synchronized void save() {
        // Rewrites the whole file. Progress updates made through set do not call this, so the
        // stored progress only changes with state changes.
        try { Files.write(Server.home.resolve("downloads.json"), JsonWriter.string(list).getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { Log.e("다운로드 목록 저장 실패", e); }
    }

    static synchronized String listJson() { return JsonWriter.string(list); }

    static synchronized boolean busy() {
        for (Object o : list) {
            String s = ((JsonObject) o).getString("state");
            if ("run".equals(s) || "wait".equals(s)) return true;
        }
        return false;
    }

    static synchronized JsonObject find(String id) {
        // Linear scan that returns the first entry with a matching id, or null.
        for (Object o : list) if (id.equals(((JsonObject) o).getString("id"))) return (JsonObject) o;
        return null;
    }

    static synchronized Path fileOf(String id) {
        JsonObject d = find(id);
        // file is only set when a download reaches done, so this is null for entries that are
        // waiting, running or failed.
        return d != null && d.getString("file") != null ? Paths.get(d.getString("file")) : null;
    }

    /** 목록에 넣고 작업자에게 맡긴다. 건넨 stream에 영상 목록이 없으면 run이 엔진으로 다시 추출한다. */
    static String add(JsonObject stream, String kind, int h) {
        String id = "d" + System.currentTimeMillis();
        JsonObject d = new JsonObject();
        d.put("id", id); d.put("url", stream.getString("url"));
        d.put("name", stream.getString("name")); d.put("up", stream.getString("up")); d.put("thumb", stream.getString("thumb"));
        // Any kind other than "audio" is stored as video. An h of 0 or less makes run cap the
        // height at 720.
        d.put("kind", "audio".equals(kind) ? "audio" : "video"); d.put("h", h); d.put("dur", stream.getInt("dur"));
        d.put("state", "wait"); d.put("progress", 0); d.put("ts", System.currentTimeMillis());
        // Stored before the task is queued, so run can always find it.
        streams.put(id, stream);
        // The wait entry is saved before it is queued, so a crash before run starts still leaves a
        // record for load to mark.
        synchronized (Downloads.class) { list.add(d); save(); }
        worker.execute(() -> run(id));
        return id;
    }

    static void retry(String id) {
        JsonObject d = find(id); if (d == null) return;
        // Sets state back to wait because run ignores any entry that is not waiting. The err field
        // is cleared and progress starts again from 0.
        synchronized (Downloads.class) { d.put("state", "wait"); d.put("err", null); d.put("progress", 0); save(); }
        worker.execute(() -> run(id));
    }

    static void remove(String id, boolean withFile) {
        JsonObject d = find(id); if (d == null) return;
        // Flags the id so that a running fetch throws Cancel before its next piece. A waiting
        // entry needs no flag, because once it leaves the list find returns null and run exits.
        if ("run".equals(d.getString("state")) || "wait".equals(d.getString("state"))) cancelIds.add(id);
        synchronized (Downloads.class) { list.remove(d); save(); }
        // Only entries that reached done have a file, so removing an unfinished entry deletes
        // nothing on disk.
        if (withFile && d.getString("file") != null) try { Files.deleteIfExists(Paths.get(d.getString("file"))); } catch (Exception ignored) {}
    }

    /**
     * Updates one field under the shared monitor without saving, which keeps frequent progress
     * writes off the disk.
     */
    static void set(JsonObject d, String k, Object v) { synchronized (Downloads.class) { d.put(k, v); } }

    static void run(String id) {
        JsonObject d = find(id);
        if (d == null || !"wait".equals(d.getString("state"))) return;
        set(d, "state", "run");
        Path tmp = null;
        try {
            JsonObject s = streams.remove(id);
            // A missing stream, or one without a video list, is extracted again from the stored
            // url. An engine error reply becomes an IOException, which sets the entry to fail with
            // the engine's message.
            if (s == null || !s.has("video")) {
                s = JsonParser.object().from(EngineBox.call("stream", new String[]{ d.getString("url") }));
                if (s.has("error")) throw new IOException(s.getString("error"));
            }
            Files.createDirectories(dir());
            // Parts are staged in a temporary folder under Server.home, and the finally block
            // deletes it on success, cancel or failure.
            tmp = Files.createTempDirectory(Server.home, "dl");
            String name = safeName(d.getString("name"));
            Path out;
            if ("audio".equals(d.getString("kind"))) {
                JsonObject a = Pick.audio(s.getArray("audio"), true);
                if (a == null) throw new IOException("소리 주소가 없어요");
                Path af = tmp.resolve("a.m4a");
                fetch(id, d, a.getString("url"), af, 0, 100);
                out = unique(dir().resolve(name + ".m4a"));
                Files.move(af, out, StandardCopyOption.REPLACE_EXISTING);
            } else {
                // Only mp4-compatible pieces are requested. When Pick returns a progressive video
                // (one without "only"), audio stays null and the single file below already
                // contains sound.
                Pick p = Pick.pick(s, d.getInt("h") > 0 ? d.getInt("h") : 720, true);
                if (p.video == null) throw new IOException("받을 수 있는 영상 주소가 없어요");
                int h = p.video.getInt("h");
                // The height goes into the name, for example "Title (1080p).mp4", and unique adds
                // " (2)" and up if that file already exists.
                out = unique(dir().resolve(name + (h > 0 ? " (" + h + "p)" : "") + ".mp4"));
                if (p.audio == null) {
                    Path vf = tmp.resolve("v.mp4");
                    fetch(id, d, p.video.getString("url"), vf, 0, 100);
                    Files.move(vf, out, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Path vf = tmp.resolve("v.mp4"), af = tmp.resolve("a.m4a");
                    // Progress is shared as video 0–80 and audio 80–97. The remaining share is
                    // filled when the state is set to done after the merge.
                    fetch(id, d, p.video.getString("url"), vf, 0, 80);
                    fetch(id, d, p.audio.getString("url"), af, 80, 97);
                    // mp4parser가 다시 인코딩하지 않고 두 파일의 트랙을 한 mp4로 묶는다.
                    Movie m = new Movie();
                    for (Track t : MovieCreator.build(vf.toString()).getTracks()) m.addTrack(t);
                    for (Track t : MovieCreator.build(af.toString()).getTracks()) m.addTrack(t);
                    Container cont = new DefaultMp4Builder().build(m);
                    Path merged = tmp.resolve("out.mp4");
                    try (FileOutputStream fo = new FileOutputStream(merged.toFile())) { cont.writeContainer(fo.getChannel()); }
                    Files.move(merged, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // The done state, output path and /file/ uri are written and saved together, so a
            // reader never sees done without a file.
            synchronized (Downloads.class) {
                d.put("file", out.toString()); d.put("uri", "/file/" + id);
                d.put("state", "done"); d.put("progress", 100); save();
            }
            Log.i("다운로드 끝 " + out);
        } catch (Cancel c) {
            Log.i("다운로드 취소 " + id);
        } catch (Throwable t) {
            Log.e("다운로드 실패 " + id, t);
            // String.valueOf turns a null message into the text "null", so err is never absent on
            // failure.
            synchronized (Downloads.class) { d.put("state", "fail"); d.put("err", String.valueOf(t.getMessage())); save(); }
        } finally {
            // Walks in reverse order so files are deleted before the folders that hold them.
            if (tmp != null) try { try (java.util.stream.Stream<Path> w = Files.walk(tmp)) { w.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); } } catch (Exception ignored) {}
        }
    }

    /**
     * Extends IOException so it can pass through fetch's throws clause. It is thrown outside
     * fetch's retry try, so the retry loop never catches it.
     */
    static final class Cancel extends IOException {}

    /** 1MB 조각 Range로 차례로 받는다 — 403이면 조각을 줄여 다시 묻는다. */
    static void fetch(String id, JsonObject d, String u, Path out, int p0, int p1) throws IOException {
        // Only https URLs on a Media.allowed host are fetched, the same rule the proxy applies.
        URI src;
        try { src = new URI(u); } catch (Exception e) { throw new IOException("잘못된 주소", e); }
        if (!"https".equals(src.getScheme()) || !Media.allowed(src.getHost())) throw new IOException("받을 수 없는 주소");
        // got counts the bytes written so far and doubles as the next range start. total stays -1
        // until a response reveals the size, and piece starts at 1 MiB.
        long got = 0, total = -1, piece = 1 << 20;
        try (OutputStream o = Files.newOutputStream(out)) {
            while (total < 0 || got < total) {
                // Checked once per piece, so a cancel takes effect at most one piece late.
                if (cancelIds.contains(id)) throw new Cancel();
                IOException fail = null;
                // Up to three tries per piece, with a 1.5-second pause after each failure. Bytes
                // already written stay counted in got, so a retry after a mid-piece failure asks
                // for the range from the point where the data stopped.
                for (int a = 0; a < 3; a++) {
                    try {
                        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
                        c.setConnectTimeout(15000); c.setReadTimeout(30000);
                        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0");
                        c.setRequestProperty("Accept-Encoding", "identity");
                        c.setRequestProperty("Range", "bytes=" + got + "-" + (got + piece - 1));
                        int code = c.getResponseCode();
                        // A 403 halves the piece and repeats the attempt without using one up: 1
                        // MiB, then 512 KiB, then 256 KiB. A 403 at 256 KiB falls through to the
                        // HTTP error.
                        if (code == 403 && piece > 1 << 18) { piece /= 2; a--; continue; }
                        if (code != 206 && code != 200) throw new IOException("HTTP " + code);
                        String cr = c.getHeaderField("Content-Range");
                        // Takes the size after the slash, so "bytes 0-1048575/5242880" gives
                        // 5242880.
                        if (cr != null && cr.contains("/")) total = Long.parseLong(cr.substring(cr.indexOf('/') + 1).trim());
                        else if (code == 200) total = c.getContentLengthLong();
                        long read = 0;
                        try (InputStream in = c.getInputStream()) {
                            byte[] buf = new byte[1 << 18]; int n;
                            while ((n = in.read(buf)) > 0) { o.write(buf, 0, n); read += n; got += n; }
                        }
                        // A response with no body counts as a failed attempt and is retried.
                        if (read == 0) throw new IOException("빈 조각");
                        fail = null; break;
                    } catch (IOException e) { fail = e; try { Thread.sleep(1500); } catch (InterruptedException ignored) {} }
                }
                if (fail != null) throw fail;
                // Maps bytes into this file's share of the bar. With p0=0, p1=80 and 2621440 of
                // 5242880 bytes, progress is 40. got is a long, so the product does not overflow.
                if (total > 0) set(d, "progress", (int) (p0 + (p1 - p0) * got / total));
            }
        }
    }

    static String safeName(String s) {
        // Reserved path characters and control characters become spaces and runs of whitespace
        // collapse. For example, "a/b: c." becomes "a b c." and then "a b c" once trailing dots
        // are removed further down.
        s = (s == null ? "영상" : s).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        // The name is cut to 80 characters. Trailing dots are then removed, and an empty result
        // falls back to the default name.
        if (s.length() > 80) s = s.substring(0, 80).trim();
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s.isEmpty() ? "영상" : s;
    }

    static Path unique(Path p) {
        if (!Files.exists(p)) return p;
        // The number goes before the last dot, so "x.y.mp4" becomes "x.y (2).mp4". The callers
        // above always pass a name with an extension.
        String n = p.getFileName().toString(); int dot = n.lastIndexOf('.');
        // Counts up from 2 until a free name is found, with no upper limit.
        for (int i = 2;; i++) {
            Path c = p.resolveSibling(n.substring(0, dot) + " (" + i + ")" + n.substring(dot));
            if (!Files.exists(c)) return c;
        }
    }
}
