/*
 * Groups points into planets by their domain value, places those planets on tilted orbits around
 * one or more suns, and puts each point at a unit direction on its planet's sphere. State holds
 * the camera, the selection and the per-planet rotations, and every method reads or writes it. Its
 * elapsed field drives each orbital position through world(). Projection, pan and magnify all
 * share the same pinhole model: the camera sits at z = distance, looks down -z, and uses a focal
 * length of 1.15 × the shorter screen side. State round-trips through JSON, and parsing falls back
 * to a default for each missing or non-finite value.
 */
package com.torritra.app;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * World state, orbital layout and camera math.
 */
final class UniverseScene {
    final List<Planet> planets = new ArrayList<>();
    /**
     * Maps point id to the planet that holds it. The nodes map below maps point id to its Node.
     * Both are filled only by the constructor.
     */
    final Map<String, Planet> owner = new HashMap<>();
    final Map<String, Node> nodes = new HashMap<>();
    final State state;
    /**
     * Keyed by planet id. Each value is {zoom bucket as Long, hash of the node list and the focused
     * point as Integer, cluster list}, and clusters() reads the three slots in that order.
     */
    private final Map<String, Object[]> clusterCache = new HashMap<>();

    UniverseScene(List<PointStore.Point> points, SemanticIndex index, State state) {
        this.state = state;
        Map<String, List<PointStore.Point>> byDomain = new TreeMap<>();
        for (PointStore.Point point : points) {
            String domain = index.value(point, "domain");
            if (domain.isEmpty()) domain = "待整理";
            byDomain.computeIfAbsent(domain, ignored -> new ArrayList<>()).add(point);
        }
        List<String> domains = new ArrayList<>(byDomain.keySet());
        // Largest domains come first and ties go by name, so the largest domain gets index 0,
        // which is galaxy 0 and orbit order 0.
        domains.sort((a, b) -> {
            int count = Integer.compare(byDomain.get(b).size(), byDomain.get(a).size());
            return count == 0 ? a.compareTo(b) : count;
        });
        // Column count is ceil(sqrt(n/3)) clamped to 1..3. For example, 5 domains give ceil(1.29)
        // = 2, so indexes 0..4 become galaxies 0,1,0,1,0 with orders 0,0,1,1,2; 30 domains give 4,
        // which is capped to 3.
        int columns = Math.min(3, Math.max(1, (int) Math.ceil(Math.sqrt(domains.size() / 3.0))));
        for (int rank = 0; rank < domains.size(); rank++) {
            String domain = domains.get(rank);
            Planet planet = new Planet(domain, rank % columns, rank / columns, byDomain.get(domain).size());
            List<PointStore.Point> ordered = byDomain.get(domain);
            // Sorting by id fixes node order, and clusters() depends on that order because it
            // merges greedily from the first pending node.
            ordered.sort(Comparator.comparing(point -> point.id));
            for (PointStore.Point point : ordered) {
                String topic = index.value(point, "topic");
                // Points that share a topic (or, lacking one, a domain) start from the same seeded
                // direction. The per-id offset, weighted 0.55, spreads them around it, and the sum
                // is normalised back onto the unit sphere.
                V base = seedUnit(topic.isEmpty() ? domain : topic);
                V local = seedUnit(point.id);
                V unit = new V(base.x + 0.55 * local.x, base.y + 0.55 * local.y, base.z + 0.55 * local.z).unit();
                // In demo mode a 3-element JSON array embedding replaces the seeded direction. Any
                // other length or a parse failure keeps the seeded one.
                if (state.demo) {
                    try {
                        JSONArray embedding = new JSONArray(point.embedding);
                        if (embedding.length() == 3) {
                            unit = new V(
                                    embedding.getDouble(0),
                                    embedding.getDouble(1),
                                    embedding.getDouble(2)).unit();
                        }
                    } catch (Exception ignored) {
                        // Fall back to the stable domain/topic projection.
                    }
                }
                Node node = new Node(point, topic.isEmpty() ? "未分主题" : topic, unit);
                planet.nodes.add(node);
                owner.put(point.id, planet);
                nodes.put(point.id, node);
            }
            planets.add(planet);
        }
        // Drops a saved target or focus that no longer matches any planet or point, so later
        // lookups of them return null.
        if (planet(state.target) == null) state.target = "";
        if (!nodes.containsKey(state.focused)) state.focused = "";
    }

