/*
 * End-to-end checks of the HTTP routes. start runs once for the class. It gives the process a
 * fresh temporary user.home containing a prepared downloads.json and starts two MediaHost servers,
 * one for the stubs/site folder and one for a 3 MiB file of zeros. Only then does it call
 * Server.main, so home, the download list and the engine all come from that setup. Every test
 * talks to that one server through call and its helpers, sharing its download list and engine. The
 * engine test reloads in its finally block so the other tests get the bundled engine back.
 */
package com.velsatia.tube.desktop;

import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonWriter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import stub.MediaHost;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Server.main이 여는 길을 스탠드인 엔진과 미디어 호스트를 붙여 부른다. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ServerTest {

    /**
     * The ports of the server under test, the site host and the big-file host, each filled in by
     * start.
     */
    static int port, media, big;
    /**
     * The path is relative, so the tests must run with the project root as the working directory.
     */
    static Path site = Paths.get("stubs/site");
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        Path user = Files.createTempDirectory("user");
        // Must be set before Server.main, which reads user.home to build home.
        System.setProperty("user.home", user.toString());
        // Created ahead of main so downloads.json can be placed there first. main's
        // createDirectories then finds the folder already present.
        Files.createDirectories(user.resolve(".tube"));
        // 꺼지기 전에 받던 것과 기다리던 것
        Files.writeString(user.resolve(".tube/downloads.json"), "[{\"id\":\"r1\",\"url\":\"" + page("testpattern")
                + "\",\"name\":\"끊긴 소리\",\"kind\":\"audio\",\"state\":\"run\"},{\"id\":\"w1\",\"url\":\"x\",\"state\":\"wait\"}]");
        // 3 << 20 is 3,145,728 zero bytes, the total later checked in Content-Range.
        Path tmp = Files.createTempDirectory("big");
        Files.write(tmp.resolve("big.mp4"), new byte[3 << 20]);
        // No range limit is passed, so this host answers ranges of any length.
        MediaHost.main(new String[]{ "" + (media = free()), site.toString() });
        MediaHost.main(new String[]{ "" + (big = free()), tmp.toString() });
        // Set before Server.main, which loads the engine that reads this port for the media URLs
        // it returns.
        System.setProperty("stub.port", "" + media);
        // Returns right after start, leaving the server running for every test.
        Server.main(new String[]{ "" + (port = free()) });
    }

    static int free() throws Exception { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }

    static String page(String id) { return "https://www.youtube.com/watch?v=" + id; }

    /**
     * headers are name and value pairs, as HttpRequest.Builder.headers requires. A null body sends
     * no body.
     */
    static HttpResponse<byte[]> call(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) b.headers(headers);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Decodes the body as UTF-8 whatever the status code.
     */
    static String get(String path) throws Exception { return new String(call("GET", path, null).body(), StandardCharsets.UTF_8); }

    static JsonObject stream(String id) throws Exception {
        // The page address is URL-encoded so its own ? and = stay inside the single a value.
        return JsonParser.object().from(get("/api/stream?a=" + URLEncoder.encode(page(id), StandardCharsets.UTF_8)));
    }

    static String add(Object stream, String kind) throws Exception {
        // Every download is added with a 720 height cap.
        String b = "{\"stream\":" + JsonWriter.string(stream) + ",\"kind\":\"" + kind + "\",\"h\":720}";
        return JsonParser.object().from(new String(call("POST", "/downloads", b).body(), StandardCharsets.UTF_8)).getString("id");
    }

    /** 끝(done)이나 실패(fail)에 이를 때까지 목록을 본다. */
    static JsonObject await(String id) throws Exception {
        // Polls at most 200 times, 100 ms apart, which is about 20 seconds and well inside the
        // 60-second class timeout.
        for (int i = 0; i < 200; i++) {
            JsonObject d = entry(id);
            if ("done".equals(d.getString("state")) || "fail".equals(d.getString("state"))) return d;
            Thread.sleep(100);
        }
        // fail always throws, so the return only satisfies the compiler.
        return fail("끝나지 않음 " + id);
    }

    static JsonObject entry(String id) throws Exception {
        for (Object o : JsonParser.array().from(get("/downloads"))) if (id.equals(((JsonObject) o).getString("id"))) return (JsonObject) o;
        // An id that is not in the list gives an empty object whose state is null, so await keeps
        // polling instead of failing at once.
        return new JsonObject();
    }

    @Test
    void engineAnswersAndNewerJarTakesOver() throws Exception {
        JsonObject s = stream("testpattern");
        assertEquals("시험 화면: 색 막대", s.getString("name"));
        // The first video is video-only and the first audio is 32000 bit/s, matching the file
        // names in the site folder.
        assertTrue(s.getArray("video").getObject(0).getBoolean("only"));
        assertEquals(32000, s.getArray("audio").getObject(0).getInt("bitrate"));
        // An unknown id gives a 200 reply with an error field rather than an HTTP error.
        assertTrue(stream("nosuchvideo").has("error"));

        // The generated engine has VERSION 2, above the bundled 1. same.jar is only a path here;
        // the second half of the test creates it.
        Path newer = engineJar("newer", 2), same = newer.resolveSibling("same.jar");
        try {
            EngineBox.load();
            // The generated engine echoes op and its first two args, so ping with x and y shows
            // that the newer jar took over.
            assertEquals("{\"op\":\"pingxy\"}", get("/api/ping?a=x&a=y"));
            // With call cleared, /api requests are expected to get the no-engine error JSON.
            EngineBox.call = null;
            assertEquals("{\"error\":\"엔진이 없어요\"}", get("/api/stream?a=x"));
            Files.delete(newer);
            engineJar("same", 1);
            EngineBox.load(); // 번들(1)이 먼저 붙고, 같은 VERSION은 갈아 끼우지 못한다
            // The generated engine cannot produce this name, so the answer shows that the bundled
            // engine is in use.
            assertEquals("시험 화면: 색 막대", stream("testpattern").getString("name"));
        } finally {
            Files.deleteIfExists(newer);
            Files.deleteIfExists(same);
            EngineBox.call = null;
            // Reloads after both jars are gone so the rest of the class runs on the bundled
            // engine.
            EngineBox.load();
        }
        assertEquals(1, EngineBox.version);
    }

    /** home/engine/{name}.jar에 VERSION이 version이고 op와 인자를 되돌려주는 엔진을 만든다. */
    static Path engineJar(String name, int version) throws Exception {
        // The jar goes under home/engine, where EngineBox.load picks up newer engines. The sources
        // go to a separate temporary folder.
        Path src = Files.createTempDirectory("eng"), jar = Files.createDirectories(Server.home.resolve("engine")).resolve(name + ".jar");
        Path code = Files.createDirectories(src.resolve("com/velsatia/tube/engine")).resolve("Engine.java");
        // The generated call reads a[0] and a[1], so it needs at least two args.
        Files.writeString(code, "package com.velsatia.tube.engine; public final class Engine { public static int VERSION = " + version + ";"
                + " public static String call(String op, String[] a) { return \"{\\\"op\\\":\\\"\" + op + a[0] + a[1] + \"\\\"}\"; } }");
        // Needs a JDK. The system compiler returns 0 on success and is null on a plain JRE.
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, code.toString()));
        // -C src com stores the package folders at the jar root, so the class loads by its full
        // name.
        assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", jar.toString(), "-C", src.toString(), "com"));
        return jar;
    }

    @Test
    void mediaRelaysRangesOfAllowedHostsOnly() throws Exception {
        String u = "/media?u=" + URLEncoder.encode("https://rr1---sn-stub.googlevideo.com:" + media + "/testpattern/audio-32000.m4a", StandardCharsets.UTF_8);
        // A bounded range is relayed as is, giving 206 and the first 100 bytes of the file.
        HttpResponse<byte[]> r = call("GET", u, null, "Range", "bytes=0-99");
        assertEquals(206, r.statusCode());
        assertArrayEquals(Arrays.copyOf(Files.readAllBytes(site.resolve("testpattern/audio-32000.m4a")), 100), r.body());
        // A host outside the allowed set gets 403.
        assertEquals(403, call("GET", "/media?u=" + URLEncoder.encode("https://example.com/a.mp4", StandardCharsets.UTF_8), null).statusCode());
        // 열린 끝 Range는 1MB 조각으로 줄어든다
        r = call("GET", "/media?u=https://rr1---sn-stub.googlevideo.com:" + big + "/big.mp4", null, "Range", "bytes=10-");
        // Starting from 10, a 1,048,576-byte piece ends at 10 + 1,048,576 − 1 = 1,048,585, out of
        // a total of 3,145,728.
        assertEquals("bytes 10-1048585/3145728", r.headers().firstValue("Content-Range").orElse(""));
        assertEquals(1 << 20, r.body().length);
    }

    @Test
    void downloadsMuxListServeAndRemove() throws Exception {
        // Each download is awaited before the next is added, so the downloads run one after
        // another.
        JsonObject v = await(add(stream("testpattern"), "video")), a = await(add(stream("testpattern"), "audio"));
        JsonObject p = await(add(stream("progressive"), "video"));
        // The error text is passed as the assertion message, so a failed download shows its
        // reason.
        assertEquals("done", v.getString("state"), v.getString("err"));
        Path vf = Paths.get(v.getString("file"));
        // The colon in the engine's name is dropped along with the extra space, and (144p) is the
        // height of the chosen video.
        assertEquals("시험 화면 색 막대 (144p).mp4", vf.getFileName().toString());
        // mp4parser reads the result back as one video track and then one sound track, so both
        // were muxed into one file.
        assertEquals("vide,soun", MovieCreator.build(vf.toString()).getTracks().stream().map(Track::getHandler).collect(Collectors.joining(",")));
        // The audio download, served through its uri, matches the source m4a byte for byte.
        assertArrayEquals(Files.readAllBytes(site.resolve("testpattern/audio-32000.m4a")), call("GET", a.getString("uri"), null).body());
        // A combined stream is saved unchanged.
        assertArrayEquals(Files.readAllBytes(site.resolve("progressive/both-256x144-30.mp4")), Files.readAllBytes(Paths.get(p.getString("file"))));

        // file=1 removes the file on disk as well as the list entry, after which /file/{id}
        // answers 404.
        call("DELETE", "/downloads/" + v.getString("id") + "?file=1", null);
        assertFalse(Files.exists(vf));
        assertFalse(get("/downloads").contains(v.getString("id")));
        assertEquals(404, call("GET", "/file/" + v.getString("id"), null).statusCode());
    }

    @Test
    void restartFailsInterruptedAndRetryFinishes() throws Exception {
        for (String id : new String[]{ "r1", "w1" }) {
            // Entries stored as run or wait are turned into failures with the restart message when
            // the server loads the list.
            assertEquals("fail", entry(id).getString("state"));
            assertEquals("꺼지는 바람에 멈췄어요 — [다시]", entry(id).getString("err"));
        }
        // The retried entry is expected to finish under its stored name with .m4a, because its
        // kind is audio.
        call("POST", "/downloads/r1/retry", null);
        JsonObject r = await("r1");
        assertEquals("done", r.getString("state"), r.getString("err"));
        assertTrue(r.getString("file").endsWith("끊긴 소리.m4a"));
    }

    @Test
    void busyWhileQueuedThenFailedDownloadIsReported() throws Exception {
        JsonObject s = stream("testpattern");
        // Points the first video at a file the site lacks, so the host answers 404.
        s.getArray("video").getObject(0).put("url", "https://rr1---sn-stub.googlevideo.com:" + media + "/testpattern/none.mp4");
        String id = add(s, "video");
        // Checked right after adding, while the download is still queued or running.
        assertEquals("{\"busy\":true}", get("/busy"));
        // The host's 404 becomes the err text, and busy turns false once the entry has failed.
        assertEquals("HTTP 404", await(id).getString("err"));
        assertEquals("{\"busy\":false}", get("/busy"));
    }
}
