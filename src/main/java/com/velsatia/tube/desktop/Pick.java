package com.velsatia.tube.desktop;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 엔진이 건넨 stream JSON에서 받을 조각을 고른다.
 * 고른 영상이 only(영상만)면 소리 조각을 곁들여 두 주소로 건넨다(다운로드가 받아 붙인다).
 */
final class Pick {

    JsonObject video;   // {url,h,w,mime} 또는 null
    JsonObject audio;   // {url,bitrate,mime} — video가 only일 때만

    static Pick pick(JsonObject stream, int maxH, boolean mp4) {
        Pick r = new Pick();
        JsonArray vs = stream.getArray("video");
        JsonArray as = stream.getArray("audio");
        List<JsonObject> vOnly = new ArrayList<>();
        JsonObject prog = null;
        // Only PROGRESSIVE_HTTP entries with a url count. Combined streams keep only the tallest.
        // The mp4 flag filters video-only streams, not combined ones.
        if (vs != null) for (int i = 0; i < vs.size(); i++) {
            JsonObject v = vs.getObject(i);
            if (v == null || !v.has("url")) continue;
            if (!"PROGRESSIVE_HTTP".equals(v.getString("delivery"))) continue;
            boolean isMp4 = v.getString("mime", "").contains("mp4");
            if (!v.getBoolean("only")) {
                if (prog == null || v.getInt("h") > prog.getInt("h")) prog = v;
            } else if (!mp4 || isMp4) vOnly.add(v);
        }
        JsonObject best = null;
        int bestScore = Integer.MIN_VALUE;
        for (JsonObject v : vOnly) {
            int h = v.getInt("h");
            // Example: h=1920, w=1080 is measured as 1080.
            if (h > 0 && v.getInt("w") > 0) h = Math.min(h, v.getInt("w")); // 세로 영상은 폭으로 잰다
            // With maxH=720: a 720p mp4 at 30fps scores 7203, and 1080p scores -1077. Any stream
            // within the cap beats every stream above it, and above the cap the lowest one wins.
            int score = h <= maxH ? h * 10 : -h; // 상한 안의 최고화질, 없으면 가장 낮은 것
            if (v.getString("mime", "").contains("mp4")) score += 3;
            if (v.getInt("fps") > 30) score -= 1; // 같은 화질이면 30fps 쪽을 고른다
            if (score > bestScore) { bestScore = score; best = v; }
        }
        r.video = best != null ? best : prog; // only 후보가 없으면 통합 조각으로 내린다
        // If no audio part is found, the code falls back to the combined stream, which may be
        // null; run treats a null video as an error.
        if (r.video != null && r.video.getBoolean("only")) r.audio = audio(as, true);
        // 곁들일 소리 조각이 없으면 통합 조각으로 내린다
        if (r.video != null && r.video.getBoolean("only") && r.audio == null)
            r.video = prog;
        return r;
    }

    static JsonObject audio(JsonArray as, boolean mp4) {
        if (as == null) return null;
        JsonObject best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < as.size(); i++) {
            JsonObject a = as.getObject(i);
            if (a == null || !a.has("url")) continue;
            if (!"PROGRESSIVE_HTTP".equals(a.getString("delivery"))) continue;
            if (mp4 && !a.getString("mime", "").contains("mp4")) continue;
            String tt = a.getString("trackType", "");
            // Original or unlabelled tracks get +10000, so they beat other track types unless a
            // bitrate is more than 10000 higher.
            int score = a.getInt("bitrate") + (tt == null || tt.isEmpty() || "ORIGINAL".equals(tt) ? 10000 : 0);
            if (score > bestScore) { bestScore = score; best = a; }
        }
        return best;
    }
}