    /**
     * Size 0 gives 0.48. Size 100 gives 0.48 + 0.7 × (1 − e^-1) ≈ 0.92.
     */
    static double planetRadius(int size) {
        // Grows with the point count and saturates towards 0.48 + 0.7.
        return 0.48 + 0.7 * (1.0 - Math.exp(-Math.sqrt(Math.max(0, size)) / 10.0));
    }

    static double starRadius(int count, double time) {
        // The factor min(1.65, 0.025·√count + 0.8) is multiplied by time and the result clamped to
        // [8, 40]. For example, count 100 gives 1.05, and time 20 gives 21; time 0 gives 8.
        return Math.max(8.0, Math.min(40.0, Math.min(1.65, Math.sqrt(Math.max(0, count)) * 0.025 + 0.8) * Math.max(0.0, time)));
    }

    /** Maximum on-screen diameter of a clicked planet. */
    static double clickedDiameter(double width, double height) {
        // 1000×2000 gives min(880, 1120) = 880; any non-positive side gives 0.
        return width > 0 && height > 0 ? Math.min(width * 0.88, height * 0.56) : 0;
    }

    /** Continuous smooth-step interpolation in log-zoom space. */
    static double flight(double from, double to, double progress) {
        // Logarithms need positive finite endpoints, so otherwise the start value is returned
        // unchanged.
        if (from <= 0 || to <= 0 || !Double.isFinite(from) || !Double.isFinite(to)) return from;
        progress = Math.max(0, Math.min(1, progress));
        double eased = progress * progress * (3 - 2 * progress);
        // Interpolating the logarithm makes equal progress steps scale by equal ratios. For
        // example, 1→100 at progress 0.5 (eased 0.5) yields 10, not 50.5.
        return Math.exp(Math.log(from) + (Math.log(to) - Math.log(from)) * eased);
    }

    /** Time since the later of the last frame and the pause end, clamped to [0, 0.1]. */
    static double orbitDelta(double last, double now, double pausedSeconds) {
        // Example: last 10, now 10.5, pause end 0 gives 0.5, clamped to 0.1. A pause end of 12
        // instead gives a negative gap and so 0. Any non-finite input gives 0.
        return Double.isFinite(last) && Double.isFinite(now) && Double.isFinite(pausedSeconds)
                ? Math.min(0.1, Math.max(0, now - Math.max(last, pausedSeconds))) : 0;
    }

    static V seedUnit(String text) {
        // Seeding from the text's hash makes the same text always yield the same direction.
        Random random = new Random(text.hashCode() * 0x9E3779B97F4A7C15L);
        // A uniform z in [-1, 1] combined with a uniform azimuth gives directions spread uniformly
        // over the sphere.
        double z = 2 * random.nextDouble() - 1, angle = 2 * Math.PI * random.nextDouble(), xy = Math.sqrt(1 - z * z);
        return new V(xy * Math.cos(angle), xy * Math.sin(angle), z);
    }

    /**
     * Linear scan; returns null for an unknown id, including the empty string used for "no
     * target".
     */
    Planet planet(String id) {
        for (Planet planet : planets) if (planet.id.equals(id)) return planet;
        return null;
    }

    int systemCount() {
        int count = 0;
        // Galaxies are 0-based column indexes, so the count is the highest index + 1, and 0 when
        // there are no planets.
        for (Planet planet : planets) count = Math.max(count, planet.galaxy + 1);
        return count;
    }

    V system(int galaxy) {
        // A lone system sits at the origin. Otherwise, galaxy 1, for example, lands at angle 2.4
        // rad ≈ (-6.63, 4.05, 0.8).
        if (systemCount() == 1) return new V(0, 0, 0);
        double angle = 2.399963 * galaxy;
        return new V(9 * Math.cos(angle), 6 * Math.sin(angle), 0.8 * galaxy);
    }

