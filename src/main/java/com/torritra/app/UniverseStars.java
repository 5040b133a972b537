/*
 * Stores display names for star systems in SharedPreferences, using a separate file in demo mode.
 * Each system is keyed by the sorted ids of the planets in its galaxy. name() returns a stored
 * name, or else builds one from the system's two largest planets.
 */
package com.torritra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class UniverseStars {
    final SharedPreferences names;
    final UniverseScene scene;

    UniverseStars(Context context, UniverseScene scene) {
        this.scene = scene; names = context.getSharedPreferences(scene.state.demo ? "universe-star-names-test" : "universe-star-names", Context.MODE_PRIVATE);
    }

    /**
     * Sorting makes the key independent of planet order. If a system's planet set changes, the key
     * changes and any earlier stored name is no longer found.
     */
    String key(int galaxy) {
        List<String> ids = new ArrayList<>();
        for (UniverseScene.Planet planet : scene.planets) if (planet.galaxy == galaxy) ids.add(planet.id);
        Collections.sort(ids);
        return "star:" + TextUtils.join("|", ids);
    }

    String name(int galaxy) {
        String manual = names.getString(key(galaxy), "");
        return manual.isEmpty() ? suggested(galaxy) : manual;
    }

    private String suggested(int galaxy) {
        List<UniverseScene.Planet> members = new ArrayList<>();
        for (UniverseScene.Planet planet : scene.planets) if (planet.galaxy == galaxy) members.add(planet);
        // Planets are sorted by point count, largest first, with ties broken by name. The first
        // name is cut to 8 code points and the second to 6; equal names appear once.
        members.sort((a, b) -> {
            int count = Integer.compare(b.nodes.size(), a.nodes.size());
            return count == 0 ? a.name.compareTo(b.name) : count;
        });
        if (members.isEmpty()) return "未定星系";
        String first = clean(members.get(0).name, 8);
        if (members.size() == 1) return first + "星系";
        String second = clean(members.get(1).name, 6);
        return (first.equals(clean(members.get(1).name, 8)) ? first : first + "与" + second) + "星系";
    }

    private static String clean(String value, int maxCodePoints) {
        String clean = value.trim().replaceAll("[\\r\\n]", " ").replaceFirst("(星球|行星)$", "");
        // Counting in code points keeps characters outside the BMP from being split.
        int end = clean.offsetByCodePoints(0, Math.min(maxCodePoints, clean.codePointCount(0, clean.length())));
        return clean.substring(0, end);
    }

    /** Stores the name synchronously with commit(). */
    void save(int galaxy, String name, boolean manual) {
        String clean = name.trim().replaceAll("[\\r\\n]", " ");
        // The 16 limit counts UTF-16 units, so characters outside the BMP count as two. Empty
        // names throw as well.
        if (clean.isEmpty() || clean.length() > 16) throw new IllegalArgumentException("恒星名称请使用 1–16 个字");
        String key = key(galaxy);
        names.edit().putString(key, clean).putBoolean(key + ".manual", manual).commit();
    }

    /**
     * True when nothing is stored, even though name() still returns a suggested name.
     */
    boolean missing(int galaxy) { return names.getString(key(galaxy), "").isEmpty(); }

    boolean manual(int galaxy) { return names.getBoolean(key(galaxy) + ".manual", false); }

    List<UniverseScene.Node> members(int galaxy) {
        List<UniverseScene.Node> nodes = new ArrayList<>();
        for (UniverseScene.Planet planet : scene.planets) if (planet.galaxy == galaxy) nodes.addAll(planet.nodes);
        return nodes;
    }
}
