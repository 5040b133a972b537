/*
 * Renders one set of points either as a 3D universe of star systems and rotating planets or, when
 * mind is true, as a collapsible horizontal tree of cards. All layout, hit testing and drawing use
 * density-independent units: touch coordinates are divided by density, and onDraw scales the
 * canvas by density. Camera, zoom, pan, expansion and selection live in the shared
 * UniverseScene.State. Gesture handlers, the camera animation and dialog actions write to it and
 * call invalidate, and onDraw reads it back. Drawing records hit areas (leafHits, regionHits, tree
 * boxes) that the next tap checks, so taps resolve against the last frame drawn. Opening a single
 * point ends in the select callback with its id.
 */
package com.torritra.app;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

final class UniverseCanvas extends View {
    private static final int NAVY = 0xff070514;
    private static final int MUTED = 0xffaaa5bd;
    private static final int GOLD = 0xffffd971;
    /**
     * Shared mutable view state. onSizeChanged sets the home view only while state.initialized is
     * false, so a State passed in that is already initialized keeps its camera and tree expansion.
     */
    final UniverseScene.State state;
    /**
     * Chooses tree mode (true) or universe mode (false). It is final, so the mode cannot change
     * for the life of this view.
     */
    final boolean mind;
    /**
     * Receives the id of a single point when the user asks to open it.
     */
    private final Consumer<String> select;
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final UniverseScene scene;
    final UniverseRegions regions;
    final UniverseStars stars;
    private final float density;
    /**
     * Planet under the finger at ACTION_DOWN. It is kept only if its surface is already revealed,
     * and a one-finger drag then rotates it instead of panning the camera.
     */
    private UniverseScene.Planet dragged;
    /**
     * Becomes true once the finger has moved more than 5 dp from downX/downY. From then on, moves
     * pan or rotate and the gesture no longer counts as a tap.
     */
    private boolean dragging;
    /**
     * Set when a second pointer appears and held until the next ACTION_DOWN. This suppresses
     * one-finger panning and the single-tap handler for the rest of that gesture.
     */
    private boolean multi;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    /**
     * Uptime of the previous orbit frame. Zero means there is no previous frame, so the next tick
     * only records the time instead of advancing by an interval that spans a pause or detach.
     */
    private long previousTick;
    /**
     * Running camera animation, or null when the camera is still.
     */
    private ValueAnimator flight;
    private boolean pinching;
    /**
     * Pinch pointers are held as ids, not indices, because indices shift when other pointers go
     * down or up.
     */
    private int pinchFirst = -1;
    private int pinchSecond = -1;
    /**
     * Finger span of the last pinch step, in dp.
     */
    private double previousSpan;
    /**
     * Planet that universe-mode pinches magnify toward. It is chosen once at the start of each
     * pinch.
     */
    private UniverseScene.Planet scaleTarget;
    /**
     * One-line message drawn at the bottom of the universe. An empty string hides it.
     */
    private String hint = "";
    /**
     * Rebuilt on every onDraw, so tap() always tests against what was last drawn.
     */
    private final List<LeafHit> leafHits = new ArrayList<>();
    private final List<RegionHit> regionHits = new ArrayList<>();
    /**
     * Dialogs opened from this view, dismissed together on detach so none outlive it.
     */
    private final List<Dialog> dialogs = new ArrayList<>();

    /**
     * Every tree node keyed by id, whether or not it is currently laid out. A Branch's children
     * list holds ids in the order they were added.
     */
    private final Map<String, Branch> branches = new LinkedHashMap<>();
    /**
     * Cards for the currently visible tree nodes in pre-order, so a parent comes before its
     * children. Rebuilt by layoutTree.
     */
    private final List<Box> boxes = new ArrayList<>();
    /**
     * Same boxes as in the list, keyed by branch id for direct lookup.
     */
    private final Map<String, Box> boxIndex = new HashMap<>();
    /**
     * Screen area of the link that opens the selected point in the detail panel. drawTree empties
     * it each frame and sets it only when the selected card is a point.
     */
    private RectF detailOpen = new RectF();