    /**
     * Order 0 gives 2.1 and order 2 gives 5.9.
     */
    double orbitRadius(Planet planet) { return 2.1 + planet.order * 1.9; }

    V world(Planet planet) {
        V center = system(planet.galaxy);
        // The phase comes from the id hash, so planets start at fixed, differing angles. The
        // period is 180 + 70·order elapsed units, so outer orbits move more slowly.
        double phase = (planet.id.hashCode() & 0x7fffffff) * 0.00013;
        double speed = 2 * Math.PI / (180 + 70 * planet.order);
        double angle = phase + state.elapsed * speed;
        double radius = orbitRadius(planet);
        // The orbit is tilted: y is scaled by 0.38 and z by 0.35 of the radius, so planets move
        // toward and away from the camera.
        return new V(center.x + radius * Math.cos(angle), center.y + radius * 0.38 * Math.sin(angle), center.z + radius * 0.35 * Math.sin(angle));
    }

    Projection project(Planet planet, double width, double height) {
        V point = world(planet);
        // Example: on a 1000×800 view, focal is 920. At distance 24, a planet at z 0 has depth 24,
        // scale ≈ 38.3 px per unit, and radius 0.5 draws as ≈ 19 px.
        double depth = state.distance - point.z, focal = Math.min(width, height) * 1.15;
        // Points behind or nearly at the camera return null, and every caller here bails out or
        // skips on null.
        if (depth <= 0.02) return null;
        double scale = focal / depth;
        // Screen y grows downward, hence the minus. The depth field carries the planet's world z,
        // not its distance from the camera.
        return new Projection(width / 2 + (point.x - state.cameraX) * scale, height / 2 - (point.y - state.cameraY) * scale, planet.radius * scale, point.z, scale);
    }

    /**
     * A missing entry yields a fresh identity without storing it.
     */
    Rotation rotation(Planet planet) { return state.rotations.getOrDefault(planet.id, new Rotation()); }
    void rotate(Planet planet, double dx, double dy, double size) {
        double span = Math.max(80, size);
        // Drag pixels over max(80, size) become radians; for example, dx 100 with size 200 turns
        // 0.5 rad about y. The new step is multiplied on the left, so it applies after the
        // existing orientation.
        state.rotations.put(planet.id, Rotation.x(dy / span).times(Rotation.y(dx / span)).times(rotation(planet)));
    }

    void pan(double dx, double dy, double width, double height) {
        Planet target = planet(state.target);
        V focus = target == null ? null : world(target);
        // Measuring depth at the target planet makes the drag move that planet exactly with the
        // pointer. Without a target, depth is measured to the z = 0 plane.
        double depth = focus == null ? state.distance : state.distance - focus.z;
        double focal = Math.min(width, height) * 1.15, scale = focal / Math.max(0.02, depth);
        // Scale is floored at 1 so that a very distant camera never turns a small drag into a huge
        // jump. The opposite signs follow the flipped screen y.
        state.cameraX -= dx / Math.max(1, scale);
        state.cameraY += dy / Math.max(1, scale);
    }

    void magnify(double factor, Planet anchor, double width, double height) {
        if (!Double.isFinite(factor) || factor <= 0) return;
        // A factor above 1 zooms in; it is clamped to [0.1, 10].
        factor = Math.max(0.1, Math.min(10, factor));
        if (anchor != null) {
            Projection nextAnchor = project(anchor, width, height);
            // If the anchor is behind the camera, nothing changes.
            if (nextAnchor == null) return;
            V point = world(anchor);
            // The camera-to-anchor depth is divided by the factor. Camera x/y are then solved so
            // the anchor keeps the same pixel position it had before the zoom.
            double depth = Math.max(0.01, Math.min(1_000_000, (state.distance - point.z) / factor));
            state.distance = point.z + depth;
            double focal = Math.min(width, height) * 1.15, scale = focal / depth;
            state.cameraX = point.x - (nextAnchor.x - width / 2) / scale;
            state.cameraY = point.y + (nextAnchor.y - height / 2) / scale;
            state.target = anchor.id;
            // Example: on 1000×800, reveal is 208 and its 72% is ≈ 150. An anchor of radius 40 px
            // zoomed ×1.5 is 120 px wide, which is too small, so the target is cleared.
            if (nextAnchor.r * 2 * factor < reveal(width, height) * 0.72) state.target = "";
        } else state.distance = Math.max(0.1, Math.min(1_000_000, state.distance / factor));
    }

