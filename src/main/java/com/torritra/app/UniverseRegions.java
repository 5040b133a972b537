/*
 * Divides each planet's nodes into a hierarchy of named regions. There is one province per topic,
 * then up to two lower levels built by greedy clustering on SemanticIndex.score. A region's centre
 * is the normalised mean of its members' unit vectors, and its angular radius covers them with a
 * margin. owner() uses these to find the deepest region containing a direction, and visible() uses
 * them to list regions down to a level. Names come from SharedPreferences keyed by region id, with
 * a separate file for demo scenes, falling back to the topic or the first member's title.
 */
package com.torritra.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.torritra.app.UniverseScene.Node;
import com.torritra.app.UniverseScene.Planet;
import com.torritra.app.UniverseScene.V;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class UniverseRegions {
    /**
     * The radius starts at 0.34 rad and grows to the farthest member's angle plus 0.20, capped at
     * 0.72. The clamp keeps acos defined under rounding; for example, a member 0.3 rad from the
     * centre gives 0.5.
     */
    static final class Region { final String id, level, fallback; final List<Node> members; final V center; final double radius; final List<Region> children = new ArrayList<>(); Region(String id, String level, String fallback, List<Node> members) { this.id = id; this.level = level; this.fallback = fallback; this.members = members; double x = 0, y = 0, z = 0; for (Node node : members) { x += node.unit.x; y += node.unit.y; z += node.unit.z; } center = new V(x, y, z).unit(); double maximum = 0.34; for (Node node : members) maximum = Math.max(maximum, Math.acos(Math.max(-1, Math.min(1, center.dot(node.unit)))) + 0.20); radius = Math.min(0.72, maximum); } V center() { return center; } }
    /**
     * Maps each planet id to its provinces, in scene order; each list is sorted by topic because
     * groups come from a TreeMap.
     */
    final Map<String, List<Region>> provinces = new LinkedHashMap<>();
    final List<Region> all = new ArrayList<>();
    final SharedPreferences names;
    UniverseRegions(Context context, UniverseScene scene, SemanticIndex index) {
        names = context.getSharedPreferences(scene.state.demo ? "universe-region-names-test" : "universe-region-names", Context.MODE_PRIVATE);
        // A province id embeds the topic, so its saved name stays attached while the topic string
        // is unchanged.
        for (Planet planet : scene.planets) { Map<String, List<Node>> groups = new TreeMap<>(); for (Node node : planet.nodes) groups.computeIfAbsent(node.topic, ignored -> new ArrayList<>()).add(node); List<Region> regions = new ArrayList<>(); for (Map.Entry<String, List<Node>> group : groups.entrySet()) { Region province = new Region("planet:" + planet.id + "/province:" + group.getKey(), "省", group.getKey(), group.getValue()); regions.add(province); all.add(province); split(province, index, 0); } provinces.put(planet.id, regions); }
    }

    private void split(Region parent, SemanticIndex index, int depth) {
        int minimum = depth == 0 ? 6 : 12;
        // Provinces with at least 6 members split into the depth-0 level and those regions split
        // again at 12 or more; no deeper levels are built.
        if (depth >= 2 || parent.members.size() < minimum) return;
        List<List<Node>> groups = new ArrayList<>();
        List<Node> members = new ArrayList<>(parent.members); members.sort(Comparator.comparing(node -> node.point.id));
        // Members are visited in id order so grouping is repeatable. Each joins the group whose
        // first member it matches best above 0.22, or 0.40 one level down, and otherwise starts a
        // new group.
        for (Node node : members) { List<Node> best = null; double bestScore = depth == 0 ? .22 : .4; for (List<Node> group : groups) { double score = index.score(node.point, group.get(0).point); if (score > bestScore) { best = group; bestScore = score; } } if (best == null) { best = new ArrayList<>(); groups.add(best); } best.add(node); }
        if (groups.size() < 2) return;
        for (List<Node> group : groups) {
            // Single-member groups become no child, so those nodes stay only in the parent.
            if (group.size() < 2) continue;
            Region child = new Region(parent.id + "/" + (depth == 0 ? "市" : "区") + ":" + group.get(0).point.id, depth == 0 ? "市" : "区", group.get(0).point.title, group);
            parent.children.add(child); all.add(child); split(child, index, depth + 1);
        }
    }
    /**
     * Starts at the province whose centre has the largest dot product and returns null when the
     * direction lies outside its radius. It then descends up to maxLevel levels while the nearest
     * child still contains the direction. Example: a radius of 0.5 needs a dot product of at least
     * cos 0.5, about 0.878.
     */
    Region owner(String planetId, V outward, int maxLevel) { Region province = nearest(provinces.get(planetId), outward); if (province == null || province.center.dot(outward) < Math.cos(province.radius)) return null; Region current = province; for (int depth = 0; depth < maxLevel && !current.children.isEmpty(); depth++) { Region next = nearest(current.children, outward); if (next.center.dot(outward) < Math.cos(next.radius)) break; current = next; } return current; }
    /**
     * A starting score of -2 is below any dot product of unit vectors, so a non-empty list always
     * yields a region; an empty list yields null.
     */
    private Region nearest(List<Region> candidates, V outward) { Region best = null; double score = -2; for (Region candidate : candidates) { double next = candidate.center.dot(outward); if (next > score) { best = candidate; score = next; } } return best; }
    List<Region> visible(String planetId, int maxLevel) { List<Region> result = new ArrayList<>(); for (Region province : provinces.get(planetId)) visible(province, maxLevel, result); return result; }
    /**
     * Descends into children until the level budget runs out. A parent is also listed when some of
     * its members belong to no child, so those points stay covered.
     */
    private void visible(Region region, int remaining, List<Region> result) { if (remaining <= 0 || region.children.isEmpty()) { result.add(region); return; } for (Region child : region.children) visible(child, remaining - 1, result); Set<String> childPoints = new HashSet<>(); for (Region child : region.children) for (Node node : child.members) childPoints.add(node.point.id); if (childPoints.size() < region.members.size()) result.add(region); }
    /**
     * Strips any trailing level markers before appending this region's own marker, so the marker
     * is never doubled.
     */
    String name(Region region) { String saved = names.getString(region.id, ""); return (saved.isEmpty() ? region.fallback : saved).replaceAll("[省市区]+$", "") + region.level; }
    /**
     * Flattens line breaks and strips trailing level markers, then requires 1–16 UTF-16 units.
     * commit() writes synchronously and stores a ".manual" flag beside the name.
     */
    void save(Region region, String value, boolean editedName) { String cleaned = value.trim().replaceAll("[\\r\\n]", " ").replaceAll("[省市区]+$", ""); if (cleaned.isEmpty() || cleaned.length() > 16) throw new IllegalArgumentException("区域名称请使用 1–16 个字"); names.edit().putString(region.id, cleaned).putBoolean(region.id + ".manual", editedName).commit(); }
    boolean missing(Region region) { return names.getString(region.id, "").isEmpty(); }
}