    /**
     * The scene is built before regions and stars because both take it. buildTree runs after them
     * because it reads star names and region provinces. The tree is built in both modes.
     */
    UniverseCanvas(Context context, List<PointStore.Point> points, SemanticIndex semantic,
                   boolean mind, UniverseScene.State state, Consumer<String> select) {
        super(context);
        this.state = state;
        this.mind = mind;
        this.select = select;
        density = getResources().getDisplayMetrics().density;
        scene = new UniverseScene(points, semantic, state);
        regions = new UniverseRegions(context, scene, semantic);
        stars = new UniverseStars(context, scene);
        setFocusable(true);
        setContentDescription(mind
                ? "层级脑图，拖动平移，双指缩放，点卡片查看，点箭头展开或收起"
                : "语义宇宙，拖动空白平移，点星球靠近，拖动星球表面旋转，双指缩放，点想法查看原文");
        buildTree();
        // The detector is used only for single taps. onDown must return true, or the detector
        // ignores the rest of the gesture and onSingleTapUp never fires.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // A tap counts only when no second finger joined and the finger stayed within 5
                // dp. The event coordinates are converted to dp here because tap works in dp.
                if (!multi && !dragging) tap(event.getX() / density, event.getY() / density);
                return true;
            }
        });
    }

    /**
     * Convenience form that starts from a fresh, uninitialized State.
     */
    UniverseCanvas(Context context, List<PointStore.Point> points, SemanticIndex semantic,
                   boolean mind, Consumer<String> select) {
        this(context, points, semantic, mind, new UniverseScene.State(), select);
    }

    /**
     * Self-reposting frame loop that runs every 50 ms while the universe view is shown and the
     * window has focus. When those conditions fail it stops posting, and onAttachedToWindow or a
     * focus gain starts it again. The previous tick, now and state.pauseUntil are all passed to
     * UniverseScene.orbitDelta in seconds. When system animations are off, orbits are not
     * advanced, but the view is still redrawn.
     */
    private final Runnable orbit = new Runnable() {
        @Override public void run() {
            if (!mind && isShown() && hasWindowFocus()) {
                long now = SystemClock.uptimeMillis();
                if (previousTick != 0 && !mind && !reduced()) {
                    scene.advance(UniverseScene.orbitDelta(previousTick / 1000.0, now / 1000.0, state.pauseUntil / 1000.0));
                }
                previousTick = now;
                invalidate();
                postDelayed(this, 50);
            }
        }
    };

    /**
     * View height in dp, the unit used for all layout and hit testing here.
     */
    float h() {
        return getHeight() / density;
    }

    /**
     * View width in dp.
     */
    float w() {
        return getWidth() / density;
    }

    /**
     * True when the system animator duration scale is exactly 0, meaning animations are turned
     * off. If the setting is absent, the default of 1 makes this false. Flights then jump to their
     * target, and the orbit loop stops advancing.
     */
    private boolean reduced() {
        return Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1) == 0f;
    }

    /**
     * Each user interaction pushes pauseUntil to 6000 ms after now. The orbit loop hands this time
     * to orbitDelta.
     */
    private void pause() {
        state.pauseUntil = SystemClock.uptimeMillis() + 6000L;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing previousTick keeps the time spent detached out of the first orbit step.
        // Removing pending callbacks first stops two loops from running at once.
        previousTick = 0;
        removeCallbacks(orbit);
        post(orbit);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Any focus change drops the pending tick and the time base. The loop is restarted only on
        // focus gain.
        removeCallbacks(orbit);
        previousTick = 0;
        if (focused) post(orbit);
    }

    @Override protected void onDetachedFromWindow() {
        // Stops the frame loop and any flight, and dismisses registered dialogs, so no callback
        // touches this view after it leaves the window.
        removeCallbacks(orbit);
        cancelFlight();
        for (Dialog dialog : dialogs) if (dialog.isShowing()) dialog.dismiss();
        dialogs.clear();
        super.onDetachedFromWindow();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Runs once, at the first nonzero size, because fitting the tree and scene.overview both
        // need the real dp size. overview returns {x, y, distance}, unpacked into the camera.
        if (!state.initialized && width > 0 && height > 0) {
            if (mind) fitTree();
            else {
                double[] home = scene.overview(w(), h());
                state.cameraX = home[0];
                state.cameraY = home[1];
                state.distance = home[2];
            }
            state.initialized = true;
        }
    }

    private void cancelFlight() {
        if (flight != null) {
            flight.cancel();
            flight = null;
        }
    }

    /**
     * Animates the camera from its current {x, y, distance} to target, which uses the same layout.
     * Orbits are paused and any running flight is cancelled first, so two animators never write
     * the camera together.
     */
    private void fly(double[] target) {
        pause();
        cancelFlight();
        double sx = state.cameraX;
        double sy = state.cameraY;
        double sd = state.distance;
        // Both distances are shifted down by floor before the distance curve runs, so each shifted
        // value is at least 1. Example: sd = 10 and target 2 give floor = 2 − max(1, 8) = −6, so
        // the curve runs from 16 to 8, and −6 is added back on each frame.
        double floor = Math.min(sd, target[2]) - Math.max(1.0, Math.abs(sd - target[2]));
        // Duration grows with the zoom ratio: 1.1 + |ln(target/start)| × 0.18 seconds, clamped to
        // 0.4–2.4. Example: 10 to 2 gives 1.1 + 1.609 × 0.18 ≈ 1.39 s. The 0.01 floors keep the
        // logarithm defined for zero or negative distances.
        double seconds = Math.max(0.4, Math.min(2.4, 1.1 + Math.abs(Math.log(Math.max(0.01, target[2]) / Math.max(0.01, sd))) * 0.18));
        // With animations disabled, the camera jumps straight to the target.
        if (reduced()) {
            state.cameraX = target[0];
            state.cameraY = target[1];
            state.distance = target[2];
            invalidate();
            return;
        }
        flight = ValueAnimator.ofFloat(0, 1);
        flight.setDuration((long) (seconds * 1000));
        // A linear interpolator makes the animated value equal the elapsed fraction, so the update
        // listener controls all easing itself.
        flight.setInterpolator(new LinearInterpolator());
        flight.addUpdateListener(animation -> {
            double progress = (float) animation.getAnimatedValue();
            // Smoothstep for the pan; the distance curve takes the linear progress.
            double eased = progress * progress * (3 - 2 * progress);
            state.cameraX = sx + (target[0] - sx) * eased;
            state.cameraY = sy + (target[1] - sy) * eased;
            state.distance = UniverseScene.flight(sd - floor, target[2] - floor, progress) + floor;
            invalidate();
        });
        flight.start();
    }

    /**
     * Flies to the planet that owns the region's first member, so the region must have at least
     * one member. The region's centre is first turned to face the viewer.
     */
    private void approachRegion(UniverseRegions.Region region) {
        UniverseScene.Planet planet = scene.owner.get(region.members.get(0).point.id);
        if (planet == null) return;
        state.target = planet.id;
        state.focused = "";
        state.rotations.put(planet.id, UniverseScene.Rotation.face(region.center()));
        // Asks for an on-screen diameter scaled by level. Example: in a 400×800 dp view the base
        // is min(360, 560) = 360, giving 450 for "省", 648 for "市" and 864 for any other level.
        double requested = Math.min(w() * 0.9, h() * 0.7) *
                (region.level.equals("省") ? 1.25 : region.level.equals("市") ? 1.8 : 2.4);
        UniverseScene.Projection current = scene.project(planet, w(), h());
        // Never asks for less than the planet's current diameter, so choosing a region does not
        // zoom out.
        if (current != null) requested = Math.max(requested, current.r * 2.0);
        fly(scene.destination(planet, requested, w(), h()));
    }

    /**
     * Flies to the standard clicked diameter. The focused point and hint are cleared because they
     * belong to the previous view.
     */
    void approach(UniverseScene.Planet planet) {
        if (planet == null) return;
        state.target = planet.id;
        state.focused = "";
        hint = "";
        fly(scene.destination(planet, UniverseScene.clickedDiameter(w(), h()), w(), h()));
    }

    /**
     * In tree mode, root and the planet's system are expanded and the tree is laid out again
     * before centering, because centerBox can only find cards that have a box.
     */
    void navigatePlanet(UniverseScene.Planet planet) {
        if (!mind) {
            approach(planet);
            return;
        }
        state.expanded.add("root");
        state.expanded.add("system:" + planet.galaxy);
        layoutTree();
        state.selectedTree = "planet:" + planet.id;
        centerBox(state.selectedTree);
    }

    /**
     * Clears focus, target and hint in both modes. The tree collapses to root only and is fitted
     * to the view. The universe flies back to the overview camera.
     */
    void reset() {
        pause();
        state.focused = "";
        state.target = "";
        hint = "";
        if (mind) {
            state.expanded.clear();
            state.expanded.add("root");
            state.selectedTree = "";
            layoutTree();
            fitTree();
            invalidate();
        } else {
            fly(scene.overview(w(), h()));
        }
    }

    /**
     * The tree zoom is clamped to 0.001–4. The pan is scaled by the ratio actually applied, not by
     * the multiplier, so the content at the view centre stays put even at the clamp. Example: zoom
     * 3 × 2 is clamped to 4, so the pan is scaled by 4/3.
     */
    void zoomBy(double multiplier) {
        pause();
        cancelFlight();
        if (mind) {
            double previous = state.treeZoom;
            state.treeZoom = Math.max(0.001, Math.min(4.0, state.treeZoom * multiplier));
            double effective = state.treeZoom / previous;
            state.panX *= effective;
            state.panY *= effective;
        } else {
            scene.magnify(multiplier, scene.planet(state.target), w(), h());
        }
        invalidate();
    }

    /**
     * Returns without effect when the point has no owning planet or no node.
     */
    void focus(String pointId) {
        UniverseScene.Planet planet = scene.owner.get(pointId);
        UniverseScene.Node node = scene.nodes.get(pointId);
        if (planet == null || node == null) return;
        pause();
        if (mind) {
            String itemId = "point:" + pointId;
            Branch child = branches.get(itemId);
            // Walks parent links up from the point's card and expands each ancestor, so the card
            // gets a box when the tree is laid out again.
            while (child != null && child.parent != null) {
                state.expanded.add(child.parent);
                child = branches.get(child.parent);
            }
            layoutTree();
            state.focused = pointId;
            state.selectedTree = "";
            centerBox(itemId);
        } else {
            state.target = planet.id;
            state.focused = pointId;
            // Turns the planet so the point's unit vector faces the viewer before flying in.
            state.rotations.put(planet.id, UniverseScene.Rotation.face(node.unit));
            // Example: in a 400×800 dp view, min(344, max(220, 610) × 0.86 ≈ 524.6) = 344, so the
            // requested size is 344 × 2.5 = 860.
            double distance = Math.min(w() * 0.86, Math.max(220.0F, h() - 190.0F) * 0.86) * 2.5;
            fly(scene.destination(planet, distance, w(), h()));
        }
        invalidate();
    }

    /**
     * Returns the planet whose projected disc, widened to at least 18 dp or r + 8, contains the
     * point. Where discs overlap, the one with the greatest projection.depth wins. Planets with no
     * projection are skipped, and the result is null when nothing is hit.
     */
    UniverseScene.Planet planetAt(double x, double y) {
        UniverseScene.Planet best = null;
        double bestDepth = -1e99;
        for (UniverseScene.Planet planet : scene.planets) {
            UniverseScene.Projection projection = scene.project(planet, w(), h());
            if (projection == null) continue;
            double distance = Math.hypot(x - projection.x, y - projection.y);
            double clickable = Math.max(18, projection.r + 8);
            if (distance <= clickable && projection.depth > bestDepth) {
                best = planet;
                bestDepth = projection.depth;
            }
        }
        return best;
    }

    /**
     * Resolves a universe tap in priority order: a point label on the hit planet, then the nearest
     * marker within 26 dp, then a region label, then approaching a small planet, then star
     * systems. Markers are considered only when the tap also hits a planet.
     */
    private void tap(float x, float y) {
        pause();
        if (mind) {
            tapTree(x, y);
            return;
        }
        UniverseScene.Planet hit = planetAt(x, y);
        LeafHit leaf = null;
        // Scans from the end because later entries were drawn last and lie on top.
        for (int index = leafHits.size() - 1; hit != null && index >= 0; index--) {
            LeafHit candidate = leafHits.get(index);
            if (candidate.planet == hit && candidate.textBounds != null && candidate.textBounds.contains(x, y)) {
                leaf = candidate;
                break;
            }
        }
        if (hit != null && leaf == null) {
            // With no label under the finger, the closest marker of the hit planet within 26 dp is
            // taken.
            double nearest = 26;
            for (LeafHit candidate : leafHits) {
                if (candidate.planet != hit) continue;
                double distance = Math.hypot(x - candidate.x, y - candidate.y);
                if (distance < nearest) {
                    nearest = distance;
                    leaf = candidate;
                }
            }
        }
        if (leaf != null) {
            // A single-member cluster opens its point. A larger cluster only shows a hint asking
            // the user to zoom in.
            if (leaf.cluster.members.size() == 1) {
                String pointId = leaf.cluster.members.get(0).point.id;
                state.focused = pointId;
                select.accept(pointId);
            } else {
                hint = "放大查看 " + leaf.cluster.members.size() + " 条想法";
                invalidate();
            }
            return;
        }
        // regionHits come from the last frame, so each label's visibility is checked again against
        // the planet's current projected radius before flying to it.
        for (RegionHit regionHit : regionHits) {
            if (regionHit.bounds.contains(x, y)) {
                UniverseScene.Planet regionPlanet = scene.owner.get(regionHit.region.members.get(0).point.id);
                UniverseScene.Projection regionCurrent = regionPlanet == null ? null :
                        scene.project(regionPlanet, w(), h());
                if (regionCurrent != null && regionLabelVisible(regionHit.region, regionCurrent.r)) {
                    approachRegion(regionHit.region);
                    return;
                }
            }
        }
        // planetAt already skipped planets with no projection, so the hit has one. A tap on a
        // planet whose surface is already revealed does nothing further.
        if (hit != null) {
            UniverseScene.Projection projection = scene.project(hit, w(), h());
            if (projection.r * 2 < UniverseScene.reveal(w(), h())) approach(hit);
            return;
        }
        // Hit testing for stars repeats drawSystem's perspective: scale = min(w, h) × 1.15 /
        // depth. Systems at or behind the camera plane are skipped.
        List<Integer> systems = new ArrayList<>();
        for (int index = 0; index < scene.systemCount(); index++) {
            UniverseScene.V center = scene.system(index);
            double tapDepth = state.distance - center.z;
            if (tapDepth <= 0) continue;
            // Example: in a 400×800 dp view at depth 20, the scale is 400 × 1.15 / 20 = 23 dp per
            // world unit.
            double tapScale = Math.min(w(), h()) * 1.15 / tapDepth;
            double sx = w() / 2 + (center.x - state.cameraX) * tapScale;
            double sy = h() / 2 - (center.y - state.cameraY) * tapScale;
            double orbit = 0;
            for (UniverseScene.Planet planet : scene.planets) if (planet.galaxy == index) orbit = Math.max(orbit, scene.orbitRadius(planet));
            int total = 0;
            for (UniverseScene.Planet planet : scene.planets) if (planet.galaxy == index) total += planet.nodes.size();
            double star = UniverseScene.starRadius(total, tapScale);
            double centerDistance = Math.hypot(x - sx, y - sy);
            // The star core target is at least 24 dp wide in radius, so a tiny star can still be
            // tapped.
            boolean onCore = centerDistance <= Math.max(24, star + 8);
            // Taps inside the flattened orbit ellipse also count as hitting the system.
            double ellipse = Math.hypot((x - sx) / Math.max(1, orbit * tapScale), (y - sy) / Math.max(1, orbit * tapScale * 0.38));
            if (onCore || ellipse <= 1.2) systems.add(index);
        }
        // One matching system is approached directly. Overlapping systems open a picker,
        // registered so it is dismissed on detach.
        if (systems.size() == 1) approachSystem(systems.get(0));
        else if (systems.size() > 1) {
            String[] names = new String[systems.size()];
            for (int index = 0; index < names.length; index++) names[index] = stars.name(systems.get(index));
            AlertDialog picker = new AlertDialog.Builder(getContext()).setTitle("选择要靠近的恒星系")
                    .setItems(names, (dialog, which) -> approachSystem(systems.get(which)))
                    .setNegativeButton("取消", null).create();
            dialogs.add(picker);
            picker.show();
        }
    }

    /**
     * Frames a whole system, so target and focus are cleared. The camera sits straight out along
     * +z from the star at 2.8 times the widest orbit plus its planet's radius, and at least 4.
     * Example: an extent of 3 gives a distance of 8.4.
     */
    private void approachSystem(int galaxy) {
        state.target = "";
        state.focused = "";
        UniverseScene.V center = scene.system(galaxy);
        double size = 0;
        for (UniverseScene.Planet planet : scene.planets) if (planet.galaxy == galaxy) {
            size = Math.max(size, scene.orbitRadius(planet) + planet.radius);
        }
        double distance = Math.max(4.0, size * 2.8);
        fly(new double[]{center.x, center.y, center.z + distance});
    }

    /**
     * Chooses the first two pointer indices, skipping exclude. During ACTION_POINTER_UP the
     * lifting pointer is still present in the event, so it is excluded this way. With fewer than
     * two remaining, pinching stops.
     */
    private void beginPinch(MotionEvent event, int exclude) {
        int first = -1;
        int second = -1;
        for (int index = 0; index < event.getPointerCount(); index++) {
            if (index == exclude) continue;
            if (first < 0) first = index;
            else {
                second = index;
                break;
            }
        }
        if (second < 0) {
            pinching = false;
            return;
        }
        pinchFirst = event.getPointerId(first);
        pinchSecond = event.getPointerId(second);
        previousSpan = Math.hypot(event.getX(first) - event.getX(second),
                event.getY(first) - event.getY(second)) / density;
        pinching = true;
        // The finger midpoint in dp picks the planet to magnify toward. When no planet is there,
        // the current target is used.
        scaleTarget = planetAt((event.getX(first) + event.getX(second)) / (density * 2),
                (event.getY(first) + event.getY(second)) / (density * 2));
        if (scaleTarget == null) scaleTarget = scene.planet(state.target);
    }

    /**
     * Pointer indices are looked up again by id on each move. If a tracked pointer has vanished,
     * the pair is chosen anew and this step is skipped.
     */
    private void pinch(MotionEvent event) {
        int firstIndex = event.findPointerIndex(pinchFirst);
        int secondIndex = event.findPointerIndex(pinchSecond);
        if (firstIndex < 0 || secondIndex < 0) {
            beginPinch(event, -1);
            return;
        }
        double span = Math.hypot(event.getX(firstIndex) - event.getX(secondIndex),
                event.getY(firstIndex) - event.getY(secondIndex)) / density;
        // Spans under 4 dp are only recorded, because dividing by a tiny span would give a huge
        // zoom factor.
        if (span < 4 || previousSpan < 4) {
            previousSpan = span;
            return;
        }
        // The zoom follows the ratio of successive spans. Example: 100 dp to 110 dp gives 1.1.
        double factor = span / previousSpan;
        previousSpan = span;
        if (mind) {
            double previousZoom = state.treeZoom;
            state.treeZoom = Math.max(0.001, Math.min(4.0, state.treeZoom * factor));
            double effective = state.treeZoom / previousZoom;
            // Finger midpoint relative to the view centre, the same frame the tree pan uses.
            double centerX = (event.getX(firstIndex) + event.getX(secondIndex)) / (density * 2) - w() / 2;
            double centerY = (event.getY(firstIndex) + event.getY(secondIndex)) / (density * 2) - h() / 2;
            // Scaling the midpoint's offset from the pan by the applied ratio keeps the tree
            // content under the fingers fixed on screen while zooming.
            state.panX = centerX - (centerX - state.panX) * effective;
            state.panY = centerY - (centerY - state.panY) * effective;
        } else {
            scene.magnify(factor, scaleTarget, w(), h());
        }
        invalidate();
    }

    /**
     * All coordinates are converted to dp. The method always returns true, so this view receives
     * the whole gesture.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() / density;
        float y = event.getY() / density;
        int action = event.getActionMasked();
        // A new gesture resets every flag, pauses orbits and stops any flight, so the user takes
        // over the camera at once.
        if (action == MotionEvent.ACTION_DOWN) {
            pause();
            cancelFlight();
            multi = false;
            pinching = false;
            dragging = false;
            lastX = x;
            lastY = y;
            downX = x;
            downY = y;
            dragged = planetAt(x, y);
            if (dragged != null) {
                UniverseScene.Projection draggedProjection = scene.project(dragged, w(), h());
                // Planets too small to show their surface are not grabbed, so a drag that starts
                // on them pans the camera instead.
                if (draggedProjection == null || draggedProjection.r * 2 < UniverseScene.reveal(w(), h())) {
                    dragged = null;
                }
            }
            // Stops scrolling parents from taking the drag. This is released on ACTION_UP or
            // ACTION_CANCEL.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            multi = true;
            pause();
            cancelFlight();
            if (!pinching) beginPinch(event, -1);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() >= 2) {
                multi = true;
                if (!pinching) beginPinch(event, -1);
                else pinch(event);
            } else {
                // Once movement passes 5 dp, the gesture is a drag for good. The movement made
                // before that point is dropped, because lastX/lastY follow every move.
                if (Math.hypot(x - downX, y - downY) > 5) dragging = true;
                if (!multi && dragging) {
                    float dx = x - lastX;
                    float dy = y - lastY;
                    if (mind) {
                        state.panX += dx;
                        state.panY += dy;
                    } else if (dragged != null) {
                        UniverseScene.Projection current = scene.project(dragged, w(), h());
                        if (current != null) {
                            state.target = dragged.id;
                            scene.rotate(dragged, dx, dy, current.r);
                        }
                    } else {
                        scene.pan(dx, dy, w(), h());
                    }
                    invalidate();
                }
            }
            lastX = x;
            lastY = y;
        }
        if (action == MotionEvent.ACTION_POINTER_UP) {
            // Lifting a pinch finger picks a new pair from the remaining pointers. Lifting any
            // other finger leaves the pinch unchanged.
            int releasedId = event.getPointerId(event.getActionIndex());
            if (releasedId == pinchFirst || releasedId == pinchSecond) beginPinch(event, event.getActionIndex());
        }
        // The detector is fed after the flags are updated, so its tap callback sees this gesture's
        // multi and dragging values.
        gestures.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pinching = false;
            dragged = null;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }

    /**
     * Overridden so this touch-handling view still supports accessibility clicks.
     */
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * The paint is shared by all drawing, so each helper resets the shader and style it relies on.
     * A shader left over from a gradient would otherwise tint plain fills.
     */
    private void color(int value) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(value);
    }

    /**
     * Leaves the paint's text size set, which drawPlanet relies on when it measures the label it
     * just drew.
     */
    private void text(Canvas canvas, String value, float x, float y, float size, int color) {
        color(color);
        paint.setTextSize(size);
        canvas.drawText(value, x, y, paint);
    }

    /**
     * Length is counted in code points, so characters outside the Basic Multilingual Plane count
     * once. Longer text keeps what TitleGeneration.prefix returns for the maximum and gets an
     * ellipsis appended.
     */
    private String shortText(String value, int maximum) {
        return value.codePointCount(0, value.length()) > maximum
                ? TitleGeneration.prefix(value, maximum) + "…" : value;
    }

    /**
     * The canvas is scaled so all drawing is in dp. Hit lists are cleared before the draw refills
     * them.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.scale(density, density);
        canvas.drawColor(NAVY);
        leafHits.clear();
        regionHits.clear();
        if (mind) drawTree(canvas);
        else drawUniverse(canvas);
        canvas.restore();
    }

    /**
     * Gives each seed a stable hue: hashCode × 47, reduced with floorMod so negative hashes still
     * land in 0–359, at fixed saturation and value.
     */
    private int tint(String seed) {
        return Color.HSVToColor(new float[]{Math.floorMod(seed.hashCode() * 47, 360), 0.65f, 0.95f});
    }

    private void drawUniverse(Canvas canvas) {
        color(0xff69617d);
        // Background dots use fixed positions from fractional multiples of the index, so they
        // never move. Example: index 1 sits at 97.337% of the width and 41.791% of the height.
        // Every ninth dot is larger.
        for (int index = 0; index < 120; index++) {
            float starX = (float) ((97.337 * index) % 100 * w() / 100);
            float starY = (float) ((41.791 * index) % 100 * h() / 100);
            canvas.drawCircle(starX, starY, index % 9 == 0 ? 1.2f : 0.6f, paint);
        }
        for (int index = 0; index < scene.systemCount(); index++) drawSystem(canvas, index);
        List<UniverseScene.Planet> bodies = new ArrayList<>(scene.planets);
        // Sorted by world z ascending. Depth is distance − z, so the nearest planets are drawn
        // last and cover the farther ones.
        bodies.sort(Comparator.comparingDouble(planet -> scene.world(planet).z));
        for (UniverseScene.Planet planet : bodies) {
            UniverseScene.Projection projection = scene.project(planet, w(), h());
            // Discs entirely outside the view are skipped.
            if (projection == null || projection.x + projection.r < 0 || projection.x - projection.r > w()
                    || projection.y + projection.r < 0 || projection.y - projection.r > h()) continue;
            drawPlanet(canvas, planet, projection);
        }
        color(0xbb000000);
        canvas.drawRoundRect(new RectF(5, 5, w() - 5, 69), 10, 10, paint);
        UniverseScene.Planet target = scene.planet(state.target);
        UniverseScene.Projection targetProjection = target == null ? null :
                scene.project(target, w(), h());
        // The header shows the target's name only while that planet's surface is revealed.
        String title = targetProjection == null || targetProjection.r * 2 < UniverseScene.reveal(w(), h())
                ? "宇宙" : target.name;
        text(canvas, shortText(title, 26), 12, 22, 13, 0xfff0ecff);
        text(canvas, "点星球直达地图 · 用目录直达分类和主题", 12, 41, 10, MUTED);
        text(canvas, scene.systemCount() + " 恒星系 · " + scene.planets.size() + " 行星", 12, 58, 10, MUTED);
        if (!hint.isEmpty()) text(canvas, hint, 14, h() - 18, 12, GOLD);
    }

    /**
     * Draws a star and its planets' orbits with the same perspective scale as the tap test.
     * Systems within 0.05 of the camera plane or behind it are not drawn.
     */
    private void drawSystem(Canvas canvas, int galaxy) {
        UniverseScene.V center = scene.system(galaxy);
        double depth = state.distance - center.z;
        if (depth <= 0.05) return;
        double scale = Math.min(w(), h()) * 1.15 / depth;
        float centerX = (float) (w() / 2 + (center.x - state.cameraX) * scale);
        float centerY = (float) (h() / 2 - (center.y - state.cameraY) * scale);
        for (UniverseScene.Planet planet : scene.planets) if (planet.galaxy == galaxy) {
            Path path = new Path();
            boolean started = false;
            double orbitRadius = scene.orbitRadius(planet);
            // Each orbit is sampled at 73 points (0 to 72 inclusive) so the ring closes. The orbit
            // is tilted: its depth varies by sin × 0.35 and its height is squashed to 0.38.
            // Samples too close to the camera break the path instead of joining across the gap.
            for (int step = 0; step <= 72; step++) {
                double angle = Math.PI * 2 * step / 72;
                double orbitDepth = state.distance - (center.z + Math.sin(angle) * orbitRadius * 0.35);
                if (orbitDepth <= 0.05) {
                    started = false;
                    continue;
                }
                double orbitScale = Math.min(w(), h()) * 1.15 / orbitDepth;
                float px = (float) (w() / 2 + (center.x + Math.cos(angle) * orbitRadius - state.cameraX) * orbitScale);
                float py = (float) (h() / 2 - (center.y + Math.sin(angle) * orbitRadius * 0.38 - state.cameraY) * orbitScale);
                if (!started) {
                    path.moveTo(px, py);
                    started = true;
                } else path.lineTo(px, py);
            }
            color(0x335a6295);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.7f);
            canvas.drawPath(path, paint);
        }
        int points = 0;
        for (UniverseScene.Planet planet : scene.planets) if (planet.galaxy == galaxy) points += planet.nodes.size();
        // The star's size depends on the number of points in its system and on the current scale.
        float radius = (float) UniverseScene.starRadius(points, scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        // The glow spans 3.2 times the star radius. The core gradient is centred up and to the
        // left of the star for a lit look.
        paint.setShader(new RadialGradient(centerX, centerY, radius * 3.2f,
                new int[]{0x88ffd76a, 0x22ff9b37, 0x00ff9b37},
                new float[]{0, 0.4f, 1}, Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX, centerY, radius * 3.2f, paint);
        paint.setShader(new RadialGradient(centerX - radius * 0.2f, centerY - radius * 0.2f, radius * 1.6f,
                new int[]{0xffffffff, 0xffffdc78, 0xffef8934}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setShader(null);
        text(canvas, stars.name(galaxy), centerX - radius, centerY + radius + 15, 11, 0xffffdc86);
    }

    /**
     * Fills the planet with region tiles on a latitude/longitude grid of 6° cells when r > 150,
     * otherwise 12°. Each tile takes the colour of the region that owns its centre at the detail
     * level chosen from the radius: under 200 gives level 0, under 420 gives level 1, otherwise
     * level 2.
     */
    private void drawLand(Canvas canvas, UniverseScene.Planet planet, float cx, float cy, float r) {
        int level = r < 200 ? 0 : r < 420 ? 1 : 2;
        UniverseScene.Rotation rotation = scene.rotation(planet);
        int step = r > 150 ? 6 : 12;
        canvas.save();
        canvas.clipPath(circle(cx, cy, r));
        for (int latitude = -90; latitude < 90; latitude += step) {
            for (int longitude = -180; longitude < 180; longitude += step) {
                UniverseRegions.Region region = regions.owner(planet.id,
                        landUnit(latitude + step / 2.0, longitude + step / 2.0), level);
                if (region == null) continue;
                Path tile = new Path();
                boolean ok = true;
                for (int corner = 0; corner < 4; corner++) {
                    UniverseScene.V rotated = rotation.apply(landUnit(
                            latitude + (corner >= 2 ? step : 0),
                            longitude + (corner == 1 || corner == 2 ? step : 0)));
                    // A tile is dropped if any corner is on the far side (rotated z < 0), so tiles
                    // never wrap across the edge of the disc.
                    if (rotated.z < 0) {
                        ok = false;
                        break;
                    }
                    float px = (float) (cx + r * rotated.x);
                    float py = (float) (cy - r * rotated.y);
                    if (corner == 0) tile.moveTo(px, py);
                    else tile.lineTo(px, py);
                }
                if (!ok) continue;
                tile.close();
                int base = tint(region.id);
                // The tint is darkened and pushed toward green, so neighbouring regions differ
                // while staying land-coloured.
                color(Color.rgb(45 + Color.red(base) / 4, 85 + Color.green(base) / 3,
                        60 + Color.blue(base) / 4));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(tile, paint);
                // Only the east and north edges of each cell are checked, so every shared border
                // is drawn once. Longitudes past 180 wrap around, because landUnit is periodic.
                UniverseRegions.Region east = regions.owner(planet.id,
                        landUnit(latitude + step / 2.0, longitude + step * 1.5), level);
                UniverseRegions.Region north = regions.owner(planet.id,
                        landUnit(latitude + step * 1.5, longitude + step / 2.0), level);
                for (int edge = 0; edge < 2; edge++) {
                    UniverseRegions.Region neighbour = edge == 0 ? east : north;
                    if (neighbour != null && neighbour.id.equals(region.id)) continue;
                    UniverseScene.V a = rotation.apply(landUnit(
                            latitude + (edge == 0 ? 0 : step), longitude + step));
                    UniverseScene.V b = rotation.apply(landUnit(
                            latitude + step, longitude + (edge == 0 ? step : 0)));
                    // An edge facing a cell with no region gets a lighter, thicker coastline. An
                    // edge between two regions gets a thinner border.
                    color(neighbour == null ? 0xffa2d8c1 : 0xffd1c99d);
                    paint.setStrokeWidth(neighbour == null ? 1.1f : 0.7f);
                    canvas.drawLine((float) (cx + r * a.x), (float) (cy - r * a.y),
                            (float) (cx + r * b.x), (float) (cy - r * b.y), paint);
                }
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        // A radial shade from clear at the upper left to dark at the lower right is laid over the
        // land for depth.
        paint.setShader(new RadialGradient(cx - r * 0.3f, cy - r * 0.3f, Math.max(1, r * 1.5f),
                new int[]{0x00ffffff, 0xc9081026}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setShader(null);
        canvas.restore();
    }

    /**
     * Converts degrees to a unit vector. Latitude 0, longitude 0 maps to (0, 0, 1), facing the
     * viewer before rotation, and latitude 90 maps to (0, 1, 0).
     */
    private static UniverseScene.V landUnit(double latitude, double longitude) {
        double latitudeRadians = Math.toRadians(latitude);
        double longitudeRadians = Math.toRadians(longitude);
        return new UniverseScene.V(Math.cos(latitudeRadians) * Math.sin(longitudeRadians),
                Math.sin(latitudeRadians),
                Math.cos(latitudeRadians) * Math.cos(longitudeRadians));
    }

    /**
     * Draws the ocean, land and rim, then, once the diameter reaches the reveal size, the grid,
     * region labels and point markers clipped to the disc. Each marker drawn is recorded in
     * leafHits for tap().
     */
    private void drawPlanet(Canvas canvas, UniverseScene.Planet planet, UniverseScene.Projection projection) {
        float cx = (float) projection.x;
        float cy = (float) projection.y;
        // The radius is capped at 1,000,000 dp to keep float geometry bounded when the camera is
        // very close.
        float radius = (float) Math.min(1_000_000.0, projection.r);
        paint.setColor(0xffffffff);
        paint.setShader(new RadialGradient(cx - radius * 0.3f, cy - radius * 0.3f, Math.max(1, radius * 1.4f),
                new int[]{0xff246b91, 0xff101027}, null, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setShader(null);
        drawLand(canvas, planet, cx, cy, radius);
        color(0x887b8aa7);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        if (radius * 2 >= UniverseScene.reveal(w(), h())) {
            canvas.save();
            canvas.clipPath(circle(cx, cy, radius));
            drawGrid(canvas, planet, projection);
            drawRegionLabels(canvas, planet, projection);
            for (UniverseScene.Cluster cluster : scene.clusters(planet, projection.r)) {
                UniverseScene.V rotated = scene.rotation(planet).apply(cluster.unit);
                // Markers on the far hemisphere are skipped and get no hit entry.
                if (rotated.z < 0) continue;
                float sx = (float) (cx + rotated.x * radius);
                float sy = (float) (cy - rotated.y * radius);
                boolean focused = cluster.members.size() == 1 && cluster.members.get(0).point.id.equals(state.focused);
                color(focused ? GOLD : cluster.members.size() > 1 ? 0xff9f9af5 : 0xfff4efff);
                // A single point is 3.5 dp, or 6 dp when focused. A group is 11 + √n × 3.5 dp,
                // capped at 25. Example: 4 members give 18 dp, and 16 members reach the 25 dp cap.
                float markRadius = cluster.members.size() > 1
                        ? Math.min(25, 11 + (float) Math.sqrt(cluster.members.size()) * 3.5f)
                        : focused ? 6 : 3.5f;
                canvas.drawCircle(sx, sy, markRadius, paint);
                LeafHit hit = new LeafHit(planet, cluster, sx, sy);
                if (cluster.members.size() > 1) {
                    text(canvas, Integer.toString(cluster.members.size()), sx - markRadius * 0.35f, sy + 4, 12, 0xffffffff);
                } else if (focused || radius > 250) {
                    String label = shortText(cluster.members.get(0).point.title, 16);
                    float labelX = sx + 10;
                    float labelY = sy - 7;
                    text(canvas, label, labelX, labelY, 12, focused ? GOLD : 0xffeeeaff);
                    if (!label.isEmpty()) {
                        Paint.FontMetrics metrics = paint.getFontMetrics();
                        hit.textBounds = new RectF(labelX - 6, labelY + metrics.top - 6,
                                labelX + paint.measureText(label) + 6, labelY + metrics.bottom + 6);
                    }
                }
                leafHits.add(hit);
            }
            canvas.restore();
        }
        // The name never goes above y = 78, keeping it below the 69 dp header panel.
        text(canvas, shortText(planet.name, 20), cx - radius, Math.max(78, cy - radius - 10),
                radius > 150 ? 15 : 11, 0xfff2efff);
    }

    private Path circle(float cx, float cy, float radius) {
        Path path = new Path();
        path.addCircle(cx, cy, radius, Path.Direction.CW);
        return path;
    }

    /**
     * Labels of level "省" show while the radius is under 200 dp, "市" under 420 dp, and any other
     * level under 840 dp. Zooming in past the threshold hides coarser labels.
     */
    private boolean regionLabelVisible(UniverseRegions.Region region, double radius) {
        return radius < (region.level.equals("省") ? 200 : region.level.equals("市") ? 420 : 840);
    }

    private void drawRegionLabels(Canvas canvas, UniverseScene.Planet planet,
                                  UniverseScene.Projection projection) {
        // The level is chosen with the same radius thresholds as drawLand, so labels match the
        // tiles drawn beneath them.
        int level = projection.r < 200 ? 0 : projection.r < 420 ? 1 : 2;
        for (UniverseRegions.Region region : regions.visible(planet.id, level)) {
            if (!regionLabelVisible(region, projection.r)) continue;
            UniverseScene.V rotated = scene.rotation(planet).apply(region.center());
            // Labels are hidden near the edge of the disc (z < 0.15), where they would be
            // squeezed.
            if (rotated.z < 0.15) continue;
            float x = (float) (projection.x + rotated.x * projection.r);
            float y = (float) (projection.y - rotated.y * projection.r);
            String name = regions.name(region);
            paint.setTextSize(12);
            float width = paint.measureText(name);
            RectF bounds = new RectF(x - width / 2 - 5, y - 15, x + width / 2 + 5, y + 5);
            // The label's padded rectangle is recorded so a tap on it can fly to the region.
            regionHits.add(new RegionHit(region, bounds));
            color(0xcc081b28);
            canvas.drawRoundRect(bounds, 5, 5, paint);
            text(canvas, name, x - width / 2, y, 12, 0xffbce9d4);
        }
    }

    /**
     * Orientation 0 sweeps longitude to draw latitude circles at −60° to 60° in 30° steps.
     * Orientation 1 reuses the same loops as meridians, with lat = longitude / 2 sweeping −90° to
     * 90° and lon = latitude × 2, giving meridians every 60° from −120° to 120°.
     */
    private void drawGrid(Canvas canvas, UniverseScene.Planet planet, UniverseScene.Projection projection) {
        for (int orientation = 0; orientation < 2; orientation++) {
            for (int latitude = -60; latitude <= 60; latitude += 30) {
                Path path = new Path();
                boolean started = false;
                for (int longitude = -180; longitude <= 180; longitude += 4) {
                    double lat = Math.toRadians(orientation == 0 ? latitude : longitude / 2.0);
                    double lon = Math.toRadians(orientation == 0 ? longitude : latitude * 2.0);
                    UniverseScene.V world = new UniverseScene.V(
                            Math.cos(lat) * Math.sin(lon), Math.sin(lat), Math.cos(lat) * Math.cos(lon));
                    UniverseScene.V rotated = scene.rotation(planet).apply(world);
                    if (rotated.z < 0) {
                        started = false;
                        continue;
                    }
                    float x = (float) (projection.x + rotated.x * projection.r);
                    float y = (float) (projection.y - rotated.y * projection.r);
                    if (!started) {
                        path.moveTo(x, y);
                        started = true;
                    } else path.lineTo(x, y);
                }
                // The equator is drawn brighter than the other lines.
                color(latitude == 0 ? 0x5548d2df : 0x3348d2df);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(0.7f);
                canvas.drawPath(path, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Each parent must be added before its children, because the parent entry is looked up and
     * dereferenced here.
     */
    private void addBranch(Branch branch) {
        branches.put(branch.id, branch);
        if (branch.parent != null) branches.get(branch.parent).children.add(branch.id);
    }

    /**
     * Builds root, then one card per star system, then planets under their systems, then regions
     * and points under the planets. A system's count sums its planets' node counts.
     * regions.provinces must hold a list for every planet id, because it is iterated directly.
     */
    private void buildTree() {
        addBranch(new Branch("root", "我的宇宙", "地图层级", null, null, scene.nodes.size()));
        for (int index = 0; index < scene.systemCount(); index++) {
            int count = 0;
            for (UniverseScene.Planet planet : scene.planets) if (planet.galaxy == index) count += planet.nodes.size();
            addBranch(new Branch("system:" + index, stars.name(index), "恒星系", "root", null, count));
        }
        for (UniverseScene.Planet planet : scene.planets) {
            String planetId = "planet:" + planet.id;
            addBranch(new Branch(planetId, planet.name, "行星", "system:" + planet.galaxy, null, planet.nodes.size()));
            for (UniverseRegions.Region region : regions.provinces.get(planet.id)) addRegionBranch(region, planetId);
        }
        // Root is expanded only on a first build, so a rebuild after a rename keeps the existing
        // expansion.
        if (state.expanded.isEmpty()) state.expanded.add("root");
        layoutTree();
    }

    /**
     * Each point gets a card only under the deepest region containing it. Example: a region with
     * members a, b and c whose child holds a and b adds a card for c only, while a and b appear
     * under the child.
     */
    private void addRegionBranch(UniverseRegions.Region region, String parentId) {
        addBranch(new Branch(region.id, regions.name(region), region.level, parentId, null, region.members.size()));
        Set<String> coveredByChildren = new HashSet<>();
        for (UniverseRegions.Region child : region.children) {
            addRegionBranch(child, region.id);
            for (UniverseScene.Node node : child.members) coveredByChildren.add(node.point.id);
        }
        for (UniverseScene.Node node : region.members) {
            if (coveredByChildren.contains(node.point.id)) continue;
            addBranch(new Branch("point:" + node.point.id, node.point.title, "Point",
                    region.id, node.point.id, 1));
        }
    }

    /**
     * Lists star systems. A tap flies to the system, and a long press renames it.
     */
    void showStars() {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(list);
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("恒星命名 · 长按修改")
                .setView(scroll).setNegativeButton("关闭", null).create();
        for (int index = 0; index < scene.systemCount(); index++) {
            Button button = new Button(getContext());
            button.setText(stars.name(index) + " · " + stars.members(index).size() + " 条");
            int galaxy = index;
            button.setOnClickListener(view -> {
                dialog.dismiss();
                approachSystem(galaxy);
            });
            button.setOnLongClickListener(view -> {
                EditText input = new EditText(getContext());
                input.setText(stars.name(galaxy));
                dialogs.add(new AlertDialog.Builder(getContext()).setTitle("修改恒星名称").setView(input)
                        .setPositiveButton("保存", (saveDialog, which) -> {
                            try {
                                stars.save(galaxy, input.getText().toString(), true);
                                // branches is cleared before the rebuild because addBranch appends
                                // to the parent's child list, and keeping old entries would
                                // duplicate every child id. A rejected name arrives as an
                                // IllegalArgumentException and is shown as a toast.
                                branches.clear();
                                buildTree();
                                invalidate();
                                button.setText(stars.name(galaxy) + " · " + stars.members(galaxy).size() + " 条");
                            } catch (IllegalArgumentException error) {
                                Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }).setNegativeButton("取消", null).show());
                return true;
            });
            list.addView(button);
        }
        dialogs.add(dialog);
        dialog.show();
    }

    /**
     * Lists all regions. A tap reveals the region in the tree or flies to it in the universe, and
     * a long press renames it.
     */
    void showRegions() {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(list);
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("省 · 市 · 区")
                .setView(scroll).setNegativeButton("关闭", null).create();
        for (UniverseRegions.Region region : regions.all) {
            Button button = new Button(getContext());
            button.setText(regions.name(region) + " · " + region.members.size() + " 条（长按改名）");
            button.setOnClickListener(view -> {
                dialog.dismiss();
                if (mind) {
                    state.expanded.add("root");
                    UniverseScene.Planet planet = scene.owner.get(region.members.get(0).point.id);
                    state.expanded.add("system:" + planet.galaxy);
                    state.expanded.add("planet:" + planet.id);
                    // Ancestors are found by id prefix: any region whose id followed by "/" begins
                    // this id is expanded, along with root, the system and the planet, so the
                    // region gets a card before centering.
                    for (UniverseRegions.Region ancestor : regions.all) {
                        if (region.id.startsWith(ancestor.id + "/")) state.expanded.add(ancestor.id);
                    }
                    layoutTree();
                    centerBox(region.id);
                } else {
                    approachRegion(region);
                }
            });
            button.setOnLongClickListener(view -> {
                EditText input = new EditText(getContext());
                input.setText(regions.name(region));
                dialogs.add(new AlertDialog.Builder(getContext()).setTitle("修改区域名称").setView(input)
                        .setPositiveButton("保存", (saveDialog, which) -> {
                            try {
                                regions.save(region, input.getText().toString(), true);
                                branches.clear();
                                buildTree();
                                invalidate();
                                button.setText(regions.name(region) + " · " + region.members.size() + " 条");
                            } catch (IllegalArgumentException error) {
                                Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }).setNegativeButton("取消", null).show());
                return true;
            });
            list.addView(button);
        }
        dialogs.add(dialog);
        dialog.show();
    }

    /**
     * A collapsed card or a leaf takes one 86 dp row. An expanded card takes the sum of its
     * children's rows, and at least 86. Example: expanded with three collapsed children gives 258.
     */
    private float height(String id) {
        Branch branch = branches.get(id);
        if (!state.expanded.contains(id) || branch.children.isEmpty()) return 86;
        float total = 0;
        for (String child : branch.children) total += height(child);
        return Math.max(86, total);
    }

    /**
     * Lays out depth-first. Each level moves 264 units right, and each card is centred vertically
     * in its own row band with its children stacked from that band's top. Cards are added in
     * pre-order, parents before children.
     */
    private void place(String id, float depthX, float top) {
        Branch branch = branches.get(id);
        float rowHeight = height(id);
        Box box = new Box(id, depthX, top + rowHeight / 2);
        boxes.add(box);
        boxIndex.put(id, box);
        if (!state.expanded.contains(id)) return;
        float childTop = top;
        for (String child : branch.children) {
            place(child, depthX + 264, childTop);
            childTop += height(child);
        }
    }

    /**
     * Must run after any change to expanded or branches, because box lookups and drawing read only
     * the last layout.
     */
    private void layoutTree() {
        boxes.clear();
        boxIndex.clear();
        place("root", 0, 0);
    }

    private Box box(String id) {
        return boxIndex.get(id);
    }

    /**
     * Fits the bounding box of all cards, each 106 units half-wide and 34 half-high, inside the
     * view with 32 dp horizontal and 80 dp vertical margin. The zoom never exceeds 1. Example: a
     * 600×400 tree in a 400×800 view gives min(368/600, 720/400) ≈ 0.613. The pan centres the box.
     */
    private void fitTree() {
        if (boxes.isEmpty() || w() <= 0 || h() <= 0) return;
        float left = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        for (Box box : boxes) {
            left = Math.min(left, box.x - 106);
            right = Math.max(right, box.x + 106);
            top = Math.min(top, box.y - 34);
            bottom = Math.max(bottom, box.y + 34);
        }
        state.treeZoom = Math.min(1.0, Math.max(0.001,
                Math.min((w() - 32) / Math.max(1, right - left),
                        (h() - 80) / Math.max(1, bottom - top))));
        state.panX = -(left + right) / 2 * state.treeZoom;
        state.panY = -(top + bottom) / 2 * state.treeZoom;
    }

    private void centerBox(String id) {
        Box box = box(id);
        if (box == null) return;
        // The zoom depends only on the view size, clamped to 0.1–1.4. Example: a 400×800 view
        // gives min(1.53, 6.8), clamped to 1.4. The pan then puts the card's centre at the view
        // centre.
        state.treeZoom = Math.max(0.1, Math.min(1.4, Math.min((w() - 32) / 240.0f, (h() - 120) / 100.0f)));
        state.panX = -box.x * state.treeZoom;
        state.panY = -box.y * state.treeZoom;
        invalidate();
    }

    /**
     * Maps a card to screen dp. A card is 212×68 at zoom 1, centred at its tree position times the
     * zoom, offset by the pan from the view centre.
     */
    private RectF rect(Box box) {
        float zoom = (float) state.treeZoom;
        float center = (float) (w() / 2 + box.x * zoom + state.panX);
        float middle = (float) (h() / 2 + box.y * zoom + state.panY);
        return new RectF(center - 106 * zoom, middle - 34 * zoom, center + 106 * zoom, middle + 34 * zoom);
    }

    /**
     * After the new layout, the pan shifts by how far the card moved, so the toggled card stays at
     * the same spot on screen.
     */
    private void toggle(String id) {
        Box oldBox = box(id);
        if (state.expanded.contains(id)) state.expanded.remove(id);
        else state.expanded.add(id);
        layoutTree();
        Box newBox = box(id);
        if (oldBox != null && newBox != null) {
            state.panX += (oldBox.x - newBox.x) * state.treeZoom;
            state.panY += (oldBox.y - newBox.y) * state.treeZoom;
        }
        state.selectedTree = "";
        invalidate();
    }

    /**
     * The open link in the detail panel is checked first, using the rectangle from the last draw.
     */
    private void tapTree(float x, float y) {
        if (detailOpen.contains(x, y)) {
            Branch selected = branches.get(state.selectedTree);
            if (selected != null && selected.point != null) select.accept(selected.point);
            return;
        }
        // Cards are scanned from the end so the one drawn last, on top, wins. A tap in the right
        // 38 × zoom strip of a card with children toggles it. Any other tap on a card selects and
        // centres it.
        for (int index = boxes.size() - 1; index >= 0; index--) {
            Box box = boxes.get(index);
            RectF bounds = rect(box);
            if (!bounds.contains(x, y)) continue;
            Branch branch = branches.get(box.id);
            if (!branch.children.isEmpty() && x > bounds.right - state.treeZoom * 38) {
                toggle(box.id);
                return;
            }
            state.selectedTree = box.id;
            state.focused = branch.point == null ? "" : branch.point;
            centerBox(box.id);
            return;
        }
        // A tap on empty space clears the selection, which also hides the detail panel.
        state.selectedTree = "";
        invalidate();
    }

    private void drawTree(Canvas canvas) {
        // Connectors are drawn before the cards so the cards cover their ends. Each connector is a
        // cubic curve from the parent's right middle to the child's left middle, with both control
        // points at the horizontal midpoint. Root has no parent box and is skipped.
        for (Box box : boxes) {
            Branch branch = branches.get(box.id);
            Box parent = box(branch.parent);
            if (parent == null) continue;
            RectF from = rect(parent);
            RectF to = rect(box);
            color(0x5560becf);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            Path curve = new Path();
            curve.moveTo(from.right, from.centerY());
            curve.cubicTo((from.right + to.left) / 2, from.centerY(),
                    (from.right + to.left) / 2, to.centerY(), to.left, to.centerY());
            canvas.drawPath(curve, paint);
        }
        float zoom = (float) state.treeZoom;
        for (Box box : boxes) {
            RectF bounds = rect(box);
            // Cards entirely off screen are skipped, but their connectors are already drawn.
            if (bounds.right < 0 || bounds.left > w() || bounds.bottom < 0 || bounds.top > h()) continue;
            Branch branch = branches.get(box.id);
            color(branch.point == null ? 0xff454198 : 0xff15434c);
            canvas.drawRoundRect(bounds, 12 * zoom, 12 * zoom, paint);
            // Objects.equals handles non-point cards, whose point is null. An empty focused id
            // never matches them.
            if (box.id.equals(state.selectedTree) || Objects.equals(branch.point, state.focused)) {
                color(GOLD);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                canvas.drawRoundRect(bounds, 12 * zoom, 12 * zoom, paint);
            }
            text(canvas, shortText(branch.title, 13), bounds.left + 10 * zoom, bounds.centerY() - 4 * zoom,
                    14 * zoom, 0xffffffff);
            text(canvas, branch.level + " · " + branch.count + (branch.point == null ? "条" : " · 查看原文"),
                    bounds.left + 10 * zoom, bounds.centerY() + 17 * zoom, 10 * zoom, 0xffc5d9df);
            if (!branch.children.isEmpty()) {
                text(canvas, state.expanded.contains(box.id) ? "−" : "+", bounds.right - 28 * zoom,
                        bounds.centerY() + 6 * zoom, 22 * zoom, 0xffffffff);
            }
        }
        // The detail panel is drawn only for a selected card. Its breadcrumb follows parent links
        // up to root and is then reversed so it reads from root down.
        detailOpen.setEmpty();
        Branch selected = branches.get(state.selectedTree);
        if (selected == null) return;
        color(0xee11142c);
        canvas.drawRoundRect(new RectF(8, h() - 100, w() - 8, h() - 5), 12, 12, paint);
        text(canvas, shortText(selected.title, 23), 18, h() - 76, 14, 0xffffffff);
        List<String> crumbs = new ArrayList<>();
        Branch current = selected;
        while (current != null) {
            crumbs.add(current.title);
            current = branches.get(current.parent);
        }
        Collections.reverse(crumbs);
        text(canvas, shortText(TextUtils.join(" › ", crumbs), 42), 18, h() - 54, 10, MUTED);
        if (selected.point != null) {
            detailOpen.set(12, h() - 44, w() - 12, h() - 8);
            text(canvas, "查看原文", 20, h() - 20, 14, 0xffaaa0ff);
        } else {
            text(canvas, selected.level + " · " + selected.count + " 条 Point · 只读浏览",
                    18, h() - 22, 12, 0xffc4bedc);
        }
    }

    /**
     * Builds a searchable directory and rebuilds its list on each text change. The query is
     * trimmed and lowercased with Locale.ROOT. Planets match by name, and topics match by name
     * with one button per distinct topic, sorted. Individual points are listed only for a
     * non-empty query, matched against their title plus context.
     */
    void showNavigator() {
        pause();
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding((int) (12 * density), 0, (int) (12 * density), 0);
        EditText search = new EditText(getContext());
        search.setSingleLine(true);
        search.setHint("搜索星球、分类、主题或内容");
        content.addView(search);
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (350 * density)));
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("宇宙目录").setView(content)
                .setNegativeButton("关闭", null).create();
        Runnable refresh = () -> {
            list.removeAllViews();
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            int shown = 0;
            for (UniverseScene.Planet planet : scene.planets) {
                boolean planetMatches = query.isEmpty() || planet.name.toLowerCase(Locale.ROOT).contains(query);
                if (planetMatches) {
                    navButton(list, planet.name + " · " + planet.nodes.size() + " 条", () -> {
                        dialog.dismiss();
                        if (mind) {
                            state.expanded.add("root");
                            state.expanded.add("system:" + planet.galaxy);
                            layoutTree();
                            state.selectedTree = "planet:" + planet.id;
                            centerBox(state.selectedTree);
                        } else approach(planet);
                    });
                    shown++;
                }
                Map<String, UniverseScene.Node> topics = new TreeMap<>();
                // putIfAbsent keeps the first node of each topic, and choosing the topic focuses
                // that node.
                for (UniverseScene.Node node : planet.nodes) topics.putIfAbsent(node.topic, node);
                for (Map.Entry<String, UniverseScene.Node> entry : topics.entrySet()) {
                    if (!query.isEmpty() && !entry.getKey().toLowerCase(Locale.ROOT).contains(query)) continue;
                    navButton(list, "主题 · " + entry.getKey() + " / " + planet.name, () -> {
                        dialog.dismiss();
                        focus(entry.getValue().point.id);
                    });
                    shown++;
                }
                if (!query.isEmpty()) {
                    for (UniverseScene.Node node : planet.nodes) {
                        String searchable = (node.point.title + " " + node.point.context()).toLowerCase(Locale.ROOT);
                        if (!searchable.contains(query)) continue;
                        navButton(list, "想法 · " + node.point.title, () -> {
                            dialog.dismiss();
                            select.accept(node.point.id);
                        });
                        shown++;
                    }
                }
            }
            if (shown == 0) {
                TextView empty = new TextView(getContext());
                empty.setText("没有找到相关内容");
                list.addView(empty);
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { refresh.run(); }
            @Override public void afterTextChanged(Editable editable) {}
        });
        refresh.run();
        dialogs.add(dialog);
        dialog.show();
    }

    /**
     * setAllCaps(false) keeps each label exactly as written.
     */
    private void navButton(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        parent.addView(button);
    }

    /**
     * Screen rectangle of a region label from the last frame, in dp.
     */
    static final class RegionHit {
        final UniverseRegions.Region region;
        final RectF bounds;

        RegionHit(UniverseRegions.Region region, RectF bounds) {
            this.region = region;
            this.bounds = bounds;
        }
    }

    /**
     * Marker centre in dp from the last frame. textBounds stays null unless a title label was
     * drawn for the marker.
     */
    static final class LeafHit {
        final UniverseScene.Planet planet;
        final UniverseScene.Cluster cluster;
        final float x;
        final float y;
        RectF textBounds;

        LeafHit(UniverseScene.Planet planet, UniverseScene.Cluster cluster, float x, float y) {
            this.planet = planet;
            this.cluster = cluster;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Tree node. Ids are "root", "system:" plus the index, "planet:" plus the planet id, region
     * ids, or "point:" plus the point id. point is non-null only for point cards, and parent is
     * null only for root.
     */
    static final class Branch {
        final String id;
        final String title;
        final String level;
        final String parent;
        final String point;
        final int count;
        final List<String> children = new ArrayList<>();

        Branch(String id, String title, String level, String parent, String point, int count) {
            this.id = id;
            this.title = title;
            this.level = level;
            this.parent = parent;
            this.point = point;
            this.count = count;
        }
    }

    /**
     * Laid-out card position in tree units before zoom and pan: x is the column offset, y the
     * vertical centre.
     */
    static final class Box {
        final String id;
        final float x;
        final float y;

        Box(String id, float x, float y) {
            this.id = id;
            this.x = x;
            this.y = y;
        }
    }
}