    static double reveal(double width, double height) {
        // A 1000×800 view gives 208; small screens are floored at 84 px.
        return Math.max(84, Math.min(width, height) * 0.26);
    }

    double[] destination(Planet planet, double distance, double width, double height) {
        V point = world(planet);
        // Returns camera x, y and distance so the planet's projected diameter equals the given
        // pixel size. For example, radius 0.5, focal 920 and 460 px put the camera 2 units above
        // the planet.
        return new double[] {point.x, point.y, point.z + (planet.radius * 2 * Math.min(width, height) * 1.15) / Math.max(0.1, distance)};
    }

    double[] overview(double width, double height) {
        // With no planets the result is the origin at distance 24, the same distance State starts
        // with.
        if (planets.isEmpty()) return new double[] {0, 0, 24};
        double minX = 1e9, maxX = -1e9, minY = 1e9, maxY = -1e9, maxZ = -1e9;
        for (Planet planet : planets) {
            V point = world(planet);
            // Each planet is padded by the larger of its radius and a fifth of its orbit radius,
            // and each sun by 1.65 below.
            double extent = Math.max(planet.radius, orbitRadius(planet) * 0.2);
            minX = Math.min(minX, point.x - extent); maxX = Math.max(maxX, point.x + extent);
            minY = Math.min(minY, point.y - extent); maxY = Math.max(maxY, point.y + extent);
            maxZ = Math.max(maxZ, point.z);
        }
        for (int index = 0; index < systemCount(); index++) {
            V sun = system(index);
            minX = Math.min(minX, sun.x - 1.65); maxX = Math.max(maxX, sun.x + 1.65);
            minY = Math.min(minY, sun.y - 1.65); maxY = Math.max(maxY, sun.y + 1.65);
            maxZ = Math.max(maxZ, sun.z);
        }
        double focal = Math.min(width, height) * 1.15;
        // The distance is chosen so the x span fills 80% of the width and the y span fills 70% of
        // the height, with a floor of 5. For example, an x span of 20 with focal 920 on width 1000
        // needs 23.
        double needed = Math.max(5, Math.max((maxX - minX) * focal / Math.max(1, width * 0.8), (maxY - minY) * focal / Math.max(1, height * 0.7)));
        // The box is measured at the current elapsed time, so it frames the planets where they are
        // now.
        return new double[] {(minX + maxX) / 2, (minY + maxY) / 2, maxZ + needed};
    }

    List<Cluster> clusters(Planet planet, double distance) {
        // The bucket changes only after distance shifts by about 0.8% (a factor of e^(1/128)). A
        // hit returns the same list instance that later calls also get.
        long zoomBucket = (long) (128 * Math.log(Math.max(1, distance)));
        int nodeKey = planet.nodes.hashCode() * 31 + state.focused.hashCode();
        Object[] cached = clusterCache.get(planet.id);
        if (cached != null && ((Long) cached[0]) == zoomBucket && ((Integer) cached[1]) == nodeKey)
            return (List<Cluster>) cached[2];
        // The threshold is in radians. For example, distance 100 gives 0.3 rad, while distance 1
        // or less gives 30, which merges every node.
        double threshold = Math.max(0.002, 30.0 / Math.max(1, distance));
        List<Node> pending = new ArrayList<>(planet.nodes);
        List<Cluster> result = new ArrayList<>();
        while (!pending.isEmpty()) {
            Node source = pending.remove(0);
            List<Node> group = new ArrayList<>();
            group.add(source);
            double x = source.unit.x, y = source.unit.y, z = source.unit.z;
            Iterator<Node> iterator = pending.iterator();
            while (iterator.hasNext()) {
                Node next = iterator.next();
                // A focused deep point always remains individually addressable on the sphere.
                if (source.point.id.equals(state.focused) || next.point.id.equals(state.focused)) continue;
                // Rounding can push a dot product of unit vectors slightly past ±1, and acos would
                // then return NaN.
                double angle = Math.acos(Math.max(-1, Math.min(1, source.unit.dot(next.unit))));
                // Nodes are compared against the seed node, not a running centroid, so a group
                // spans at most twice the threshold.
                if (angle <= threshold) {
                    group.add(next); x += next.unit.x; y += next.unit.y; z += next.unit.z;
                    iterator.remove();
                }
            }
            // The cluster direction is the normalised sum of member directions, so a single-node
            // cluster keeps that node's own direction.
            result.add(new Cluster(group, new V(x, y, z).unit()));
        }
        clusterCache.put(planet.id, new Object[] {zoomBucket, nodeKey, result});
        return result;
    }

