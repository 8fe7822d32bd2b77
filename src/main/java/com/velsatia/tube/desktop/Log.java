/*
 * Writes timestamped lines to standard output and, once init has set a file, appends the same line
 * to that file. init moves a file larger than 1,000,000 bytes to server.old.log, replacing the
 * older copy, and rotation happens only at that point.
 */
package com.velsatia.tube.desktop;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** 콘솔 + 로그 파일 — 같은 글을 두 곳에 적는다. 로그는 1MB를 넘으면 한 세대만 남기고 돌린다. */
final class Log {

    static Path f;

    static void init(Path file) {
        f = file;
        try { if (Files.exists(f) && Files.size(f) > 1_000_000) Files.move(f, f.resolveSibling("server.old.log"), StandardCopyOption.REPLACE_EXISTING); }
        catch (Exception ignored) {}
    }

    static synchronized void i(String s) {
        String line = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")) + " " + s + System.lineSeparator();
        System.out.print(line);
        // Before init, or if the write fails, the line reaches the console only.
        if (f != null) try { Files.write(f, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND); } catch (Exception ignored) {}
    }

    static void e(String what, Throwable t) {
        StringWriter sw = new StringWriter(); t.printStackTrace(new PrintWriter(sw));
        String st = sw.toString();
        // Stack traces are cut to 1500 characters to keep each log entry bounded.
        i(what + ": " + (st.length() > 1500 ? st.substring(0, 1500) : st));
    }
}
