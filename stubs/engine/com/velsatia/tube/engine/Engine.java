package com.velsatia.tube.engine;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 스탠드인: 진짜 추출 엔진(이 제품의 것, 어디서도 받을 수 없다) 대신 EngineBox가 붙이는 엔진.
 * "stream"만 안다 — 페이지 주소의 v= 영상 id로 사이트 폴더(stub.site, 기본 stubs/site)의 id 폴더를 읽는다.
 * info.properties가 name, up, dur를 주고, 미디어 파일 이름이 나머지 필드를 준다:
 * only-{w}x{h}-{fps}.mp4(영상만), both-{w}x{h}-{fps}.mp4(통합), audio-{bitrate}.m4a(소리).
 * 주소는 스탠드인 미디어 호스트 https://rr1---sn-stub.googlevideo.com:{stub.port}/{id}/{파일}(stubs/hosts가 127.0.0.1로). 의존성은 없다(로더가 아무것도 못 본다).
 */
public final class Engine {

    public static int VERSION = 1;

    public static String call(String op, String[] args) throws IOException {
        if (!"stream".equals(op) || args.length == 0) return error("모르는 요청: " + op);
        Matcher m = Pattern.compile("[?&]v=([\\w-]+)").matcher(args[0]);
        Path dir = m.find() ? Paths.get(System.getProperty("stub.site", "stubs/site"), m.group(1)) : null;
        if (dir == null || !Files.isRegularFile(dir.resolve("info.properties"))) return error("없는 영상: " + args[0]);
        Properties info = new Properties();
        try (Reader r = Files.newBufferedReader(dir.resolve("info.properties"))) { info.load(r); }
        String base = "https://rr1---sn-stub.googlevideo.com:" + System.getProperty("stub.port", "8443") + "/" + m.group(1) + "/";
        List<String> names;
        try (Stream<Path> s = Files.list(dir)) { names = s.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()); }
        List<String> audio = names.stream().filter(n -> n.startsWith("audio-")).map(n -> entry(base, n) + ",\"bitrate\":" + field(n, 1) + "}").collect(Collectors.toList());
        List<String> video = names.stream().filter(n -> n.startsWith("only-") || n.startsWith("both-")).map(n -> entry(base, n)
                + ",\"only\":" + n.startsWith("only-") + ",\"w\":" + field(n, 1).split("x")[0] + ",\"h\":" + field(n, 1).split("x")[1]
                + ",\"fps\":" + field(n, 2) + "}").collect(Collectors.toList());
        return "{\"url\":" + str(args[0]) + ",\"name\":" + str(info.getProperty("name", "")) + ",\"up\":" + str(info.getProperty("up", ""))
                + ",\"dur\":" + Integer.parseInt(info.getProperty("dur", "0").trim())
                + ",\"video\":[" + String.join(",", video) + "],\"audio\":[" + String.join(",", audio) + "]}";
    }

    static String entry(String base, String n) {
        return "{\"url\":" + str(base + n) + ",\"delivery\":\"PROGRESSIVE_HTTP\",\"mime\":" + str(n.endsWith(".m4a") ? "audio/mp4" : "video/mp4");
    }

    /** "only-256x144-30.mp4"의 1번 필드는 "256x144", 2번은 "30". */
    static String field(String n, int i) { return n.substring(0, n.lastIndexOf('.')).split("-")[i]; }

    static String error(String s) { return "{\"error\":" + str(s) + "}"; }

    static String str(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
