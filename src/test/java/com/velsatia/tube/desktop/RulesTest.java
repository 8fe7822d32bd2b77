/*
 * Unit checks for stream picking, file naming, resumable piece fetching and log rotation, calling
 * Pick, Downloads and Log directly. stream builds a stream JSON from compact text in which each
 * entry's url is its own descriptor. pick joins the chosen video and audio urls, so the assertions
 * read as those descriptors. The fetch test runs MediaHost with a range limit and also runs a
 * hand-written TLS server that cuts off its first reply. The log test swaps Log.f and restores it
 * afterwards.
 */
package com.velsatia.tube.desktop;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import stub.MediaHost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.jupiter.api.Assertions.*;

/** 고르기, 파일 이름, 조각 받기, 로그 돌리기의 규칙. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class RulesTest {

    /** "1080x1920@60 mp4 only"(끝에 otf면 PROGRESSIVE_HTTP가 아님), "128000 mp4 DUBBED"처럼 적은 조각들. */
    static JsonObject stream(String videos, String audios) throws Exception {
        StringBuilder v = new StringBuilder(), a = new StringBuilder();
        // Splitting on x, @ and space turns "1280x720@30 mp4 only" into 1280, 720, 30, mp4 and
        // only. A sixth field such as otf switches delivery to OTF, and any fifth field other than
        // only gives only:false. An empty list string splits into one empty entry, which isEmpty
        // skips.
        for (String e : videos.split(",")) if (!e.isEmpty()) {
            String[] f = e.trim().split("[x@ ]");
            v.append(v.length() > 0 ? "," : "").append(String.format("{\"url\":\"%s\",\"delivery\":\"%s\",\"mime\":\"video/%s\",\"w\":%s,\"h\":%s,\"fps\":%s,\"only\":%s}",
                    e.trim(), f.length > 5 ? "OTF" : "PROGRESSIVE_HTTP", f[3], f[0], f[1], f[2], f[4].equals("only")));
        }
        // "128000 mp4 DUBBED" gives bitrate 128000, mime audio/mp4 and trackType DUBBED. When the
        // third field is missing, trackType is an empty string.
        for (String e : audios.split(",")) if (!e.isEmpty()) {
            String[] f = e.trim().split(" ");
            a.append(a.length() > 0 ? "," : "").append(String.format("{\"url\":\"%s\",\"delivery\":\"PROGRESSIVE_HTTP\",\"mime\":\"audio/%s\",\"bitrate\":%s,\"trackType\":\"%s\"}",
                    e.trim(), f[1], f[0], f.length > 2 ? f[2] : ""));
        }
        return JsonParser.object().from("{\"video\":[" + v + "],\"audio\":[" + a + "]}");
    }

    /**
     * Always passes true to Pick.pick, the same flag that keeps the webm track from winning in
     * Pick.audio in audioPrefersOriginalTrackInMp4. When no audio is chosen, only the video url is
     * returned.
     */
    static String pick(JsonObject s, int maxH) { Pick p = Pick.pick(s, maxH, true); return p.video.getString("url") + (p.audio != null ? " + " + p.audio.getString("url") : ""); }

    @Test
    void pickTakesBestVideoWithinCap() throws Exception {
        JsonObject s = stream("1920x1080@30 mp4 only, 1280x720@60 mp4 only, 1280x720@30 mp4 only, 854x480@30 mp4 only, 1280x720@30 webm only", "128000 mp4");
        // At a 720 cap the expected choice is the 30 fps mp4. It beats the 60 fps mp4 listed
        // before it and the webm of the same size.
        assertEquals("1280x720@30 mp4 only + 128000 mp4", pick(s, 720));
        assertEquals("1920x1080@30 mp4 only + 128000 mp4", pick(s, 1080));
        assertEquals("854x480@30 mp4 only + 128000 mp4", pick(s, 360)); // 상한 안에 없으면 가장 낮은 것
        // 세로 영상은 폭으로 잰다
        assertEquals("1080x1920@30 mp4 only + 128000 mp4", pick(stream("1080x1920@30 mp4 only, 1280x720@30 mp4 only", "128000 mp4"), 1080));
    }

    @Test
    void pickFallsBackToCombinedWithoutAudio() throws Exception {
        JsonObject s = stream("1280x720@30 mp4 only, 640x360@30 mp4 both, 1280x720@30 mp4 both otf, 426x240@30 mp4 both", "160000 webm");
        // The only audio is webm, so no separate track is expected. The best combined stream
        // within 720 is 640x360, because the 720 combined stream is OTF and 240 is lower.
        assertEquals("640x360@30 mp4 both", pick(s, 720));
        // A video-only stream with no audio at all leaves video null rather than being returned
        // silent.
        assertNull(Pick.pick(stream("1280x720@30 mp4 only", ""), 720, true).video);
    }

    @Test
    void audioPrefersOriginalTrackInMp4() throws Exception {
        // 원래 트랙이나 표시 없는 트랙은 +10000 — 더빙이 10000보다 더 높아야 이긴다
        JsonArray as = stream("", "130000 mp4 DUBBED, 125000 mp4, 160000 webm, 50000 mp4 ORIGINAL").getArray("audio");
        // With the bonus, unmarked 125000 scores 135000. That beats dubbed 130000 and original
        // 50000, which scores 60000. The webm track is passed over when the flag is true.
        assertEquals("125000 mp4", Pick.audio(as, true).getString("url"));
        // With false the webm track counts too, and 160000 + 10000 = 170000 wins.
        assertEquals("160000 webm", Pick.audio(as, false).getString("url"));
        // Here dubbed 150000 beats unmarked 125000 + 10000 = 135000.
        assertEquals("150000 mp4 DUBBED", Pick.audio(stream("", "150000 mp4 DUBBED, 125000 mp4").getArray("audio"), true).getString("url"));
    }

    @Test
    void namesAreSafeAndUnique() throws Exception {
        // Each run of forbidden characters and tabs becomes a single space, and leading spaces and
        // trailing dots are trimmed.
        assertEquals("a b c", Downloads.safeName(" a/b:*?\"<>|\tc..."));
        // Null and a name made only of dots both fall back to the same default name.
        assertEquals("영상", Downloads.safeName(null));
        assertEquals("영상", Downloads.safeName("..."));
        // Longer names are cut to 80 characters.
        assertEquals("x".repeat(80), Downloads.safeName("x".repeat(100)));
        Path d = Files.createTempDirectory("u"), p = d.resolve("a.mp4");
        // A free path is returned unchanged. A taken path gets " (2)", then " (3)", inserted
        // before the extension.
        assertEquals(p, Downloads.unique(p));
        Files.createFile(p);
        assertEquals(d.resolve("a (2).mp4"), Downloads.unique(p));
        Files.createFile(d.resolve("a (2).mp4"));
        assertEquals(d.resolve("a (3).mp4"), Downloads.unique(p));
    }

    @Test
    void fetchHalvesPieceOn403ResumesAfterCutAndRefusesOtherAddresses() throws Exception {
        Path dir = Files.createTempDirectory("site"), out = dir.resolve("out");
        // Seed 1 makes the 1,500,000 bytes identical on every run.
        byte[] b = new byte[1_500_000];
        new Random(1).nextBytes(b);
        Files.write(dir.resolve("f.mp4"), b);
        int port;
        // Port 0 lets the OS choose a port, and the socket is closed so MediaHost can bind to that
        // port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        MediaHost.main(new String[]{ "" + port, dir.toString(), "300000" }); // 256KB보다 큰 조각은 403
        JsonObject d = new JsonObject();
        // The whole file must come back even though the host refuses every request above its
        // limit, and progress must end at the last argument, 50.
        Downloads.fetch("f1", d, "https://rr1---sn-stub.googlevideo.com:" + port + "/f.mp4", out, 0, 50);
        assertArrayEquals(b, Files.readAllBytes(out));
        assertEquals(50, d.getInt("progress"));
        // 첫 답이 1000바이트 뒤에 끊겨도(RST) 다시 물을 때는 받은 데부터 묻는다
        ServerSocket cut = new ServerSocket(0);
        // Each accepted connection gets its own TLS layer in server mode. The loop keeps running
        // for the rest of the test JVM.
        new Thread(() -> {
            for (int i = 0; ; i++) try (Socket raw = cut.accept(); Socket t = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(raw, null, true)) {
                // Reads request lines only up to the Range header. "Range: bytes=1000-1999" splits
                // on = and - into a label, 1000 and 1999.
                String[] r = new BufferedReader(new InputStreamReader(t.getInputStream())).lines().filter(l -> l.startsWith("Range:")).findFirst().get().split("[=-]");
                // The end is clamped to the last byte, so a request past the end still gets a
                // consistent Content-Range and length.
                int from = Integer.parseInt(r[1]), to = Math.min(Integer.parseInt(r[2]), b.length - 1);
                OutputStream o = t.getOutputStream();
                o.write(("HTTP/1.1 206 OK\r\nConnection: close\r\nContent-Range: bytes " + from + "-" + to + "/" + b.length + "\r\nContent-Length: " + (to - from + 1) + "\r\n\r\n").getBytes());
                // The first reply promises the whole range in Content-Length but writes only 1000
                // bytes.
                o.write(b, from, i == 0 ? 1000 : to - from + 1);
                o.flush();
                // The pause lets those 1000 bytes reach the client. Linger 0 then makes close send
                // a reset instead of an orderly end.
                if (i == 0) { Thread.sleep(300); raw.setSoLinger(true, 0); raw.close(); }
            } catch (Exception ignored) {}
        }).start();
        // Writes to the same out path again, and the assertion checks that the file is rebuilt
        // exactly in spite of the cut.
        Downloads.fetch("f3", d, "https://rr1---sn-stub.googlevideo.com:" + cut.getLocalPort() + "/f.mp4", out, 0, 50);
        assertArrayEquals(b, Files.readAllBytes(out));
        // Plain http to the allowed host and https to any other host are both expected to fail
        // with the same refusal message.
        for (String u : new String[]{ "http://rr1---sn-stub.googlevideo.com:" + port + "/f.mp4", "https://example.com/f.mp4" })
            assertEquals("받을 수 없는 주소", assertThrows(IOException.class, () -> Downloads.fetch("f2", d, u, out, 0, 100)).getMessage());
    }

    @Test
    void logRotatesOnlyPastOneMegabyteAtStart() throws Exception {
        // Log.f is saved so the finally block can point logging back at the file it used before.
        Path was = Log.f, dir = Files.createTempDirectory("log"), f = dir.resolve("server.log"), old = dir.resolve("server.old.log");
        try {
            Files.write(old, new byte[1]);
            // Exactly 1,000,000 bytes is not over the limit, so the next init keeps the file.
            Files.write(f, new byte[1_000_000]);
            Log.init(f);
            assertTrue(Files.exists(f));
            // One more byte triggers rotation. server.log is moved over the 1-byte server.old.log,
            // which then holds 1,000,001 bytes, and no server.log exists until something is
            // logged.
            Files.write(f, new byte[1_000_001]);
            Log.init(f);
            assertFalse(Files.exists(f));
            assertEquals(1_000_001, Files.size(old));
            Log.i("새 로그");
            // The first write after rotation recreates server.log and ends the line with the
            // platform line separator.
            assertTrue(Files.readString(f).endsWith("새 로그" + System.lineSeparator()));
        } finally { Log.f = was; }
    }
}
