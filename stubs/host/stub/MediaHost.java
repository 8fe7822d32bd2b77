package stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;

/**
 * 스탠드인: 영상 사이트의 미디어 호스트 대신 127.0.0.1에서 HTTPS로 사이트 폴더를 경로대로 내준다 —
 * Range는 206과 Content-Range, 없으면 200, HEAD, 없는 파일은 404.
 * 인자: 포트, 폴더, [한 번에 내줄 가장 긴 Range — 더 길게 달라면 403, 진짜 호스트가 큰 조각을 막듯이].
 * 인증서는 JVM 설정 javax.net.ssl.keyStore(stubs/media.p12)에서 온다.
 * 쓰기: java -Djavax.net.ssl.keyStore=stubs/media.p12 -Djavax.net.ssl.keyStorePassword=changeit stubs/host/stub/MediaHost.java 8443 stubs/site
 */
public final class MediaHost {

    public static void main(String[] a) throws Exception {
        Path root = Paths.get(a[1]).toAbsolutePath().normalize();
        long max = a.length > 2 ? Long.parseLong(a[2]) : Long.MAX_VALUE;
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        s.createContext("/", x -> {
            Path f = root.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            if (!f.startsWith(root) || !Files.isRegularFile(f)) { x.sendResponseHeaders(404, -1); x.close(); return; }
            long size = Files.size(f), from = 0, to = size - 1;
            Matcher r = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
            boolean ranged = r.matches();
            if (ranged) {
                from = Long.parseLong(r.group(1));
                long end = r.group(2).isEmpty() ? size - 1 : Long.parseLong(r.group(2));
                if (end - from + 1 > max) { x.sendResponseHeaders(403, -1); x.close(); return; }
                if (from >= size) { x.getResponseHeaders().set("Content-Range", "bytes */" + size); x.sendResponseHeaders(416, -1); x.close(); return; }
                to = Math.min(end, size - 1);
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
            }
            x.getResponseHeaders().set("Content-Type", f.toString().endsWith(".m4a") ? "audio/mp4" : "video/mp4");
            x.getResponseHeaders().set("Accept-Ranges", "bytes");
            boolean head = "HEAD".equals(x.getRequestMethod());
            x.sendResponseHeaders(ranged ? 206 : 200, head ? -1 : to - from + 1);
            if (!head) try (InputStream in = Files.newInputStream(f); OutputStream o = x.getResponseBody()) {
                in.skipNBytes(from);
                o.write(in.readNBytes((int) (to - from + 1)));
            }
            x.close();
        });
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        System.out.println("스탠드인 미디어 호스트 https://127.0.0.1:" + a[0] + " ← " + root);
    }
}
