/*
 * Builds the universe page of the activity: a mode switch, then either a zoomable universe or
 * mind-map canvas or a faceted category list, all drawn from the point list that the db helper
 * loads off the main thread. Canvas buttons drive navigation. The AI naming flow sends member text
 * of stars and regions to the chat model and writes the returned names back. The memories dialog,
 * the search dialog and the related-ideas flow open a point or focus the live canvas through
 * activeUniverseCanvas. Filter and mode fields persist across render calls, and pageVersion
 * discards replies for pages that have been replaced.
 */
package com.torritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Holds the last canvas built by universePage so that dialogs opened later can focus it; it
     * stays null until a canvas has been built.
     */
    private UniverseCanvas activeUniverseCanvas;
    private LinearLayout content;
    private Runtime rt;
    private boolean testMode;
    private int INK = 0xFFF2F2F7, MUTED = 0xFF98989F, CARD = 0xFF1C1C1E, ACCENT = 0xFF5E5CE6;
    /**
     * Captured when an async load starts and compared when it ends, so a reply for a page that has
     * since changed is dropped.
     */
    private int pageVersion;
    private String listQuery = "", universeMode = "宇宙";
    /**
     * Kept outside the page so each mode's camera survives re-renders; the universe and the mind
     * map each have their own state.
     */
    private UniverseScene.State universeCamera = new UniverseScene.State(), mindCamera = new UniverseScene.State();

    private void universePage() {
        // The selected index comes from the current mode string, and picking a segment stores the
        // new mode and rebuilds the page.
        content.addView(segments(new String[]{"宇宙", "脑图", "分类"}, Arrays.asList("宇宙", "脑图", "分类").indexOf(universeMode), i -> {
            universeMode = new String[]{"宇宙", "脑图", "分类"}[i];
            render();
        }));
        int version = pageVersion;
        db(() -> rt.store.list(""), points -> {
            // The list loads asynchronously, so if pageVersion moved on meanwhile, drawing now
            // would add views to a page that is no longer shown.
            if (version != pageVersion) return;
            try {
                SemanticIndex index = new SemanticIndex(this);
                if (universeMode.equals("分类")) {
                    facetPage(points, index);
                    return;
                }
                if (points.isEmpty()) {
                    LinearLayout card = card(content);
                    card.addView(label("宇宙尚未形成", 23, INK));
                    card.addView(label(testMode ? "点击上方 +100、球面样本或回忆样本开始测试。" : "记录更多想法后，相关 Point 会逐渐形成星球与星系。", 15, MUTED));
                    return;
                }
                boolean brain = universeMode.equals("脑图");
                // Both cameras take the test flag, so switching modes later sees the same demo
                // setting.
                universeCamera.demo = testMode;
                mindCamera.demo = testMode;
                UniverseScene.State activeCamera = brain ? mindCamera : universeCamera;
                UniverseCanvas canvas = new UniverseCanvas(this, points, index, brain, activeCamera, this::open);
                activeUniverseCanvas = canvas;

                LinearLayout actions = row();
                actions.addView(link("恒星", canvas::showStars));
                actions.addView(link("省市区", canvas::showRegions));
                actions.addView(link("AI 命名", () -> choose("区域 AI 命名", new String[]{"补全恒星和区域名称", "重新命名（保留手动名称）"}, selected -> nameUniverseRegions(canvas, selected == 1))));
                content.addView(actions);
                // Width -1 (match parent), height 0 and weight 1 make the canvas fill whatever
                // vertical space the other rows leave.
                content.addView(canvas, new LinearLayout.LayoutParams(-1, 0, 1));
                if (!brain) {
                    HorizontalScrollView planetStrip = new HorizontalScrollView(this);
                    planetStrip.setHorizontalScrollBarEnabled(false);
                    LinearLayout planets = row();
                    for (UniverseScene.Planet planet : canvas.scene.planets) {
                        Button button = link(planet.name + " · " + planet.nodes.size() + "条", () -> canvas.navigatePlanet(planet));
                        // The planet matching the universe camera's target gets the accent
                        // background; all others get the card colour.
                        button.setBackground(round(planet.id.equals(universeCamera.target) ? ACCENT : CARD, 10));
                        button.setTextColor(INK);
                        button.setPadding(dp(12), 0, dp(12), 0);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(44));
                        params.setMargins(dp(4), dp(4), dp(4), dp(4));
                        planets.addView(button, params);
                    }
                    planetStrip.addView(planets);
                    content.addView(planetStrip);
                }
                LinearLayout controls = row();
                controls.addView(link("目录", canvas::showNavigator));
                controls.addView(link("−", () -> canvas.zoomBy(0.8)));
                controls.addView(link("+", () -> canvas.zoomBy(1.25)));
                controls.addView(link("全景", canvas::reset));
                controls.addView(link("回忆", this::universeMemories));
                // Every control gets zero width, weight 1 and minimal padding, so the five buttons
                // share the row equally however long their labels are.
                for (int i = 0; i < controls.getChildCount(); i++) {
                    Button button = (Button)controls.getChildAt(i);
                    button.setMinWidth(0);
                    button.setMinimumWidth(0);
                    button.setPadding(dp(2), 0, dp(2), 0);
                    button.setLayoutParams(new LinearLayout.LayoutParams(0, dp(44), 1));
                }
                content.addView(controls);
            } catch (Exception e) { notice(safeError(e)); }
        });
    }

    /**
     * Runs only with cloud access. Stars are named first, then regions, and the count of saved
     * names goes to the completion notice.
     */
    private void nameUniverseRegions(UniverseCanvas canvas, boolean includeManual) {
        if (!requireCloud()) return;
        task("正在为区域生成名称…", () -> {
            int named = 0;
            for (int index = 0; index < canvas.scene.systemCount(); index++) {
                // Manually named entries are always skipped; otherwise an entry is renamed if
                // includeManual is set or it has no name yet.
                if (!canvas.stars.manual(index) && (includeManual || canvas.stars.missing(index))) {
                    // Remembered before the slow network call, so the name is saved only if the
                    // same index still has the same key when the reply arrives.
                    String expectedKey = canvas.stars.key(index);
                    StringBuilder context = new StringBuilder();
                    // The prompt uses at most the first 12 members, each as its title plus up to
                    // 180 characters of context.
                    for (UniverseScene.Node node : canvas.stars.members(index).subList(0, Math.min(12, canvas.stars.members(index).size()))) {
                        PointStore.Point point = node.point;
                        context.append(point.title).append(": ").append(point.context().substring(0, Math.min(180, point.context().length()))).append('\n');
                    }
                    String generated = NetworkModel.responseText(NetworkModel.chat(rt.account.token(), languageModel(), "根据这些想法，为恒星系生成一个简短、诗意且贴切的中文名称。只输出JSON对象，格式 {\"name\":\"时光之光\"}。名称不超过12字。", new JSONArray().put(new JSONObject().put("role", "user").put("content", context.toString()))));
                    // The reply is cut from the first '{' to the last '}'. For example, text
                    // before and after {"name":"…"} is discarded, and a reply with no braces
                    // throws.
                    int begin = generated.indexOf('{'), finish = generated.lastIndexOf('}');
                    if (begin < 0 || finish < begin) throw new IOException("恒星命名格式异常");
                    String name = new JSONObject(generated.substring(begin, finish + 1)).getString("name");
                    if (!canvas.stars.manual(index) && expectedKey.equals(canvas.stars.key(index))) { canvas.stars.save(index, name, false); named++; }
                }
            }
            // The region pass repeats the same filter and skips a region whose manual flag is
            // stored in names under id + ".manual".
            for (UniverseRegions.Region region : canvas.regions.all) {
                if (!canvas.regions.names.getBoolean(region.id + ".manual", false) && (includeManual || canvas.regions.missing(region))) {
                    // Checked before each region request, so stopping the task ends the loop while
                    // names already saved stay saved.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("已停止，完成的名称已保留");
                    StringBuilder context = new StringBuilder();
                    // Regions get a longer excerpt than stars: up to 12 members with 240
                    // characters each.
                    for (int i = 0; i < Math.min(12, region.members.size()); i++) {
                        PointStore.Point point = region.members.get(i).point;
                        String pointContext = point.context();
                        context.append(point.title).append(": ").append(pointContext.substring(0, Math.min(240, pointContext.length()))).append('\n');
                    }
                    String generated = NetworkModel.responseText(NetworkModel.chat(rt.account.token(), languageModel(),
                        "根据这些想法，为语义地图的" + region.level + "级区域生成一个贴切、简短、有辨识度的中文名称。只输出JSON对象，格式 {\"name\":\"四季餐桌\"}。名称不超过12字，不带省市区后缀。",
                        new JSONArray().put(new JSONObject().put("role", "user").put("content", context.toString()))));
                    int begin = generated.indexOf('{'), finish = generated.lastIndexOf('}');
                    if (begin < 0 || finish < begin) throw new IOException("区域命名格式异常，已完成的名称已保留");
                    String name = new JSONObject(generated.substring(begin, finish + 1)).getString("name");
                    // The filter is tested again after the reply, so a region marked manual or
                    // given a name during the request is not overwritten.
                    if (!canvas.regions.names.getBoolean(region.id + ".manual", false) && (includeManual || canvas.regions.missing(region))) { canvas.regions.save(region, name, false); named++; }
                }
            }
            return named;
        }, named -> { notice("已命名 " + named + " 个区域；长按区域可改名"); render(); });
    }

    private void universeMemories() {
        db(() -> rt.store.memories(), memories -> {
            if (memories.isEmpty()) { notice("暂时没有需要回看的旧想法"); return; }
            LinearLayout list = col();
            ScrollView scroll = new ScrollView(this); scroll.addView(list);
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("思考回忆 · 今天").setView(scroll).setNegativeButton("关闭", null).create();
            for (PointStore.Point point : memories) {
                list.addView(link(point.title, () -> { dialog.dismiss(); open(point.id); }));
                // Each memory adds two links. The second focuses the map only if a canvas exists;
                // the dialog is dismissed first either way.
                list.addView(link("地图定位", () -> { dialog.dismiss(); if (activeUniverseCanvas != null) activeUniverseCanvas.focus(point.id); }));
            }
            show(dialog);
        });
    }

    /**
     * Maps a facet key such as "topic" to the chosen value; a missing key means no filter on that
     * facet.
     */
    private final Map<String, String> facetFilters = new LinkedHashMap<>();
    /**
     * Both are spinner indexes: dimension picks the grouping facet in values, and days picks an
     * entry of {0, 7, 30, 90}.
     */
    private int dimension = 0, days = 0;
    private void facetPage(List<PointStore.Point> points, SemanticIndex index) {
        LinearLayout panel = scroll(content);
        String[] names = {"知识领域", "主题", "项目", "表达性质"};
        String[] values = {"domain", "topic", "project", "expression"};
        panel.addView(label("分类浏览", 20, INK));
        panel.addView(label("人工分类优先；未分析条目使用与 iOS 相同的关键词候选。", 13, MUTED));
        panel.addView(spinner(names, dimension, selected -> { if (dimension != selected) { dimension = selected; render(); } }));
        panel.addView(spinner(new String[]{"全部时间", "最近 7 天", "最近 30 天", "最近 90 天"}, days, selected -> { if (days != selected) { days = selected; render(); } }));
        for (int facet = 0; facet < values.length; facet++) {
            String key = values[facet];
            // A TreeSet drops duplicate values and sorts them, and empty values are left out, so
            // index 0 can be the "no limit" entry.
            Set<String> observed = new TreeSet<>();
            for (PointStore.Point point : points) { String value = index.value(point, key); if (!value.isEmpty()) observed.add(value); }
            List<String> options = new ArrayList<>(); options.add(names[facet] + " · 不限"); options.addAll(observed);
            // If the saved value is no longer among the options, indexOf gives -1, and Math.max
            // below shows "no limit" instead.
            int selected = facetFilters.containsKey(key) ? options.indexOf(facetFilters.get(key)) : 0;
            panel.addView(spinner(options.toArray(new String[0]), Math.max(0, selected), choice -> {
                String previous = facetFilters.get(key);
                if (choice == 0) facetFilters.remove(key); else facetFilters.put(key, options.get(choice));
                // Re-renders only when the stored filter actually changed, so picking the current
                // value does nothing.
                if (!Objects.equals(previous, facetFilters.get(key))) render();
            }));
        }
        panel.addView(link("清除全部筛选", () -> { facetFilters.clear(); days = 0; listQuery = ""; render(); }));
        Map<String, List<PointStore.Point>> buckets = new TreeMap<>();
        // With days = 2 the cutoff is now minus 30 × 86_400_000 = 2_592_000_000 ms. The long
        // literal keeps 90 days (7_776_000_000) from overflowing int. Zero admits every point.
        long cutoff = days == 0 ? 0 : System.currentTimeMillis() - new int[]{0, 7, 30, 90}[days] * 86_400_000L;
        for (PointStore.Point point : points) {
            if (point.created < cutoff) continue;
            boolean matched = true;
            // A point must equal the value of every active filter; one mismatch excludes it.
            for (Map.Entry<String, String> filter : facetFilters.entrySet()) if (!filter.getValue().equals(index.value(point, filter.getKey()))) { matched = false; break; }
            if (!matched) continue;
            String bucket = index.value(point, values[dimension]);
            // Points with no value for the chosen dimension are gathered in one fallback bucket
            // instead of being dropped.
            if (bucket.isEmpty()) bucket = "尚未归类";
            // The TreeMap keeps bucket cards sorted by name, and each bucket keeps the points in
            // list order.
            buckets.computeIfAbsent(bucket, ignored -> new ArrayList<>()).add(point);
        }
        for (Map.Entry<String, List<PointStore.Point>> bucket : buckets.entrySet()) {
            LinearLayout card = card(panel);
            card.addView(label(bucket.getKey() + " · " + bucket.getValue().size(), 19, INK));
            for (PointStore.Point point : bucket.getValue()) card.addView(link(point.title, () -> open(point.id)));
        }
        panel.addView(link("全部重新整理与回收站", this::organization));
    }

    /**
     * Without a canvas, choosing a result opens the point instead of focusing it on the map.
     */
    private void mapSearch() { mapSearch(null); }

    private void mapSearch(UniverseCanvas canvas) {
        // The dialog starts with the current list query, and the search runs through the db helper
        // before the matches are offered as choices.
        input("搜索想法", listQuery, search -> db(() -> rt.store.list(search), matches -> {
            if (matches.isEmpty()) { notice("没有找到相关想法"); return; }
            String[] labels = new String[matches.size()];
            for (int index = 0; index < labels.length; index++) labels[index] = matches.get(index).title;
            choose("搜索定位", labels, selected -> {
                if (canvas != null) canvas.focus(matches.get(selected).id);
                else open(matches.get(selected).id);
            });
        }));
    }

    private void related(PointStore.Point point, LinearLayout panel) {
        if (!requireCloud()) return;
        // Nothing is sent until the user confirms the dialog that explains the text upload.
        confirm("查找关联想法", "为比较语义，会将本机想法文字发送到点界向量服务。候选不代表已确认关系。", () -> task("正在计算关联候选…", () -> {
            // Embeddings are fetched only for points that have none and non-blank context. Each
            // input is capped at 2000 characters and saved with the point's revision.
            for (PointStore.Point candidate : rt.store.list("")) if (candidate.embedding.isEmpty() && !candidate.context().trim().isEmpty()) {
                String input = candidate.context().substring(0, Math.min(2000, candidate.context().length()));
                JSONObject response = NetworkModel.api("/v1/ai/embeddings", "POST", rt.account.token(), new JSONObject().put("model", "torritra-embedding").put("input", new JSONArray().put(input)).put("input_type", "passage")); rt.store.saveEmbedding(candidate.id, candidate.revision, response.getJSONArray("data").getJSONObject(0).getJSONArray("embedding").toString()); }
            // The point and list are re-read after the embeddings are saved, so the ranking sees
            // the new vectors.
            return new SemanticIndex(this).related(rt.store.get(point.id), rt.store.list(""));
        }, related -> {
            // Each candidate gets an open link and a confirm link; the chosen relation type is
            // stored by its label string, then a notice follows.
            for (PointStore.Point candidate : related) { LinearLayout item = col(); item.addView(link(candidate.title, () -> open(candidate.id))); item.addView(link("确认关系", () -> choose("关系类型", new String[]{"相关", "支持", "反驳", "延伸"}, relation -> db(() -> { rt.store.relation(point.id, candidate.id, new String[]{"相关", "支持", "反驳", "延伸"}[relation]); return true; }, ignored -> notice("已记录关系"))))); panel.addView(item); }
        }));
    }
}
