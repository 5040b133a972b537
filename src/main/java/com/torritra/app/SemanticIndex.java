/*
 * Loads facet terms from the bundled facets.json asset and uses them to fill in a point's domain,
 * topic, expression or project by counting keyword hits. It also ranks points by similarity.
 * Cosine similarity is used when both points carry stored embedding arrays. Otherwise it falls
 * back to a Dice coefficient over character bigrams of each point's context text. related() builds
 * on score() to pick the closest other points, and the terms array is set once in the constructor
 * and not changed here afterwards.
 */
package com.torritra.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SemanticIndex {
    final JSONArray terms;

    SemanticIndex(Context context) throws Exception {
        // Reads the whole asset in 8 KB chunks before parsing, so the parser sees the full text.
        // The stream is closed even when parsing throws, and IO or JSON errors propagate to the
        // caller.
        try (InputStream input = context.getAssets().open("facets.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
            terms = new JSONArray(bytes.toString("UTF-8"));
        }
    }

    String value(PointStore.Point point, String dimension) {
        String assigned;
        switch (dimension) {
            case "domain": assigned = point.domain; break;
            case "topic": assigned = point.topic; break;
            case "expression": assigned = point.expression; break;
            case "project": assigned = point.project; break;
            default: assigned = "";
        }
        // A non-empty stored value always wins. A dimension named in the comma-separated manual
        // list also returns its stored value, even when that is empty, so keyword guessing never
        // overrides it.
        if (!assigned.isEmpty() || Arrays.asList(point.manual.split(",")).contains(dimension)) return assigned;
        String text = (point.title + " " + point.context()).toLowerCase(Locale.ROOT);
        String best = ""; int bestScore = 0;
        // Each term for this dimension scores one per keyword found in the lowercased title plus
        // context, and only a strictly higher score replaces the best. Ties keep the earlier term,
        // and zero hits leave an empty result; for example, hit counts of 2 and 3 pick the second
        // term.
        for (int i = 0; i < terms.length(); i++) {
            JSONObject term = terms.optJSONObject(i);
            if (!dimension.equals(term.optString("dimension"))) continue;
            JSONArray keywords = term.optJSONArray("keywords"); int score = 0;
            for (int j = 0; j < keywords.length(); j++) if (text.contains(keywords.optString(j).toLowerCase(Locale.ROOT))) score++;
            if (score > bestScore) { best = term.optString("title"); bestScore = score; }
        }
        return best;
    }

    List<PointStore.Point> related(PointStore.Point source, List<PointStore.Point> all) {
        List<PointStore.Point> result = new ArrayList<>();
        for (PointStore.Point point : all) if (!point.id.equals(source.id)) result.add(point);
        // Sorts in descending order of similarity to the source point.
        result.sort((a, b) -> Double.compare(score(source, b), score(source, a)));
        // Returns at most eight points, as a subList view of the freshly built list.
        return result.subList(0, Math.min(8, result.size()));
    }

    double score(PointStore.Point left, PointStore.Point right) {
        if (!left.embedding.isEmpty() && !right.embedding.isEmpty()) {
            try {
                JSONArray a = new JSONArray(left.embedding), b = new JSONArray(right.embedding);
                // Embeddings of different lengths score 0 with no bigram fallback, while a parse
                // error falls through to the bigram comparison. Example: [1,0] against [1,1] gives
                // 1/sqrt(2), about 0.707.
                if (a.length() != b.length()) return 0;
                double dot = 0, left2 = 0, right2 = 0;
                for (int i = 0; i < a.length(); i++) {
                    double x = a.getDouble(i), y = b.getDouble(i); dot += x * y; left2 += x * x; right2 += y * y;
                }
                return left2 > 0 && right2 > 0 ? dot / Math.sqrt(left2 * right2) : 0;
            } catch (Exception ignored) {}
        }
        Set<String> first = grams(left.context()), second = grams(right.context());
        // The total is taken before retainAll shrinks first to the intersection. Example: "abc"
        // against "abd" gives {ab,bc} and {ab,bd}, a total of 4 and a shared count of 1, so the
        // score is 2/4 = 0.5.
        int total = first.size() + second.size(); first.retainAll(second);
        return total > 0 ? 2.0 * first.size() / total : 0;
    }

    private Set<String> grams(String value) {
        // Whitespace is removed so bigrams span word boundaries. Text shorter than two characters
        // yields an empty set, and two empty sets score 0.
        Set<String> result = new HashSet<>(); String text = value.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
        for (int i = 0; i + 1 < text.length(); i++) result.add(text.substring(i, i + 2));
        return result;
    }
}
