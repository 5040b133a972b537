/*
 * Restores one point from a cloud sync manifest into the local PointStore database and file
 * storage. `install` first checks the manifest's shape and every downloaded attachment against its
 * size and SHA-256. It then decides inside one transaction whether to skip, honour a local
 * deletion, overwrite in place, add, or create a diverged copy with fresh ids. Payload ids are
 * remapped, attachments are copied, and points, images, conversation, candidates, manifestations,
 * relations and sync bookkeeping rows are written. Files are cleaned up after the transaction: new
 * ones are removed on rollback, and replaced ones are removed after commit unless they were
 * reused.
 */
package com.torritra.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.system.Os;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudRestore {
    /**
     * Outcome of an install: the local point id the data ended up under, and a kind of "skipped",
     * "deleted", "added", "updated" or "conflict".
     */
    static final class Result {
        final String id;
        final String kind;

        Result(String id, String kind) {
            this.id = id;
            this.kind = kind;
        }
    }

    /**
     * Accepts only the canonical 36-character hyphenated form, in any letter case, and returns it
     * lowercased. UUID.fromString also parses short forms such as "1-2-3-4-5", but their toString
     * is zero-padded and no longer equals the input, so they are rejected. Parse failures,
     * including a null value, are all reported as the same IOException.
     */
    static String uuid(String value) throws java.io.IOException {
        try {
            String normalized = UUID.fromString(value).toString();
            if (!normalized.equalsIgnoreCase(value)) throw new IllegalArgumentException();
            return normalized;
        } catch (Exception ignored) {
            throw new java.io.IOException("云端记录标识无效");
        }
    }

    /**
     * Accepts exactly 64 lowercase hex characters, so an uppercase digest is rejected. The value
     * is returned unchanged, which lets callers use it as a map key and in file names as given.
     */
    static String hash(String value) throws java.io.IOException {
        if (!value.matches("[a-f0-9]{64}")) throw new java.io.IOException("云端文件标识无效");
        return value;
    }

    /**
     * Reads the sync_sources row written at the end of install and parses the stored manifest and
     * files columns back into JSON. Returns an empty object when the point has no row. Malformed
     * stored JSON surfaces as an unchecked IllegalStateException.
     */
    static JSONObject source(PointStore store, String point) {
        try (Cursor c = store.getReadableDatabase().rawQuery(
            "SELECT manifest,files,primary_audio,primary_message FROM sync_sources WHERE point_id=?",
            new String[]{point})) {
            if (c.moveToFirst()) {
                return new JSONObject()
                    .put("manifest", new JSONObject(c.getString(0)))
                    .put("files", new JSONObject(c.getString(1)))
                    .put("primary_audio", c.getString(2))
                    .put("primary_message", c.getString(3));
            }
        } catch (org.json.JSONException ex) {
            throw new IllegalStateException(ex);
        }
        return new JSONObject();
    }

    /**
     * True when this account has already recorded this exact manifest hash for this remote point
     * id. install uses it to skip versions it has already applied.
     */
    static boolean seen(PointStore store, String account, String remote, String manifestHash) {
        try (Cursor c = store.getReadableDatabase().rawQuery(
            "SELECT 1 FROM sync_versions WHERE account=? AND remote_id=? AND manifest_hash=?",
            new String[]{account, remote, manifestHash})) {
            return c.moveToFirst();
        }
    }

    /**
     * Records which local id and revision a remote version was installed as. A row that conflicts
     * on the table's constraints is replaced rather than duplicated.
     */
    static void mark(PointStore store, String account, String remote, String manifestHash, String local, int revision) {
        ContentValues v = new ContentValues();
        v.put("account", account); v.put("remote_id", remote);
        v.put("manifest_hash", manifestHash); v.put("local_id", local);
        v.put("local_revision", revision);
        store.getWritableDatabase().insertWithOnConflict("sync_versions", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Throws before anything is written when the manifest is outside what install handles. The
     * format version must be 1, revision at least 1, and created_at positive. The payload must
     * hold exactly one point, whose id and head_revision match the manifest.
     */
    static void validate(JSONObject manifest) throws Exception {
        String pointId = uuid(manifest.getString("point_id"));
        if (manifest.getInt("format_version") != 1 || manifest.getInt("revision") < 1 || manifest.getDouble("created_at") <= 0)
            throw new java.io.IOException("云端版本格式不支持");
        JSONArray points = manifest.getJSONObject("payload").getJSONArray("points");
        if (points.length() != 1 || !uuid(points.getJSONObject(0).getString("id")).equals(pointId)
            || points.getJSONObject(0).getInt("head_revision") != manifest.getInt("revision"))
            throw new java.io.IOException("云端版本内容不完整");
        // Allows at most 128 assets, each with a unique canonical id, a kind of "audio" or
        // "image", a byte_count from 1 to 134217728 (128 MiB), and a well-formed sha256.
        JSONArray assets = manifest.getJSONArray("assets");
        if (assets.length() > 128) throw new java.io.IOException("云端附件数量超限");
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            if (!ids.add(uuid(asset.getString("id"))) || !Arrays.asList("audio", "image").contains(asset.getString("kind"))
                || asset.getLong("byte_count") <= 0 || asset.getLong("byte_count") > 128L * 1024 * 1024)
                throw new java.io.IOException("云端附件清单异常");
            hash(asset.getString("sha256"));
        }
    }

    /**
     * Treats a missing key, or a key whose value is not an array, as an empty array, so payload
     * sections can be absent.
     */
    private static JSONArray array(JSONObject object, String key) {
        JSONArray value = object.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    /**
     * Converts a timestamp given in seconds to milliseconds, for example 1.5 to 1500. A missing,
     * null, non-numeric or non-positive value yields the fallback.
     */
    private static long milliseconds(JSONObject object, String key, long fallback) {
        if (!object.has(key) || object.isNull(key)) return fallback;
        double seconds = object.optDouble(key, 0);
        return seconds > 0 ? (long) (seconds * 1000) : fallback;
    }

    /**
     * Copies into a randomly named ".incoming" file next to the target, forces it to disk, then
     * renames it over the target. Readers therefore see either the old file or the complete new
     * one.
     */
    private static void copy(File source, File target) throws Exception {
        File incoming = new File(target.getParentFile(), UUID.randomUUID() + ".incoming");
        try {
            try (java.io.InputStream in = new java.io.FileInputStream(source);
                 FileOutputStream out = new FileOutputStream(incoming)) {
                byte[] buffer = new byte[32768]; int r;
                while ((r = in.read(buffer)) != -1) {
                    // The interrupt flag is checked after each 32 KiB chunk, so a paused download
                    // stops mid-copy. The finally block removes the partial temporary file.
                    if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException("下载已暂停");
                    out.write(buffer, 0, r);
                }
                out.getFD().sync();
            }
            Os.rename(incoming.getAbsolutePath(), target.getAbsolutePath());
        } finally {
            // After a successful rename the temporary name no longer exists, so this delete only
            // matters when copying or renaming failed.
            incoming.delete();
        }
    }

    /**
     * Deep-copies a JSON tree. Only string values under a key named "id" or ending in "_id" are
     * swapped through the map, looked up by their lowercased form. Strings under other keys are
     * not mapped, which is why relations and image manifestation content are mapped separately
     * later in install.
     */
    private static Object remap(Object value, Map<String, String> values) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value, copy = new JSONObject();
            for (String key : (Iterable<String>) source::keys) {
                Object item = source.get(key);
                if (item instanceof String && (key.equals("id") || key.endsWith("_id"))) item = values.getOrDefault(((String) item).toLowerCase(Locale.ROOT), (String) item);
                copy.put(key, remap(item, values));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value, copy = new JSONArray();
            for (int i = 0; i < source.length(); i++) copy.put(remap(source.get(i), values));
            return copy;
        }
        return value;
    }

    /**
     * Normal restore path, equivalent to passing conflict = false.
     */
    static Result install(PointStore store, String account, String manifestHash,
                          JSONObject manifest, Map<String, File> downloaded) throws Exception {
        return install(store, account, manifestHash, manifest, downloaded, false);
    }

    /**
     * With conflict set, the seen, tombstone and trash checks are bypassed and the version is
     * always installed as a new diverged copy.
     */
    static Result install(PointStore store, String account, String manifestHash,
                          JSONObject manifest, Map<String, File> downloaded, boolean conflict) throws Exception {
        validate(manifest);
        String original = uuid(manifest.getString("point_id"));
        hash(manifestHash);
        // Cheap early skip before any attachment is hashed. The same check is repeated inside the
        // transaction so the final decision rests on the state the transaction sees.
        if (!conflict && seen(store, account, original, manifestHash)) return new Result(original, "skipped");
        JSONArray assets = manifest.getJSONArray("assets");
        // Every asset must already be downloaded, keyed by its sha256, with the exact byte count
        // and a matching digest. This happens before any write, so a failure leaves local data
        // untouched.
        for (int i = 0; i < assets.length(); i++) {
            JSONObject ref = assets.getJSONObject(i);
            File file = downloaded.get(ref.getString("sha256"));
            if (file == null || file.length() != ref.getLong("byte_count")
                || !LocalSpeech.hash(file).equals(ref.getString("sha256")))
                throw new java.io.IOException("附件缺失或校验失败，本机内容未改变");
        }
        SQLiteDatabase db = store.getWritableDatabase();
        List<File> created = new ArrayList<>(), replaced = new ArrayList<>();
        java.util.Set<String> used = new java.util.HashSet<>();
        // committed stays false on the early "skipped" and "deleted" returns even though they mark
        // the transaction successful. Nothing is in created at that point, so the cleanup in
        // finally removes no files.
        db.beginTransaction(); boolean committed = false;
        try {
            if (!conflict && seen(store, account, original, manifestHash)) {
                db.setTransactionSuccessful(); return new Result(original, "skipped");
            }
            try (Cursor tomb = db.rawQuery("SELECT 1 FROM tombstones WHERE id=?", new String[]{original})) {
                if (!conflict && tomb.moveToFirst()) {
                    db.setTransactionSuccessful();
                    return new Result(original, "deleted");
                }
            }
            PointStore.Point local = null;
            // A lookup that throws IllegalStateException is treated as the point not existing
            // locally.
            try { local = store.get(original); } catch (IllegalStateException ignored) {}
            if (!conflict && local != null && local.trashed != 0) {
                db.setTransactionSuccessful(); return new Result(original, "deleted");
            }
            // sameBase means the last revision this account recorded for the point, under its own
            // id, equals the local revision. In that case the local copy is unchanged since the
            // last sync and may be overwritten in place.
            boolean sameBase = false;
            if (!conflict && local != null) try (Cursor v = db.rawQuery(
                "SELECT local_revision FROM sync_versions WHERE account=? AND remote_id=? AND local_id=? ORDER BY rowid DESC LIMIT 1",
                new String[]{account, original, original})) {
                sameBase = v.moveToFirst() && v.getInt(0) == local.revision;
            }
            if (sameBase) {
                // Files backing the current audio, images and cloud attachments are collected.
                // They are deleted only after a successful commit, and only if the new data does
                // not reuse them.
                if (local.path != null) replaced.add(store.audioFile(local));
                JSONArray oldImages = store.rows("images", original);
                for (int i = 0; i < oldImages.length(); i++)
                    replaced.add(new File(store.imageDirectory(), oldImages.getJSONObject(i).getString("path")));
                JSONObject oldSource = source(store, original);
                JSONObject oldFiles = oldSource.optJSONObject("files");
                if (oldFiles != null) for (java.util.Iterator<String> keys = oldFiles.keys(); keys.hasNext(); )
                    replaced.add(new File(store.audio.getParentFile(), oldFiles.getString(keys.next())));
            }
            // A local point that changed since the last sync, or an explicit conflict, keeps its
            // local data. The cloud version then goes in under a fresh id.
            boolean diverged = conflict || (local != null && !sameBase);
            String targetId = diverged ? UUID.randomUUID().toString() : original;
            // A new point keeps the cloud revision and a diverged copy restarts at 1. An in-place
            // update moves past both sides: local 3 and cloud 5 give 6.
            int targetRevision = local == null ? manifest.getInt("revision") :
                (diverged ? 1 : Math.max(local.revision, manifest.getInt("revision")) + 1);
            // Maps every payload row id to its local id. The map is identity unless diverged, in
            // which case each id gets a new random UUID. Rows without a canonical id are left out
            // and so keep their id when remapped.
            Map<String, String> ids = new HashMap<>();
            ids.put(original, targetId);
            JSONObject payload = manifest.getJSONObject("payload");
            for (java.util.Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                Object value = payload.opt(keys.next());
                if (!(value instanceof JSONArray)) continue;
                JSONArray rows = (JSONArray) value;
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row == null || !row.has("id")) continue;
                    String id; try { id = uuid(row.optString("id")); } catch (java.io.IOException ignored) { continue; }
                    if (id.equals(original)) continue;
                    ids.put(id, diverged ? UUID.randomUUID().toString() : id);
                }
            }
            // Asset ids that do not also appear as payload rows are added here. putIfAbsent keeps
            // any id already assigned from the payload.
            for (int i = 0; i < assets.length(); i++) {
                String id = uuid(assets.getJSONObject(i).getString("id"));
                ids.putIfAbsent(id, diverged ? UUID.randomUUID().toString() : id);
            }
            String[] imageTables = {"point_images", "images"};
            String[] messageTables = {"messages", "conversation"};
            String[] candidateTables = {"transcription_candidates", "candidates"};
            String[] manifestationTables = {"manifestations", "manifestations"};
            // Rows whose id already belongs to another local point get a fresh id.
            for (String[] tablePair : new String[][]{imageTables, messageTables, candidateTables, manifestationTables}) {
                JSONArray rows = array(payload, tablePair[0]);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row == null) continue;
                    String old = row.optString("id").toLowerCase(Locale.ROOT), fresh = ids.get(old);
                    if (fresh == null) continue;
                    try (Cursor owner = db.rawQuery("SELECT point_id FROM " + tablePair[1] + " WHERE id=?", new String[]{fresh})) {
                        if (owner.moveToFirst() && !owner.getString(0).equals(targetId))
                            ids.put(old, UUID.randomUUID().toString());
                    }
                }
            }
            // Remapping leaves the top-level and root point ids and revisions as they came from
            // the cloud. The next lines force them to the chosen target id and revision.
            JSONObject target = (JSONObject) remap(manifest, ids);
            target.put("point_id", targetId);
            JSONObject targetPayload = target.getJSONObject("payload");
            JSONObject rootPoint = targetPayload.getJSONArray("points").getJSONObject(0);
            rootPoint.put("id", targetId).put("head_revision", targetRevision);
            target.put("revision", targetRevision);
            JSONObject localFiles = new JSONObject();
            // Attachments are kept under cloud/<targetId>/<sha256>.bin. An existing file that
            // already matches its size and digest is reused, not copied again. Only newly copied
            // files go into created for rollback cleanup.
            File dir = new File(store.cloudDirectory(), targetId);
            if (!dir.exists() && !dir.mkdirs()) throw new java.io.IOException("无法保存下载附件");
            JSONArray targetAssets = target.getJSONArray("assets");
            for (int i = 0; i < targetAssets.length(); i++) {
                JSONObject ref = targetAssets.getJSONObject(i);
                File out = new File(dir, ref.getString("sha256") + ".bin");
                if (!out.isFile() || out.length() != ref.getLong("byte_count")
                    || !LocalSpeech.hash(out).equals(ref.getString("sha256"))) {
                    copy(downloaded.get(ref.getString("sha256")), out);
                    created.add(out);
                }
                used.add(out.getAbsolutePath());
                // localFiles maps each remapped asset id to a path relative to the audio file's
                // parent directory. Images and the point's audio_path are resolved through it.
                localFiles.put(uuid(ref.getString("id")), "cloud/" + targetId + "/" + out.getName());
            }

            JSONArray messages = array(targetPayload, "messages");
            List<JSONObject> sorted = new ArrayList<>();
            for (int i = 0; i < messages.length(); i++) sorted.add(messages.getJSONObject(i));
            // The message with the lowest sequence becomes the point's summary and supplies its
            // body. Any remaining messages become conversation rows further down.
            sorted.sort(java.util.Comparator.comparingInt(m -> m.optInt("sequence")));
            JSONObject summary = sorted.isEmpty() ? new JSONObject() : sorted.get(0);
            String summaryId = summary.optString("id");
            JSONObject primaryAudio = new JSONObject();
            JSONArray audioRows = array(targetPayload, "audio_assets");
            String audioId = "";
            // The first audio_assets row is taken provisionally, but a row linked to the summary
            // message replaces it and ends the search.
            for (int i = 0; i < audioRows.length(); i++) {
                JSONObject row = audioRows.getJSONObject(i);
                if (audioId.isEmpty() || row.optString("message_id").equals(summaryId)) {
                    audioId = uuid(row.getString("id")); primaryAudio = row;
                    if (row.optString("message_id").equals(summaryId)) break;
                }
            }
            // Without audio_assets rows, the first asset of kind "audio" in the manifest becomes
            // the primary audio.
            if (audioId.isEmpty()) for (int i = 0; i < targetAssets.length(); i++)
                if (targetAssets.getJSONObject(i).getString("kind").equals("audio")) {
                    audioId = uuid(targetAssets.getJSONObject(i).getString("id"));
                    primaryAudio = targetAssets.getJSONObject(i); break;
                }
            JSONObject transcript = new JSONObject();
            JSONArray transcripts = array(targetPayload, "transcripts");
            for (int i = 0; i < transcripts.length(); i++)
                if (transcripts.getJSONObject(i).optString("asset_id").equals(audioId)) {
                    transcript = transcripts.getJSONObject(i); break;
                }

            // The body source escalates. The summary message text comes first, then a transcript
            // user_text that is present and not null (which also marks the point as edited), then
            // an exported android_point body, which wins over both.
            String body = summary.optString("user_text", "");
            String machine = transcript.optString("engine_text", "");
            int edited = 0;
            if (!transcript.isNull("user_text") && transcript.has("user_text")) {
                body = transcript.optString("user_text"); edited = 1;
            }
            JSONObject exported = targetPayload.optJSONObject("android_point");
            if (exported != null) {
                body = exported.optString("body", body);
                machine = exported.optString("machine", machine);
                edited = exported.optInt("edited", edited);
            }
            ContentValues point = new ContentValues();
            point.put("id", targetId);
            // A diverged copy gets a fixed prefix on its title so it can be told apart from the
            // local original.
            point.put("title", (diverged ? "云端副本 · " : "")
                + target.optString("title", rootPoint.optString("accepted_title", "未命名想法")));
            point.put("body", body);
            point.put("machine", machine);
            point.put("edited", edited);
            // created_at is in seconds while the points table stores milliseconds.
            point.put("created", (long) (target.getDouble("created_at") * 1000));
            point.put("revision", targetRevision);
            point.put("title_edited", 1);
            point.put("embedding", "");
            if (!audioId.isEmpty()) {
                // Throwing here rolls back the transaction, and the finally block then deletes the
                // attachment files copied so far.
                if (!localFiles.has(audioId)) throw new java.io.IOException("原音附件缺失");
                point.put("audio_path", localFiles.getString(audioId));
                point.put("duration", primaryAudio.optLong("duration_ms", 0));
                point.put("sha256", primaryAudio.optString("sha256"));
            } else point.putNull("audio_path");
            String[] exportedKeys = {"summary", "speaker", "voice", "domain", "topic",
                "project", "expression", "manual", "locale", "analysis", "title_source", "title_model"};
            for (String key : exportedKeys)
                if (exported != null && exported.has(key)) point.put(key, exported.optString(key));
            // A diverged copy always counts as having an edited title, whatever the export says.
            if (exported != null) {
                point.put("title_edited", diverged ? 1 : exported.optInt("title_edited", 1));
                point.put("title_version", exported.optInt("title_version", 0));
            }
            // Without an android_point export, the summary comes from the last derivation.
            JSONArray derivations = array(targetPayload, "derivations");
            if (exported == null && derivations.length() > 0)
                point.put("summary", derivations.getJSONObject(derivations.length() - 1).optString("summary"));
            JSONArray overrides = array(targetPayload, "facet_overrides");
            // Each override for one of the four facet dimensions sets that column to the first
            // entry of its values_json array, or an empty string. The dimensions are then listed
            // in manual, for example "domain,topic".
            if (exported == null && overrides.length() > 0) {
                List<String> manual = new ArrayList<>();
                for (int i = 0; i < overrides.length(); i++) {
                    JSONObject override = overrides.getJSONObject(i);
                    String dimension = override.optString("dimension");
                    if (Arrays.asList("domain", "topic", "project", "expression").contains(dimension)) {
                        JSONArray values = new JSONArray(override.optString("values_json", "[]"));
                        point.put(dimension, values.length() == 0 ? "" : values.optString(0));
                        manual.add(dimension);
                    }
                }
                point.put("manual", TextUtils.join(",", manual));
            }
            // An in-place update rewrites the points row and clears every child table, including
            // snapshots, before the rows below are reinserted. Other cases insert a new points
            // row, and a constraint failure aborts the whole install.
            if (sameBase) {
                db.update("points", point, "id=?", new String[]{targetId});
                for (String table : new String[]{"images", "conversation", "candidates", "manifestations", "snapshots"})
                    db.delete(table, "point_id=?", new String[]{targetId});
            } else db.insertOrThrow("points", null, point);
            JSONArray targetImages = array(targetPayload, "point_images");
            for (int i = 0; i < targetImages.length(); i++) {
                JSONObject image = targetImages.getJSONObject(i);
                String old = uuid(image.getString("id"));
                // An image row's id must also be an attachment id. Its downloaded file is copied
                // under a random ".image" name into the image directory, and the copy is tracked
                // for rollback.
                if (!localFiles.has(old)) throw new java.io.IOException("图片附件缺失");
                File source = new File(store.audio.getParentFile(), localFiles.getString(old));
                File imageFile = new File(store.imageDirectory(), UUID.randomUUID() + ".image");
                copy(source, imageFile); created.add(imageFile);
                used.add(imageFile.getAbsolutePath());
                ContentValues row = new ContentValues();
                row.put("id", old); row.put("point_id", targetId);
                row.put("path", imageFile.getName());
                row.put("caption", image.optString("caption", image.optString("recognized_text", "")));
                row.put("model", image.optString("model", image.optString("model_id", "")));
                // An explicit millisecond "created" value wins, then created_at in seconds, then
                // the current time.
                row.put("created", image.optLong("created", milliseconds(image, "created_at", System.currentTimeMillis())));
                for (String key : new String[]{"ocr_text", "visual_text", "visual_model", "ocr_model", "analysis_error"})
                    row.put(key, image.optString(key));
                row.put("analysis_state", image.optString("analysis_state", "complete"));
                row.put("caption_edited", image.optInt("caption_edited", 1));
                row.put("ocr_done", image.optInt("ocr_done", 1));
                db.insertOrThrow("images", null, row);
            }
            // Starts at 1 because the first message already became the point body. Messages
            // without text are dropped. The fallback time adds i so that restored messages keep
            // distinct, increasing timestamps.
            for (int i = 1; i < sorted.size(); i++) {
                JSONObject message = sorted.get(i);
                String old = message.optString("user_text", message.optString("text", ""));
                if (old.isEmpty()) continue;
                ContentValues row = new ContentValues();
                row.put("id", uuid(message.getString("id"))); row.put("point_id", targetId);
                row.put("role", message.optString("role", "user"));
                row.put("text", old); row.put("model", message.optString("model_id", ""));
                row.put("created", milliseconds(message, "created_at", System.currentTimeMillis() + i));
                db.insertOrThrow("conversation", null, row);
            }
            JSONArray targetCandidates = array(targetPayload, "transcription_candidates");
            for (int i = 0; i < targetCandidates.length(); i++) {
                JSONObject candidate = targetCandidates.getJSONObject(i);
                ContentValues row = new ContentValues();
                // A candidate without an id gets a fresh random one instead of failing the
                // install.
                row.put("id", candidate.has("id") ? uuid(candidate.getString("id")) : UUID.randomUUID().toString());
                row.put("point_id", targetId);
                row.put("engine", candidate.optString("engine", candidate.optString("model_id", "cloud")));
                row.put("text", candidate.optString("text", candidate.optString("engine_text", "")));
                row.put("created", candidate.optLong("created", milliseconds(candidate, "created_at", System.currentTimeMillis())));
                db.insertOrThrow("candidates", null, row);
            }
            JSONArray manifestations = array(targetPayload, "manifestations");
            for (int i = 0; i < manifestations.length(); i++) {
                JSONObject value = manifestations.getJSONObject(i);
                String content = value.optString("content");
                // Image manifestations store an image id in content. remap does not touch that
                // field, so it is mapped here to follow renamed image rows.
                if (value.optString("kind").equals("image")) content = ids.getOrDefault(content.toLowerCase(Locale.ROOT), content);
                ContentValues row = new ContentValues();
                row.put("id", uuid(value.getString("id"))); row.put("point_id", targetId);
                row.put("kind", value.optString("kind", "text")); row.put("content", content);
                row.put("model", value.optString("model")); row.put("lens", value.optString("lens", "original"));
                row.put("source_revision", value.optInt("source_revision", targetRevision));
                row.put("created", value.optLong("created", System.currentTimeMillis()));
                db.insertOrThrow("manifestations", null, row);
            }
            JSONArray relations = array(targetPayload, "android_relations");
            // Falls back to confirmed_relations only when android_relations is absent entirely. An
            // empty android_relations array therefore means no relations.
            if (!targetPayload.has("android_relations")) relations = array(targetPayload, "confirmed_relations");
            for (int i = 0; i < relations.length(); i++) {
                JSONObject value = relations.getJSONObject(i);
                String oldSourceId = value.optString("source", value.optString("source_point_id"));
                String oldTargetId = value.optString("target", value.optString("target_point_id"));
                String source, destination;
                // Endpoints that are not in the id map keep their id, so links to other local
                // points survive. Relations with a non-canonical endpoint are skipped.
                try { source = ids.getOrDefault(uuid(oldSourceId), uuid(oldSourceId)); destination = ids.getOrDefault(uuid(oldTargetId), uuid(oldTargetId)); }
                catch (java.io.IOException ignored) { continue; }
                // Only relations touching this point are stored. Duplicate rows are silently
                // ignored.
                if (source.equals(targetId) || destination.equals(targetId)) {
                    ContentValues row = new ContentValues();
                    row.put("source", source); row.put("target", destination);
                    row.put("type", value.optString("type", value.optString("relation_type", "相关")));
                    db.insertWithOnConflict("relations", null, row, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            // Stores the remapped manifest, the attachment file map and the chosen primary audio
            // and message ids. source reads them back on the next in-place update.
            ContentValues syncSource = new ContentValues();
            syncSource.put("point_id", targetId);
            syncSource.put("manifest", target.toString());
            syncSource.put("files", localFiles.toString());
            syncSource.put("primary_audio", audioId);
            syncSource.put("primary_message", summaryId);
            db.insertWithOnConflict("sync_sources", null, syncSource, SQLiteDatabase.CONFLICT_REPLACE);
            // A diverged install records the remote version only if it is not already recorded. An
            // existing mapping from this version to another local point is therefore not
            // overwritten.
            if (!diverged || !seen(store, account, original, manifestHash))
                mark(store, account, original, manifestHash, targetId, targetRevision);
            db.setTransactionSuccessful(); committed = true;
            // Uses the same test as diverged. An in-place overwrite reports "updated", and a point
            // that did not exist locally reports "added".
            String kind = (conflict || (local != null && !sameBase)) ? "conflict" :
                sameBase ? "updated" : "added";
            return new Result(targetId, kind);
        } finally {
            // Ending the transaction first means file cleanup matches its outcome. On rollback the
            // new copies are removed. On commit the old files are removed unless a reused path is
            // still in use.
            db.endTransaction();
            if (!committed) for (File file : created) file.delete();
            else for (File file : replaced) if (!used.contains(file.getAbsolutePath())) file.delete();
        }
    }
}