    void advance(double seconds) {
        // Keep the camera locked to the target planet while it moves along its orbit.
        Planet orbiting = planet(state.target);
        V before = orbiting == null ? null : world(orbiting);
        state.elapsed += seconds;
        if (orbiting != null) {
            V after = world(orbiting);
            state.cameraX += after.x - before.x;
            state.cameraY += after.y - before.y;
            // Shifting the distance by the planet's z motion keeps the camera-to-planet depth
            // fixed, so both its size and its screen position stay put.
            state.distance += after.z - before.z;
        }
    }

    /**
     * Galaxy is the layout column and order is the orbit slot within it. The radius is fixed from
     * the point count given at construction.
     */
    static final class Planet {
        final String id;
        final String name;
        final int galaxy;
        final int order;
        final double radius;
        final List<Node> nodes = new ArrayList<>();

        Planet(String id, int galaxy, int order, int size) {
            this.id = id;
            this.name = id + "星球";
            this.galaxy = galaxy;
            this.order = order;
            this.radius = planetRadius(size);
        }
    }

    static final class Node {
        final PointStore.Point point;
        final String topic;
        /**
         * A unit-length direction on the planet's sphere.
         */
        final V unit;

        Node(PointStore.Point point, String topic, V unit) {
            this.point = point;
            this.topic = topic;
            this.unit = unit;
        }
    }

    static final class Cluster {
        final List<Node> members;
        final V unit;

        Cluster(List<Node> members, V unit) {
            this.members = members;
            this.unit = unit;
        }
    }

    static final class V {
        final double x; final double y; final double z;
        V(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
        double dot(V other) { return x * other.x + y * other.y + z * other.z; }
        V unit() {
            double length = Math.sqrt(x * x + y * y + z * z);
            // Near-zero vectors map to (0, 0, 1) instead of dividing by zero, so callers never get
            // NaN components.
            return length < 1e-9 ? new V(0, 0, 1) : new V(x / length, y / length, z / length);
        }
    }

