/*
 * Synchronizes locally stored points with a cloud service in both directions. Upload builds a JSON
 * snapshot of a point, sends each referenced file by its SHA-256 digest, and only then posts the
 * snapshot as the manifest. Download lists remote versions page by page, fetches each manifest and
 * its files into a temporary directory, verifies them, and passes them to CloudRestore.install.
 * Each step first calls check(), and retry() repeats a call only on 502, 503 or 504. Snapshots are
 * cached per id and revision, sync keys let repeat runs skip versions already handled, and
 * uploadAll and downloadAll collect per-point outcomes into a Report.
 */
package com.torritra.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudSync {
    /**
     * The network operations used by the sync. The one-argument constructor binds them to
     * NetworkModel's static methods. In download, max is a byte cap, sha is the expected digest,
     * and expected is the expected length; the manifest fetch passes -1 as the length.
     */
    interface Remote {
        JSONObject json(String path, String method, String token, JSONObject body) throws Exception;
        void upload(String token, String sha, File file) throws Exception;
        void download(String path, String token, File target, long max, String sha, long expected) throws Exception;
    }

    interface Work<T> { T run() throws Exception; }

    private final PointStore store;
    private final Remote remote;
    /**
     * The guard checked by check() before every attempt and loop step. It defaults to always
     * active until guarded() replaces it.
     */
    private BooleanSupplier active = () -> true;

    CloudSync(PointStore store, Remote remote) {
        this.store = store;
        this.remote = remote;
    }

    CloudSync(PointStore store) {
        this(store, new Remote() {
            @Override
            public JSONObject json(String path, String method, String token, JSONObject body) throws Exception {
                return NetworkModel.api(path, method, token, body);
            }

            @Override
            public void upload(String token, String sha, File file) throws Exception {
                NetworkModel.uploadFile(token, sha, file);
            }

            @Override
            public void download(String path, String token, File target, long max, String sha, long expected)
                    throws Exception {
                NetworkModel.downloadFile(path, token, target, max, sha, expected);
            }
        });
    }

    /**
     * Replaces the guard and returns this so it can be chained after construction. Once the
     * supplier returns false, the next check() throws and the running sync stops.
     */
    CloudSync guarded(BooleanSupplier guard) {
        this.active = guard;
        return this;
    }

    /**
     * Counters for one bulk run. message() reports skipped and deleted as one combined figure.
     */
    static final class Report {
        int uploaded, added, updated, skipped, conflicts, deleted, failed;
        final List<String> errors = new ArrayList<>();

        void error(String title, Exception e) {
            failed++;
            // Every error is counted in failed, but only the first five are kept as text.
            // IOException messages are shown as they are, and any other exception is replaced by a
            // generic retry hint.
            if (errors.size() < 5) {
                errors.add(title + "："
                    + (e instanceof java.io.IOException
                        ? e.getMessage() : "内容未完成同步，请重试"));
            }
        }

        String message() {
            String text = "上传 " + uploaded + " 条 · 新增 " + added
                + " 条 · 更新 " + updated + " 条\n保留云端副本 "
                + conflicts + " 条 · 已同步/跳过 "
                + (skipped + deleted) + " 条";
            // The failure line and the error list are appended only when at least one point
            // failed.
            return failed > 0
                ? text + "\n失败 " + failed + " 条，可再次同步重试\n"
                    + android.text.TextUtils.join("\n", errors)
                : text;
        }
    }

    /**
     * Makes at most four attempts, calling check() before each one. Only a ServiceException with
     * status 502, 503 or 504 is retried, after backoffs of 1000<<0, 1000<<1 and 1000<<2 ms, so 1
     * s, 2 s and 4 s. On the fourth failure it rethrows. Any other exception propagates at once,
     * and an interrupt during the sleep surfaces as InterruptedException.
     */
    private <T> T retry(Work<T> work) throws Exception {
        for (int attempt = 0;; attempt++) {
            check();
            try {
                return work.run();
            } catch (NetworkModel.ServiceException e) {
                if (attempt >= 3 || !java.util.Arrays.asList(502, 503, 504).contains(e.status)) {
                    throw e;
                }
                Thread.sleep(1000L << attempt);
            }
        }
    }

    private JSONObject call(String path, String method, String token,
                            JSONObject body) throws Exception {
        return retry(() -> remote.json(path, method, token, body));
    }

    /**
     * Returns the digest as lowercase hex, always 64 characters. Masking with 0xff makes a
     * negative byte such as -1 print as "ff" and not as a sign-extended value.
     */
    static String hash(byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder value = new StringBuilder();
        for (byte item : digest.digest(data)) {
            value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return value.toString();
    }

    /**
     * Deep-copies base through a toString round trip, then lets each top-level key of override
     * replace base's value. Nested objects are replaced whole, not merged, and the override values
     * are inserted without copying.
     */
    static JSONObject merged(JSONObject base, JSONObject override) throws Exception {
        JSONObject result = new JSONObject(base.toString());
        Iterator<String> keys = override.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, override.get(key));
        }
        return result;
    }

    /**
     * A missing or non-array field yields a fresh empty array that is not attached to payload.
     * Edits to it only take effect if the caller puts it back, as buildSnapshot does when it
     * assembles the payload.
     */
    static JSONArray rows(JSONObject payload, String name) {
        JSONArray value = payload.optJSONArray(name);
        return value == null ? new JSONArray() : value;
    }

    /**
     * Matches ids case-insensitively, returns the first match, and skips elements that are not
     * objects. When nothing matches it returns a new empty object, so callers test length()==0 or
     * merge onto it directly.
     */
    static JSONObject find(JSONArray source, String id) {
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.optJSONObject(i);
            if (row != null && id.equalsIgnoreCase(row.optString("id"))) return row;
        }
        return new JSONObject();
    }

    /**
     * Replaces the first row whose id matches case-insensitively, in place, or appends the row
     * when none matches. getJSONObject throws if an element is not an object.
     */
    static void upsert(JSONArray source, JSONObject row) throws Exception {
        String id = row.optString("id");
        for (int i = 0; i < source.length(); i++) {
            if (id.equalsIgnoreCase(source.getJSONObject(i).optString("id"))) {
                source.put(i, row);
                return;
            }
        }
        source.put(row);
    }

    /**
     * The argument supplies only the id; the point is reloaded inside a write transaction, so the
     * reads and the snapshot cache write commit together. If building throws, endTransaction runs
     * without the success flag and rolls them back.
     */
    JSONObject snapshot(PointStore.Point point) throws Exception {
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            JSONObject result = buildSnapshot(store.get(point.id));
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    private JSONObject buildSnapshot(PointStore.Point point) throws Exception {
        // The cache is keyed by id and revision, so any change that bumps the revision forces a
        // rebuild.
        String cached = store.snapshotCache(point.id, point.revision);
        if (cached != null) return new JSONObject(cached);
        // Starts from the retained cloud manifest payload so that fields and rows Android does not
        // manage survive the upload. The copy below keeps the retained object itself unmodified.
        JSONObject retained = CloudRestore.source(store, point.id);
        JSONObject retainedManifest = retained.optJSONObject("manifest");
        if (retainedManifest == null) retainedManifest = new JSONObject();
        JSONObject payload = retainedManifest.optJSONObject("payload");
        payload = payload == null ? new JSONObject()
                : new JSONObject(payload.toString());
        String primaryMessage = retained.optString("primary_message");
        if (primaryMessage.isEmpty()) {
            // 按想法 ID 生成稳定的主消息 ID。
            primaryMessage = UUID.nameUUIDFromBytes(
                (point.id + "message").getBytes(StandardCharsets.UTF_8)).toString();
        }
        String primaryAudio = retained.optString("primary_audio");
        // With no retained primary audio id, the point id itself names the primary audio asset.
        if (primaryAudio.isEmpty()) primaryAudio = point.id;
        // Converts milliseconds to fractional seconds, for example 1500 → 1.5.
        double createdAt = point.created / 1000.0;
        JSONArray assets = new JSONArray();
        JSONArray audioAssets = rows(payload, "audio_assets");
        JSONArray messages = rows(payload, "messages");
        JSONArray transcriptRows = rows(payload, "transcripts");
        JSONArray pointImages = new JSONArray();
        JSONArray images = store.rows("images", point.id);
        java.util.Set<String> liveImages = new java.util.HashSet<>();
        for (int i = 0; i < images.length(); i++) {
            liveImages.add(images.getJSONObject(i).getString("id"));
        }
        JSONArray retainedAssets = rows(retainedManifest, "assets");
        // 保留音频、仍存在的图片以及不属于想法图片的旧资产。
        for (int i = 0; i < retainedAssets.length(); i++) {
            JSONObject item = retainedAssets.getJSONObject(i);
            String assetId = item.getString("id");
            // find returns an empty object for an id absent from the retained point_images. So
            // only image assets that were point images and no longer exist locally are dropped;
            // every audio asset is kept.
            if (item.getString("kind").equals("audio") || liveImages.contains(assetId)
                || find(rows(payload, "point_images"), assetId).length() == 0) {
                assets.put(item);
            }
        }
        // 保留 manifest 原有字段，并叠加 Android 当前值。
        JSONObject pointRow = merged(find(rows(payload, "points"), point.id), new JSONObject()
            .put("id", point.id).put("head_revision", point.revision)
            .put("created_at", createdAt)
            .put("accepted_title", point.title)
            .put("modality", point.path == null ? "text" : "audio"));
        // For a text point the main message text is the body. For an audio point the existing
        // message text is kept, or "" if there was none, because the spoken content lives in the
        // transcript.
        JSONObject mainMessage = find(messages, primaryMessage);
        upsert(messages, merged(mainMessage, new JSONObject()
            .put("id", primaryMessage).put("point_id", point.id)
            .put("sequence", 1).put("role", "user")
            .put("user_text",
                point.path == null ? point.body : find(messages, primaryMessage)
                    .optString("user_text", ""))
            .put("created_at", createdAt)));
        if (point.path != null) {
            // The local audio file is hashed and recorded both as an upload asset and as an
            // audio_assets row. Both rows are keyed by the primary audio id, so repeat builds
            // replace them instead of duplicating.
            File audio = store.audioFile(point);
            String audioHash = LocalSpeech.hash(audio);
            upsert(assets, asset(primaryAudio, audioHash, audio.length(), "audio"));
            upsert(audioAssets, merged(find(audioAssets, primaryAudio), new JSONObject()
                .put("id", primaryAudio).put("message_id", primaryMessage)
                .put("sha256", audioHash).put("byte_count", audio.length())
                .put("state", "available").put("relative_path", point.path)
                .put("duration_ms", point.duration)));
            // The matching transcript row, found case-insensitively, is updated in place so its
            // other retained fields survive. Without a match, a new row is appended.
            JSONObject transcript = new JSONObject();
            int index = -1;
            for (int i = 0; i < transcriptRows.length(); i++) {
                if (primaryAudio.equalsIgnoreCase(transcriptRows.getJSONObject(i)
                        .optString("asset_id"))) {
                    index = i; transcript = transcriptRows.getJSONObject(i); break;
                }
            }
            // 未编辑时 user_text 显式置空。
            transcript.put("asset_id", primaryAudio)
                .put("engine_text", point.machine)
                .put("user_text",
                    point.edited == 1 ? point.body : JSONObject.NULL);
            if (index >= 0) transcriptRows.put(index, transcript);
            else transcriptRows.put(transcript);
        }
        for (int i = 0; i < images.length(); i++) {
            JSONObject row = images.getJSONObject(i);
            // Image paths are relative to the store's image directory. Digest and length come from
            // the file on disk, so the asset list matches what upload() will look up.
            File image = new File(store.imageDirectory(), row.getString("path"));
            String hash = LocalSpeech.hash(image);
            upsert(assets, asset(row.getString("id"), hash, image.length(), "image"));
            JSONObject oldImage = find(rows(payload, "point_images"), row.getString("id"));
            // The local row is merged over any retained image row. Removing "path" after the
            // object was added to pointImages still takes effect, because it is the same object.
            JSONObject mapped = merged(oldImage, row);
            pointImages.put(mapped.put("point_id", point.id).put("sha256", hash)
                .put("byte_count", image.length())
                .put("recognized_text", row.optString("caption"))
                .put("model_id", row.optString("model")));
            mapped.remove("path");
        }
        JSONArray conversation = store.rows("conversation", point.id);
        // New conversation messages are numbered above the highest existing sequence; for example,
        // sequences 1 and 3 give 4 for the first new message.
        int sequence = 1;
        for (int i = 0; i < messages.length(); i++) {
            sequence = Math.max(sequence, messages.getJSONObject(i).optInt("sequence") + 1);
        }
        for (int i = 0; i < conversation.length(); i++) {
            JSONObject row = conversation.getJSONObject(i);
            JSONObject old = find(messages, row.getString("id"));
            // A message that already exists keeps its sequence, and only new ids take the running
            // counter.
            upsert(messages, merged(old, new JSONObject()
                .put("id", row.getString("id")).put("point_id", point.id)
                .put("sequence", old.optInt("sequence", sequence)).put("role", row.getString("role"))
                .put("user_text", row.getString("text")).put("model_id", row.getString("model"))
                .put("created_at", row.getLong("created") / 1000.0)));
            sequence++;
        }
        // Renumbers so that the primary message is always 1 and the rest follow in their previous
        // order without gaps; for example, 1, 4, 9 become 1, 2, 3.
        List<JSONObject> others = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            if (!primaryMessage.equals(messages.getJSONObject(i).optString("id"))) {
                others.add(messages.getJSONObject(i));
            }
        }
        others.sort(java.util.Comparator.comparingInt(row -> row.optInt("sequence")));
        JSONArray renumbered = new JSONArray();
        renumbered.put(find(messages, primaryMessage).put("sequence", 1));
        int nextSequence = 2;
        for (JSONObject row : others) renumbered.put(row.put("sequence", nextSequence++));

        JSONObject androidPoint = new JSONObject();
        // Reads each listed column with a separate query and stores it as a string. If no row
        // exists for the id, that key is simply absent.
        for (String column : new String[] { "body", "machine", "summary", "speaker",
                "voice", "domain", "topic", "project", "expression",
                "manual", "locale", "analysis", "title_source", "title_model" }) {
            Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT " + column + " FROM points WHERE id=?",
                new String[] { point.id });
            try {
                if (cursor.moveToFirst()) androidPoint.put(column, cursor.getString(0));
            } finally {
                cursor.close();
            }
        }
        androidPoint.put("edited", point.edited).put("title_edited", point.titleEdited)
            .put("title_version", point.titleVersion);
        JSONArray candidates = new JSONArray();
        JSONArray localCandidates = store.rows("candidates", point.id);
        for (int i = 0; i < localCandidates.length(); i++) {
            JSONObject row = localCandidates.getJSONObject(i);
            // Each local candidate row is merged over the retained candidate with the same id, so
            // local values win.
            candidates.put(merged(find(rows(payload, "transcription_candidates"),
                row.getString("id")), row));
        }
        JSONArray relations = new JSONArray();
        // Collects relations where this point is either the source or the target.
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
            "SELECT source,target,type FROM relations WHERE source=? OR target=?",
            new String[] { point.id, point.id })) {
            while (cursor.moveToNext()) relations.put(new JSONObject()
                .put("source", cursor.getString(0)).put("target", cursor.getString(1))
                .put("type", cursor.getString(2)));
        }
        payload.put("android_relations", relations);
        // The arrays taken through rows() are written back here, replacing the retained ones in
        // the payload copy.
        payload.put("points", new JSONArray().put(pointRow))
            .put("messages", renumbered).put("audio_assets", audioAssets)
            .put("point_images", pointImages).put("transcripts", transcriptRows)
            .put("transcription_candidates", candidates)
            .put("manifestations", store.rows("manifestations", point.id))
            .put("android_point", androidPoint);
        JSONObject snapshot = new JSONObject().put("format_version", 1)
            .put("point_id", point.id).put("revision", point.revision)
            .put("title", point.title)
            .put("preview", TitleGeneration.prefix(point.effective(), 500))
            .put("created_at", createdAt)
            .put("assets", assets).put("payload", payload);
        // The UTF-8 size of the whole snapshot is limited to 4 MiB, the same cap download()
        // applies to manifests. The check runs before caching, so an oversized snapshot is never
        // cached.
        if (snapshot.toString().getBytes(StandardCharsets.UTF_8).length
            > 4 * 1024 * 1024) {
            throw new IOException("单条想法超过云端同步大小限制");
        }
        store.cacheSnapshot(point.id, point.revision, snapshot.toString());
        return snapshot;
    }

    private JSONObject asset(String id, String hash, long size, String kind) throws Exception {
        return new JSONObject().put("id", id).put("sha256", hash).put("byte_count", size)
            .put("kind", kind);
    }

    /**
     * An empty sync key disables both the already-seen skip and the mark after posting.
     */
    void upload(PointStore.Point point, String token) throws Exception {
        upload(point, "", token);
    }

    /**
     * Returns false when the sync key already records this snapshot hash for the point. It returns
     * true after the assets are sent and the manifest is accepted; a missing file or any failure
     * throws before the manifest is posted.
     */
    boolean upload(PointStore.Point point, String syncKey,
                   String token) throws Exception {
        check();
        JSONObject snapshot = snapshot(point);
        String snapshotHash = hash(snapshot.toString()
            .getBytes(StandardCharsets.UTF_8));
        if (!syncKey.isEmpty()
                && CloudRestore.seen(store, syncKey, point.id, snapshotHash)) {
            return false;
        }
        // Files are keyed by content digest, so identical files collapse into one entry. The asset
        // loop below looks them up by each descriptor's sha256.
        Map<String, File> files = new HashMap<>();
        if (point.path != null) {
            File audio = store.audioFile(store.get(point.id));
            files.put(LocalSpeech.hash(audio), audio);
        }
        JSONArray images = store.rows("images", point.id);
        for (int i = 0; i < images.length(); i++) {
            File image = new File(store.imageDirectory(),
                images.getJSONObject(i).getString("path"));
            files.put(LocalSpeech.hash(image), image);
        }
        // 加入云端保留的其他音频文件。
        JSONObject retainedFiles = CloudRestore.source(store, point.id)
            .optJSONObject("files");
        if (retainedFiles != null) {
            Iterator<String> iterator = retainedFiles.keys();
            while (iterator.hasNext()) {
                // Retained file names are resolved against the parent of the store's audio
                // location. Names with no file on disk are left out here, and an asset that needs
                // one then fails the lookup below.
                File audio = new File(store.audio.getParentFile(),
                    retainedFiles.getString(iterator.next()));
                if (audio.isFile()) {
                    files.put(LocalSpeech.hash(audio), audio);
                }
            }
        }
        JSONArray assets = snapshot.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            check();
            JSONObject descriptor = assets.getJSONObject(i);
            File file = files.get(descriptor.getString("sha256"));
            // Each asset needs a local file with the same digest and byte length, and each file
            // may be at most 128 MiB.
            if (file == null || file.length() != descriptor.getLong("byte_count")) {
                throw new IOException("本地附件缺失或校验失败");
            }
            if (file.length() > 128L * 1024 * 1024) {
                throw new IOException("附件超过 128 MB");
            }
            boolean known;
            // The HEAD probe goes to remote directly, not through call(), so it is never retried.
            // Success means the server already holds the blob; 404, 405, 501 and gateway statuses
            // fall back to uploading it with retries.
            try {
                remote.json("/v1/sync/assets/" + descriptor.getString("sha256"), "HEAD", token, null);
                known = true;
            } catch (NetworkModel.ServiceException e) {
                if (!java.util.Arrays.asList(404, 405, 501, 502, 503, 504)
                    .contains(e.status)) throw e;
                known = false;
            }
            if (!known) {
                retry(() -> {
                    remote.upload(token, descriptor.getString("sha256"), file);
                    return true;
                });
            }
        }
        check();
        // The manifest is posted only after every asset is present on the server. The response's
        // point_id, normalized by CloudRestore.uuid, must equal the local id before the sync key
        // is marked.
        JSONObject manifest = call("/v1/sync/points", "POST", token, snapshot);
        String manifestHash = CloudRestore.hash(manifest.getString("manifest_hash"));
        if (!CloudRestore.uuid(manifest.getString("point_id")).equals(point.id)) {
            throw new IOException("云端确认结果不一致");
        }
        if (!syncKey.isEmpty()) {
            CloudRestore.mark(store, syncKey, point.id, manifestHash,
                point.id, snapshot.getInt("revision"));
        }
        return true;
    }

    /**
     * Follows next_cursor until it is empty, URL-encoding it after the first page. A cursor
     * returned twice throws instead of looping forever, and each item's point_id and manifest_hash
     * are passed through CloudRestore's validators before being collected.
     */
    JSONArray versions(String token) throws Exception {
        JSONArray all = new JSONArray();
        java.util.Set<String> seen = new java.util.HashSet<>();
        String cursor = "";
        do {
            check();
            String suffix = cursor.isEmpty() ? "" : "?cursor="
                + java.net.URLEncoder.encode(cursor, "UTF-8");
            JSONObject page = call("/v1/sync/points" + suffix, "GET", token, null);
            JSONArray items = page.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                CloudRestore.uuid(item.getString("point_id"));
                CloudRestore.hash(item.getString("manifest_hash"));
                all.put(item);
            }
            cursor = page.optString("next_cursor");
            if (!cursor.isEmpty() && !seen.add(cursor)) {
                throw new IOException("云端分页异常，请重试");
            }
        } while (!cursor.isEmpty());
        return all;
    }

    CloudRestore.Result download(JSONObject descriptor, String syncKey,
                                 String token) throws Exception {
        return download(descriptor, syncKey, token, false);
    }

    /**
     * Unless forceConflict is set, a version already recorded for this sync key is skipped without
     * any network call. All downloads land in a temporary directory that the finally block removes
     * whatever the outcome.
     */
    CloudRestore.Result download(JSONObject descriptor, String syncKey,
                                 String token, boolean forceConflict)
            throws Exception {
        String id = CloudRestore.uuid(descriptor.getString("point_id"));
        String hash = CloudRestore.hash(descriptor.getString("manifest_hash"));
        if (!forceConflict && CloudRestore.seen(store, syncKey, id, hash)) {
            return new CloudRestore.Result(id, "skipped");
        }
        File root = AndroidCompat.tempDirectory(store.cloudDirectory(), "incoming-");
        try {
            File manifestFile = new File(root, "manifest.json");
            // The manifest is capped at 4 MiB and verified against its digest; its length is not
            // known in advance, hence -1.
            retry(() -> {
                remote.download("/v1/sync/points/" + id + "/versions/" + hash,
                    token, manifestFile, 4L * 1024 * 1024, hash, -1);
                return true;
            });
            // The downloaded file is hashed again locally, and its point_id must match the listed
            // id.
            if (!LocalSpeech.hash(manifestFile).equals(hash)) {
                throw new IOException("云端版本校验失败");
            }
            JSONObject manifest = new JSONObject(new String(
                AndroidCompat.read(manifestFile), StandardCharsets.UTF_8));
            CloudRestore.validate(manifest);
            if (!CloudRestore.uuid(manifest.getString("point_id")).equals(id)) {
                throw new IOException("下载版本不一致");
            }
            Map<String, File> downloaded = new HashMap<>();
            JSONArray assets = manifest.getJSONArray("assets");
            long total = 0;
            for (int i = 0; i < assets.length(); i++) {
                total += assets.getJSONObject(i).getLong("byte_count");
            }
            // Requires free space of at least three times the total asset size plus 16 MiB; for
            // example, 10 MiB of assets needs 46 MiB. The check is skipped when there are no asset
            // bytes.
            if (total > 0 && store.cloudDirectory().getUsableSpace()
                < total * 3 + 16L * 1024 * 1024) {
                throw new IOException("本机空间不足，下载未改变现有内容");
            }
            for (int i = 0; i < assets.length(); i++) {
                check();
                JSONObject asset = assets.getJSONObject(i);
                String digest = asset.getString("sha256");
                // Assets sharing a digest are fetched once and mapped to the same file.
                if (downloaded.containsKey(digest)) continue;
                File file = new File(root, digest);
                retry(() -> {
                    remote.download("/v1/sync/assets/" + digest, token, file,
                        128L * 1024 * 1024, digest, asset.getLong("byte_count"));
                    return true;
                });
                downloaded.put(digest, file);
            }
            check();
            // check() runs once more before install, so a cancel or interrupt after the last file
            // still leaves local data unchanged.
            return CloudRestore.install(store, syncKey, hash, manifest,
                downloaded, forceConflict);
        } finally {
            PointStore.removeTree(root);
        }
    }

    /**
     * Uploads every point returned by store.list(""), numbering progress from 1. A per-point
     * failure is recorded and the loop continues. check() inside the catch turns a cancel or
     * interrupt into a stop instead of a logged failure, and 401 or 403 aborts the whole run.
     */
    Report uploadAll(String syncKey, String token, java.util.function.Consumer<String> progress)
            throws Exception {
        Report report = new Report();
        List<PointStore.Point> points = store.list("");
        int index = 0;
        for (PointStore.Point point : points) {
            check();
            progress.accept("正在上传 " + ++index + " / " + points.size());
            try {
                if (upload(point, syncKey, token)) report.uploaded++;
                else report.skipped++;
            } catch (Exception e) {
                check();
                if (e instanceof NetworkModel.ServiceException
                        && java.util.Arrays.asList(401, 403)
                            .contains(((NetworkModel.ServiceException) e).status)) {
                    throw e;
                }
                report.error(point.title, e);
            }
        }
        return report;
    }

    /**
     * Several listed versions may share a point id. Only the first one listed is kept, comparing
     * ids in lowercase, so each point is downloaded at most once per run.
     */
    Report downloadAll(String syncKey, String token,
                              java.util.function.Consumer<String> progress) throws Exception {
        Report report = new Report();
        JSONArray versions = versions(token);
        java.util.Set<String> ids = new java.util.HashSet<>();
        List<JSONObject> unique = new ArrayList<>();
        for (int i = 0; i < versions.length(); i++) {
            String id = versions.getJSONObject(i).getString("point_id");
            if (ids.add(id.toLowerCase(Locale.ROOT))) unique.add(versions.getJSONObject(i));
        }
        int index = 0;
        for (JSONObject version : unique) {
            check();
            progress.accept("正在下载 " + ++index + " / " + unique.size());
            try {
                // Maps the install result to a counter; "skipped" and any kind not named here
                // count as skipped.
                switch (download(version, syncKey, token).kind) {
                    case "added": report.added++; break;
                    case "updated": report.updated++; break;
                    case "conflict": report.conflicts++; break;
                    case "deleted": report.deleted++; break;
                    default: report.skipped++; break;
                }
            } catch (Exception e) {
                check();
                if (e instanceof NetworkModel.ServiceException
                        && java.util.Arrays.asList(401, 403)
                            .contains(((NetworkModel.ServiceException) e).status)) {
                    throw e;
                }
                report.error(version.optString("title"), e);
            }
        }
        return report;
    }
    /** 返回云端保留的非主音轨及其转写文本。 */
    static JSONArray extraAudio(PointStore store, String pointId)
            throws Exception {
        // Returns an empty array when no retained manifest or file map exists. The primary audio
        // and assets without a retained file are left out.
        JSONObject retained = CloudRestore.source(store, pointId);
        JSONObject manifest = retained.optJSONObject("manifest");
        JSONObject files = retained.optJSONObject("files");
        JSONArray result = new JSONArray();
        if (manifest == null || files == null) return result;
        JSONObject payload = manifest.getJSONObject("payload");
        JSONArray assets = rows(payload, "audio_assets");
        JSONArray transcripts = rows(payload, "transcripts");
        for (int index = 0; index < assets.length(); index++) {
            JSONObject asset = assets.getJSONObject(index);
            String id = asset.optString("id");
            if (id.equals(retained.optString("primary_audio"))
                    || !files.has(id)) continue;
            String text = "";
            for (int row = 0; row < transcripts.length(); row++) {
                JSONObject item = transcripts.getJSONObject(row);
                if (id.equals(item.optString("asset_id"))) {
                    // A non-null user_text wins, otherwise engine_text is used. Without a break,
                    // the last matching transcript row decides.
                    text = item.isNull("user_text") ? item.optString("engine_text")
                    : item.optString("user_text", item.optString("engine_text"));
                }
            }
            // The path is the retained file name, and the duration defaults to 0 when the asset
            // has none.
            result.put(new JSONObject().put("path", files.getString(id))
                .put("text", text)
                .put("duration", asset.optLong("duration_ms", 0)));
        }
        return result;
    }

    /**
     * The checks run in a fixed order: test database names first, then the guard, then the
     * thread's interrupt flag. Each raises an IOException subtype so callers handle them alike,
     * and isInterrupted leaves the flag set.
     */
    private void check() throws java.io.IOException {
        String name = store.getDatabaseName();
        if (name.equals(DemoData.DATABASE)
                || name.matches("test-points-[a-f0-9-]{36}\\.db")) {
            throw new IOException("测试库不参与云端同步");
        }
        if (!active.getAsBoolean()) {
            throw new IOException("账户或模式已改变，同步已停止");
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("同步已暂停，已完成的内容保留");
        }
    }
}
