/*
 * Loads the engine jar in its own class loader, keeps the Engine.call method from the jar with the
 * highest VERSION, and sends operations to it by reflection. The bundled jar and any jars in the
 * home engine folder are all tried, and a later jar only replaces the current method if its
 * version is strictly higher. call always returns a JSON string, using an {"error": …} object when
 * no engine is loaded or the call throws.
 */
package com.velsatia.tube.desktop;

import com.grack.nanojson.JsonWriter;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * 엔진 jar를 격리 로더(플랫폼 로더를 부모로)로 붙여 Engine.call을 연결한다 —
 * 홈의 `engine/` 폴더에 VERSION이 더 높은 jar가 있으면 그것으로 갈아 끼운다.
 */
final class EngineBox {

    /**
     * Volatile so that call() sees a method swapped by load without taking the lock.
     */
    static volatile Method call;
    static volatile int version;

    static synchronized void load() {
        List<Path> cand = new ArrayList<>();
        cand.add(Server.app.resolve("engine").resolve("engine-desktop.jar"));
        Path dir = Server.home.resolve("engine");
        if (Files.isDirectory(dir)) {
            try (java.util.stream.Stream<Path> s = Files.list(dir)) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(cand::add);
            } catch (Exception ignored) {}
        }
        for (Path jar : cand) {
            if (!Files.isRegularFile(jar)) continue;
            try {
                URLClassLoader ld = new URLClassLoader(new URL[]{ jar.toUri().toURL() },
                        ClassLoader.getPlatformClassLoader());
                Class<?> e = ld.loadClass("com.velsatia.tube.engine.Engine");
                int v = e.getField("VERSION").getInt(null);
                // A jar whose version is not higher has its loader closed straight away, so only
                // the chosen engine's loader stays open.
                if (call != null && v <= version) { ld.close(); continue; }
                call = e.getMethod("call", String.class, String[].class);
                version = v;
                Log.i("엔진 " + v + " ← " + jar.getFileName());
            } catch (Throwable t) { Log.e("엔진 못 불러옴 " + jar, t); }
        }
    }

    static String call(String op, String[] a) {
        // Read once into a local so a concurrent load cannot swap the method between the null
        // check and the invoke.
        Method m = call;
        if (m == null) return "{\"error\":\"엔진이 없어요\"}";
        try { return (String) m.invoke(null, op, a); }
        catch (Throwable t) { return "{\"error\":" + JsonWriter.string(String.valueOf(t.getCause() != null ? t.getCause() : t)) + "}"; }
    }
}