    static final class Rotation {
        /**
         * A row-major 3×3 matrix.
         */
        final double[] m;
        Rotation() { m = new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1}; }
        Rotation(double[] matrix) { m = matrix; }
        V apply(V v) {
            return new V(m[0] * v.x + m[1] * v.y + m[2] * v.z, m[3] * v.x + m[4] * v.y + m[5] * v.z, m[6] * v.x + m[7] * v.y + m[8] * v.z);
        }
        /**
         * Computes this × other, so apply() on the product applies other first and then this.
         */
        Rotation times(Rotation other) {
            double[] result = new double[9];
            for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) for (int i = 0; i < 3; i++)
                result[r * 3 + c] += m[r * 3 + i] * other.m[i * 3 + c];
            return new Rotation(result);
        }
        static Rotation x(double angle) {
            double cos = Math.cos(angle), sin = Math.sin(angle);
            return new Rotation(new double[] {1, 0, 0, 0, cos, -sin, 0, sin, cos});
        }
        static Rotation y(double angle) {
            double cos = Math.cos(angle), sin = Math.sin(angle);
            return new Rotation(new double[] {cos, 0, sin, 0, 1, 0, -sin, 0, cos});
        }
        /**
         * Yaw zeroes the x component and pitch then zeroes y, so the result maps the given
         * direction onto (0, 0, 1), toward the camera. For example, (1, 0, 0) gives yaw −π/2 and
         * pitch 0.
         */
        static Rotation face(V unit) {
            double yaw = Math.atan2(-unit.x, unit.z);
            V rotated = y(yaw).apply(unit);
            double pitch = Math.atan2(rotated.y, rotated.z);
            return x(pitch).times(y(yaw));
        }
    }

    static final class Projection {
        final double x; final double y; final double r; final double depth; final double scale;
        Projection(double x, double y, double r, double depth, double scale) { this.x = x; this.y = y; this.r = r; this.depth = depth; this.scale = scale; }
    }

    static final class State {
        /**
         * pauseUntil is not written by json(), so it is 0 after a parse.
         */
        double cameraX; double cameraY; double distance = 24; double elapsed; double panX; double panY; double treeZoom = 1;
        String target = ""; String focused = ""; String selectedTree = ""; boolean initialized; boolean demo; long pauseUntil;
        final Map<String, Rotation> rotations = new HashMap<>();
        final Set<String> expanded = new HashSet<>();

        /**
         * Each rotation is written as its 9 row-major values. A JSONException yields "{}", which
         * parse() turns into all defaults.
         */
        String json() {
            try {
                JSONObject object = new JSONObject().put("x", cameraX).put("y", cameraY).put("d", distance)
                        .put("elapsed", elapsed).put("px", panX).put("py", panY).put("tz", treeZoom)
                        .put("init", initialized).put("demo", demo).put("target", target).put("focus", focused)
                        .put("selectedTree", selectedTree).put("expanded", new JSONArray(expanded));
                JSONObject rotationMap = new JSONObject();
                for (Map.Entry<String, Rotation> entry : rotations.entrySet()) {
                    JSONArray matrix = new JSONArray();
                    for (double value : entry.getValue().m) matrix.put(value);
                    rotationMap.put(entry.getKey(), matrix);
                }
                return object.put("rotations", rotationMap).toString();
            } catch (JSONException ignored) { return "{}"; }
        }

        static State parse(String text) {
            State state = new State();
            try {
                JSONObject object = new JSONObject(text);
                // Missing or non-finite numbers fall back to the same defaults a new State has.
                state.cameraX = finite(object.optDouble("x", 0), 0); state.cameraY = finite(object.optDouble("y", 0), 0);
                state.distance = finite(object.optDouble("d", 24), 24); state.elapsed = finite(object.optDouble("elapsed", 0), 0);
                state.panX = finite(object.optDouble("px", 0), 0); state.panY = finite(object.optDouble("py", 0), 0);
                state.treeZoom = Math.max(1e-3, Math.min(4, finite(object.optDouble("tz", 1), 1)));
                state.initialized = object.optBoolean("init"); state.demo = object.optBoolean("demo");
                state.target = object.optString("target"); state.focused = object.optString("focus");
                state.selectedTree = object.optString("selectedTree");
                JSONArray expanded = object.optJSONArray("expanded");
                if (expanded != null) for (int index = 0; index < expanded.length(); index++)
                    state.expanded.add(expanded.optString(index));
                JSONObject rotationMap = object.optJSONObject("rotations");
                if (rotationMap != null) for (Iterator<String> keys = rotationMap.keys(); keys.hasNext(); ) {
                    String key = keys.next(); JSONArray matrix = rotationMap.optJSONArray(key);
                    // Entries that are not 9-element arrays are skipped. A non-finite entry
                    // becomes the identity value at that position: 1 on the diagonal (indexes 0,
                    // 4, 8) and 0 elsewhere.
                    if (matrix == null || matrix.length() != 9) continue;
                    double[] values = new double[9];
                    for (int index = 0; index < values.length; index++) values[index] = finite(matrix.optDouble(index), index % 4 == 0 ? 1 : 0);
                    state.rotations.put(key, new Rotation(values));
                }
            } catch (Exception ignored) {}
            return state;
        }

        static double finite(double value, double fallback) { return Double.isFinite(value) ? value : fallback; }
    }
}
