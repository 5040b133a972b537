/*
 * Keeps a local SQLite store of notes called points, together with their recordings, images,
 * machine transcripts, generated titles and related rows, and the media folders that hold the
 * files. The schema reaches version 9 by creating a base table and then applying numbered steps in
 * order; every writable open also adds any title columns that are missing. Recordings move from
 * staging to the audio folder through commitAudio, which recover replays after an interruption,
 * while images are written to a temp file and then renamed. Many writes call bump to raise a
 * point's revision, and saveEmbedding, autoTitle and the snapshot cache compare against that
 * revision or title version so that work computed from stale data is discarded. Purge accepts only
 * a trashed point, deletes its rows in one transaction, leaves a tombstone and then removes its
 * files.
 */
package com.torritra.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaMetadataRetriever;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also owns two media folders: staging, which holds recordings still being written or not yet
 * committed, and audio, which holds committed recordings.
 */
final class PointStore extends SQLiteOpenHelper {
    final File staging, audio;

    PointStore(Context context) { this(context, "points.db"); }

    PointStore(Context context, String name) {
        // Schema version 9 drives onCreate or onUpgrade through the numbered upgrade steps below.
        super(context, name, null, 9);
        // Media lives in the no-backup area in a folder named after the database, so a database
        // called "points.db" uses points.db-media/staging and points.db-media/audio, and a second
        // database name gets its own separate folders.
        File media = new File(context.getNoBackupFilesDir(), name + "-media");
        staging = new File(media, "staging");
        audio = new File(media, "audio");
        // Construction fails outright if either folder is missing and cannot be made, so every
        // later file operation can assume both folders exist.
        if ((!staging.isDirectory() && !staging.mkdirs())
                || (!audio.isDirectory() && !audio.mkdirs()))
            throw new IllegalStateException("无法创建录音目录");
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * A fresh database gets the base table and then the same steps an old one would receive, so
     * both end up with the same schema; upgradeV8 is left out because upgradeV7 already creates
     * the lens column.
     */
    @Override public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE points (id TEXT PRIMARY KEY, title TEXT NOT NULL, body TEXT NOT NULL, "
                + "created INTEGER NOT NULL, audio_path TEXT, duration INTEGER NOT NULL DEFAULT 0, sha256 TEXT)");
        database.execSQL("CREATE INDEX points_created ON points(created DESC)");
        upgradeV2(database);
        upgradeV3(database);
        upgradeV4(database);
        upgradeV5(database);
        upgradeV6(database);
        upgradeV7(database);
        upgradeV9(database);
    }

    @Override public void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        // Runs after any create or upgrade, so title columns missing from the points table are
        // added on each open; read-only handles are skipped because ALTER TABLE needs a writable
        // database.
        if (!database.isReadOnly() && hasTable(database, "points")) ensureTitleColumns(database);
    }

    /**
     * Returns true when sqlite_master lists a table with this exact name.
     */
    private static boolean hasTable(SQLiteDatabase database, String table) {
        try (Cursor cursor = database.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
            return cursor.moveToFirst();
        }
    }

    private static boolean hasColumn(SQLiteDatabase database, String table, String column) {
        try (Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext())
                if (column.equals(cursor.getString(cursor.getColumnIndexOrThrow("name")))) return true;
        }
        return false;
    }

    /**
     * Adds each of the four title columns only if it is absent, so it can run again from upgradeV6
     * and from onOpen without a duplicate-column failure.
     */
    private static void ensureTitleColumns(SQLiteDatabase database) {
        String[] columns = {
                "title_edited INTEGER NOT NULL DEFAULT 0",
                "title_source TEXT NOT NULL DEFAULT ''",
                "title_model TEXT NOT NULL DEFAULT ''",
                "title_version INTEGER NOT NULL DEFAULT 0"
        };
        for (String column : columns) {
            // The column name is the text before the first space, for example "title_edited" from
            // "title_edited INTEGER NOT NULL DEFAULT 0".
            String name = column.substring(0, column.indexOf(' '));
            if (!hasColumn(database, "points", name))
                database.execSQL("ALTER TABLE points ADD COLUMN " + column);
        }
    }

    /**
     * Each step runs when the stored version is below its number, in ascending order, so a
     * database at version 6 gets V7, V8 and V9 in that order, and one already at 9 gets none.
     */
    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 2) upgradeV2(database);
        if (oldVersion < 3) upgradeV3(database);
        if (oldVersion < 4) upgradeV4(database);
        if (oldVersion < 5) upgradeV5(database);
        if (oldVersion < 6) upgradeV6(database);
        if (oldVersion < 7) upgradeV7(database);
        if (oldVersion < 8) upgradeV8(database);
        if (oldVersion < 9) upgradeV9(database);
    }

    /**
     * Adds the sync tables and resets the snapshot cache.
     */
    private void upgradeV9(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS snapshots("
                + "point_id TEXT NOT NULL,revision INTEGER NOT NULL,"
                + "manifest TEXT NOT NULL,PRIMARY KEY(point_id,revision))");
        // Emptying snapshots means snapshotCache returns null for every point and revision until
        // cacheSnapshot stores new manifests.
        database.execSQL("DELETE FROM snapshots");
        database.execSQL("CREATE TABLE sync_versions("
                + "account TEXT NOT NULL,remote_id TEXT NOT NULL,"
                + "manifest_hash TEXT NOT NULL,local_id TEXT NOT NULL,"
                + "local_revision INTEGER NOT NULL,"
                + "PRIMARY KEY(account,remote_id,manifest_hash))");
        database.execSQL("CREATE TABLE sync_sources("
                + "point_id TEXT PRIMARY KEY,manifest TEXT NOT NULL,"
                + "files TEXT NOT NULL,primary_audio TEXT NOT NULL,"
                + "primary_message TEXT NOT NULL)");
    }

    /**
     * The cloud folder sits beside audio under the media folder and is created on first use; it
     * throws if the folder cannot be made.
     */
    File cloudDirectory() {
        File directory = new File(audio.getParentFile(), "cloud");
        if (!directory.exists() && !directory.mkdirs())
            throw new IllegalStateException("无法创建同步目录");
        return directory;
    }

    /**
     * Depth-first delete: children go before their folder because File.delete does not remove a
     * non-empty directory. listFiles gives null for a plain file, so a file is simply deleted, and
     * every delete result is ignored.
     */
    static void removeTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) removeTree(child);
        file.delete();
    }

    private void upgradeV8(SQLiteDatabase database) {
        boolean hasLens = false;
        try (Cursor cursor = database.rawQuery("PRAGMA table_info(manifestations)", null)) {
            while (cursor.moveToNext())
                if (cursor.getString(cursor.getColumnIndexOrThrow("name")).equals("lens"))
                    hasLens = true;
        }
        // Add the lens column only where the existing table lacks it.
        if (!hasLens) database.execSQL(
                "ALTER TABLE manifestations ADD COLUMN lens TEXT NOT NULL DEFAULT 'original'");
    }

    /**
     * Creates the manifestations table, which stores derived renderings of a point, indexed by
     * point and creation time.
     */
    private void upgradeV7(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE manifestations("
                + "id TEXT PRIMARY KEY,point_id TEXT NOT NULL,kind TEXT NOT NULL,"
                + "content TEXT NOT NULL,model TEXT NOT NULL,"
                + "lens TEXT NOT NULL DEFAULT 'original',"
                + "source_revision INTEGER NOT NULL,created INTEGER NOT NULL)");
        database.execSQL(
                "CREATE INDEX manifestations_point ON manifestations(point_id,created)");
    }

    /** Saves a text manifestation with the original lens. */
    String saveManifestation(Point point, String content, String model) throws IOException {
        return saveManifestation(point, "text", content, model, "original");
    }

    /**
     * Stores one rendering of a point inside a transaction, so the insert and the revision bump
     * land together, and returns the new row's id.
     */
    String saveManifestation(Point point, String kind, String content,
                             String model, String lens) throws IOException {
        // Blank or whitespace-only content is refused before any database work.
        if (content.trim().isEmpty()) throw new IOException("文字显影为空，请重试");
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // Re-reads the point inside the transaction, so a point that has been trashed since
            // the caller read it is refused; a point that no longer exists makes get throw
            // IllegalStateException.
            Point fresh = get(point.id);
            if (fresh.trashed != 0) throw new IOException("想法已移入回收站");
            String id = UUID.randomUUID().toString();
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("point_id", point.id);
            values.put("kind", kind);
            values.put("content", content);
            values.put("model", model);
            values.put("lens", lens);
            // The revision recorded is the one on the caller's copy of the point, so the row shows
            // which revision the content was produced from even if the point has changed since.
            values.put("source_revision", point.revision);
            values.put("created", System.currentTimeMillis());
            database.insertOrThrow("manifestations", null, values);
            bump(point.id);
            database.setTransactionSuccessful();
            return id;
        } finally { database.endTransaction(); }
    }

    /**
     * Uses ensureTitleColumns instead of plain ALTER statements so that columns already present do
     * not make the step fail.
     */
    private void upgradeV6(SQLiteDatabase database) {
        ensureTitleColumns(database);
        // Titles other than the automatic defaults count as user-edited.
        database.execSQL("UPDATE points SET title_edited=1 WHERE title NOT IN "
                + "('','语音想法','未命名想法')");
    }

    /**
     * Adds ocr_model and resets images that were already analysed so they are processed again.
     */
    private void upgradeV5(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE images ADD COLUMN ocr_model TEXT NOT NULL DEFAULT ''");
        // Queue previously analysed images for a new pass.
        database.execSQL("UPDATE images SET ocr_done=0,analysis_state="
                + "CASE WHEN analysis_state='manual' THEN 'manual' ELSE 'pending' END,"
                + "analysis_error='' WHERE ocr_done=1 OR ocr_text<>''");
    }

    /**
     * Adds the image analysis columns one ALTER statement at a time, then an index for reading a
     * point's images in creation order.
     */
    private void upgradeV4(SQLiteDatabase database) {
        String[] columns = {
                "ocr_text TEXT NOT NULL DEFAULT ''", "visual_text TEXT NOT NULL DEFAULT ''",
                "visual_model TEXT NOT NULL DEFAULT ''",
                "analysis_state TEXT NOT NULL DEFAULT 'pending'",
                "analysis_error TEXT NOT NULL DEFAULT ''",
                "caption_edited INTEGER NOT NULL DEFAULT 0",
                "ocr_done INTEGER NOT NULL DEFAULT 0"};
        for (String column : columns) database.execSQL("ALTER TABLE images ADD COLUMN " + column);
        // Existing captions count as user-edited.
        database.execSQL("UPDATE images SET caption_edited=1, analysis_state='manual' "
                + "WHERE caption<>''");
        database.execSQL("CREATE INDEX images_point_created ON images(point_id,created)");
    }

    /**
     * Adds per-point locale, defaulting to 'zh-CN', and an analysis text column.
     */
    private void upgradeV3(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE points ADD COLUMN locale TEXT NOT NULL DEFAULT 'zh-CN'");
        database.execSQL("ALTER TABLE points ADD COLUMN analysis TEXT NOT NULL DEFAULT ''");
    }

    /**
     * Adds the descriptive and bookkeeping columns to points and creates the side tables, all
     * keyed by point id. New rows start at revision 1, and trashed is 0 when the point is not
     * trashed.
     */
    private void upgradeV2(SQLiteDatabase database) {
        String[] points = {"summary TEXT NOT NULL DEFAULT ''", "machine TEXT NOT NULL DEFAULT ''",
                "speaker TEXT NOT NULL DEFAULT ''", "voice TEXT NOT NULL DEFAULT '未标注'",
                "domain TEXT NOT NULL DEFAULT ''", "topic TEXT NOT NULL DEFAULT ''",
                "project TEXT NOT NULL DEFAULT ''", "expression TEXT NOT NULL DEFAULT ''",
                "manual TEXT NOT NULL DEFAULT ''", "embedding TEXT NOT NULL DEFAULT ''",
                "revision INTEGER NOT NULL DEFAULT 1", "edited INTEGER NOT NULL DEFAULT 0",
                "trashed INTEGER NOT NULL DEFAULT 0", "viewed INTEGER NOT NULL DEFAULT 0"};
        for (String column : points) database.execSQL("ALTER TABLE points ADD COLUMN " + column);
        database.execSQL("CREATE TABLE candidates(id TEXT PRIMARY KEY,point_id TEXT NOT NULL,"
                + "engine TEXT NOT NULL,text TEXT NOT NULL,created INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE conversation(id TEXT PRIMARY KEY,point_id TEXT NOT NULL,"
                + "role TEXT NOT NULL,text TEXT NOT NULL,model TEXT NOT NULL,created INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE images(id TEXT PRIMARY KEY,point_id TEXT NOT NULL,"
                + "path TEXT NOT NULL,caption TEXT NOT NULL DEFAULT '',model TEXT NOT NULL DEFAULT '',"
                + "created INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE relations(source TEXT NOT NULL,target TEXT NOT NULL,"
                + "type TEXT NOT NULL,PRIMARY KEY(source,target))");
        database.execSQL("CREATE TABLE feedback(point_id TEXT PRIMARY KEY,value TEXT NOT NULL,"
                + "created INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE reviews(scope TEXT PRIMARY KEY,score INTEGER NOT NULL,"
                + "notes TEXT NOT NULL,created INTEGER NOT NULL)");
        // A tombstone keeps the id of a purged point so that recover does not bring its recording
        // back.
        database.execSQL("CREATE TABLE tombstones(id TEXT PRIMARY KEY)");
        database.execSQL("CREATE TABLE snapshots(point_id TEXT NOT NULL,"
                + "revision INTEGER NOT NULL,manifest TEXT NOT NULL,"
                + "PRIMARY KEY(point_id,revision))");
    }

    /**
     * Inserts a plain text point under a random UUID and returns that id; the other columns take
     * their defaults, so revision starts at 1 and the point is untrashed.
     */
    String createText(String title, String body) {
        String id = UUID.randomUUID().toString();
        ContentValues values = content(id, title, body, System.currentTimeMillis());
        getWritableDatabase().insertOrThrow("points", null, values);
        return id;
    }

    /**
     * Builds the four required columns shared by text and audio points.
     */
    private ContentValues content(String id, String title, String body, long created) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", title);
        values.put("body", body);
        values.put("created", created);
        return values;
    }

    /**
     * Saves a user edit in one transaction: marks the body edited, clears the embedding, tracks
     * title changes, refreshes a transcript title where allowed, and bumps the revision.
     */
    void update(String id, String title, String body) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            Point current = get(id);
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("body", body);
            values.put("edited", 1);
            values.put("embedding", "");
            // A changed title becomes user-owned: title_edited is set, title_version goes up by
            // one (for example 3 to 4), and source and model are cleared, so a later autoTitle
            // carrying version 3 is rejected.
            if (!title.equals(current.title)) {
                values.put("title_edited", 1);
                values.put("title_version", current.titleVersion + 1);
                values.put("title_source", "");
                values.put("title_model", "");
            }
            // An update count other than 1 means the row is gone, and the exception rolls the
            // transaction back.
            if (database.update("points", values, "id=?", new String[]{id}) != 1)
                throw new IllegalStateException("记录已不存在");
            // This runs after the update, so a title that was just changed already counts as
            // edited and is left alone; only an unchanged, never-edited title on an audio point
            // can be rebuilt from the transcript.
            refreshSpeechTitle(id);
            bump(id);
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * Replaces the title of an audio point with an excerpt of its effective text, unless the title
     * is user-edited, the text is blank, or the stored title_source already equals the current
     * signature, which avoids rewriting for unchanged input.
     */
    private void refreshSpeechTitle(String id) {
        Point point = get(id);
        if (point.path == null || point.titleEdited != 0
                || point.effective().trim().isEmpty()) return;
        String source = TitleGeneration.signature(point);
        if (source.equals(point.titleSource)) return;
        ContentValues values = new ContentValues();
        values.put("title", TitleGeneration.excerpt(point.effective()));
        values.put("title_source", source);
        values.put("title_model", "transcript-excerpt");
        // Raising title_version here also makes any autoTitle that started from the older version
        // fail.
        values.put("title_version", point.titleVersion + 1);
        getWritableDatabase().update("points", values, "id=?", new String[]{id});
    }

    /** Commits a generated title only if the record did not change meanwhile. */
    boolean autoTitle(Point source, String title, String model, boolean overrideEdited) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            Point current;
            try { current = get(source.id); }
            catch (IllegalStateException deleted) { return false; }
            if (current.trashed != 0 || current.titleVersion != source.titleVersion
                    || (!overrideEdited && current.titleEdited != 0)
                    || !TitleGeneration.signature(current).equals(TitleGeneration.signature(source)))
                return false;
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("title_source", TitleGeneration.signature(current));
            values.put("title_model", model);
            // A committed generated title resets title_edited to 0, so even when overrideEdited
            // forced the change, later transcript refreshes may replace it.
            values.put("title_edited", 0);
            values.put("title_version", current.titleVersion + 1);
            database.update("points", values, "id=?", new String[]{current.id});
            bump(current.id);
            database.setTransactionSuccessful();
            return true;
        } finally { database.endTransaction(); }
    }

    /**
     * Returns untrashed points that match the filter.
     */
    List<Point> list(String filter) { return list(filter, false); }

    /**
     * Returns points in the chosen trash state whose title, joined body, machine and summary text,
     * or any image caption contains the filter, case-insensitively, newest first with id as the
     * tie-break.
     */
    List<Point> list(String filter, boolean trashOnly) {
        List<Point> points = new ArrayList<>();
        // image_context joins every non-empty caption of the point's images with a blank line
        // between them, and coalesce gives an empty string when the point has no captions.
        try (Cursor cursor = getReadableDatabase().query("points",
                new String[]{"*", "coalesce((SELECT group_concat(caption,char(10)||char(10)) "
                        + "FROM images WHERE point_id=points.id AND caption<>''),'') AS image_context"},
                "trashed" + (trashOnly ? ">0" : "=0") + " AND (instr(lower(title),lower(?))>0 "
                        + "OR instr(lower(body || machine || summary),lower(?))>0 "
                        + "OR EXISTS (SELECT 1 FROM images WHERE point_id=points.id "
                        + "AND instr(lower(caption),lower(?))>0))",
                new String[]{filter, filter, filter}, null, null, "created DESC, id DESC")) {
            while (cursor.moveToNext()) {
                Point point = new Point();
                point.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                point.titleEdited = cursor.getInt(cursor.getColumnIndexOrThrow("title_edited"));
                point.titleVersion = cursor.getInt(cursor.getColumnIndexOrThrow("title_version"));
                point.titleSource = str(cursor, "title_source");
                point.titleModel = str(cursor, "title_model");
                point.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                point.body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                point.path = cursor.getString(cursor.getColumnIndexOrThrow("audio_path"));
                point.created = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
                point.duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
                point.imageContext = str(cursor, "image_context");
                point.locale = str(cursor, "locale");
                point.analysis = str(cursor, "analysis");
                point.summary = str(cursor, "summary");
                point.machine = str(cursor, "machine");
                point.speaker = str(cursor, "speaker");
                point.voice = str(cursor, "voice");
                point.domain = str(cursor, "domain");
                point.topic = str(cursor, "topic");
                point.project = str(cursor, "project");
                point.expression = str(cursor, "expression");
                point.manual = str(cursor, "manual");
                point.embedding = str(cursor, "embedding");
                point.revision = cursor.getInt(cursor.getColumnIndexOrThrow("revision"));
                point.edited = cursor.getInt(cursor.getColumnIndexOrThrow("edited"));
                point.trashed = cursor.getLong(cursor.getColumnIndexOrThrow("trashed"));
                point.viewed = cursor.getLong(cursor.getColumnIndexOrThrow("viewed"));
                points.add(point);
            }
        }
        return points;
    }

    /**
     * Names a new recording file in staging with a random UUID; commitAudio later depends on that
     * name being a UUID.
     */
    File newRecording() { return new File(staging, UUID.randomUUID() + ".m4a"); }

    /**
     * Turns a finished recording file into an audio point. It checks the duration and the UUID
     * name, hashes and syncs the file, moves it into the audio folder, and inserts the row.
     * Running it again for the same file is harmless, because an existing row with that id counts
     * as success.
     */
    void commitAudio(File file) throws Exception {
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        long duration;
        try {
            metadata.setDataSource(file.getAbsolutePath());
            String value = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = value == null ? 0 : Long.parseLong(value);
        } finally { metadata.release(); }
        // A missing or zero duration is taken to mean an unfinished or empty recording, and
        // nothing is moved or inserted.
        if (duration <= 0) throw new IOException("录音过短或文件不完整");

        String id = file.getName().replaceFirst("\\.m4a$", "");
        // Throws IllegalArgumentException when the name without ".m4a" is not a UUID, which stops
        // stray files from being committed.
        UUID.fromString(id);
        // The point's creation time is the file's modification time, so a recording recovered
        // later keeps the time it was recorded.
        long created = file.lastModified();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        StringBuilder hash = new StringBuilder();
        // Each byte becomes two lowercase hex digits after masking to 0–255, so a byte of -1
        // becomes "ff" and the 32-byte digest becomes 64 characters.
        for (byte item : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", item & 255));
        // Flushes the file to storage before the rename and the insert, so a committed row does
        // not point at data that was never written.
        try (RandomAccessFile stream = new RandomAccessFile(file, "rw")) {
            stream.getFD().sync();
        }

        File target = new File(audio, file.getName());
        // A file already in the audio folder, as on recover, is not renamed again.
        if (!file.equals(target)) Os.rename(file.getAbsolutePath(), target.getAbsolutePath());
        ContentValues values = content(id, "语音想法", "", created);
        values.put("audio_path", target.getName());
        values.put("duration", duration);
        values.put("sha256", hash.toString());
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // CONFLICT_IGNORE returns -1 when a row with this id already exists; the follow-up
            // check separates that case, which is success, from a failed insert, which throws.
            if (database.insertWithOnConflict("points", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                try (Cursor cursor = database.rawQuery("SELECT 1 FROM points WHERE id=?",
                        new String[]{id})) { if (!cursor.moveToFirst()) throw new IOException("数据库未完成保存"); }
            }
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    void recoverPhotoAnalysis() {
        // Return photos left in a running state to the pending queue.
        getWritableDatabase().execSQL("UPDATE images SET analysis_state='pending' "
                + "WHERE analysis_state IN ('ocr_running','vision_running')");
    }

    /**
     * Recommits recordings that lack a row and returns how many attempts threw. Every staging file
     * is attempted, and audio-folder files are attempted only when neither a point nor a tombstone
     * claims their name.
     */
    int recover() {
        Set<String> committed = new HashSet<>();
        // Committed audio points store their file name in audio_path, so names are collected from
        // both trashed and untrashed points.
        for (Point point : list("")) if (point.path != null) committed.add(point.path);
        for (Point point : list("", true)) if (point.path != null) committed.add(point.path);
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM tombstones", null)) {
            while (cursor.moveToNext()) committed.add(cursor.getString(0) + ".m4a");
        }

        int failures = 0;
        for (File folder : new File[]{audio, staging}) {
            File[] files = folder.listFiles((directory, name) -> name.endsWith(".m4a"));
            if (files == null) continue;
            for (File file : files) {
                // Audio files that already have a record or tombstone are skipped.
                if (folder.equals(audio) && committed.contains(file.getName())) continue;
                // One bad file is only counted and does not stop the rest from being tried.
                try { commitAudio(file); } catch (Exception exception) { failures++; }
            }
        }
        return failures;
    }

    /**
     * Reads a column by name as a string.
     */
    private static String str(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Raises the point's revision by one; it is the counter that saveEmbedding, autoTitle's
     * callers and the snapshot cache use to spot changes.
     */
    void bump(String id) {
        getWritableDatabase().execSQL("UPDATE points SET revision=revision+1 WHERE id=?", new Object[]{id});
    }

    /**
     * Looks up a point by id by scanning the untrashed list and then the trashed list, and throws
     * IllegalStateException when neither holds it.
     */
    Point get(String id) {
        for (Point item : list("")) if (item.id.equals(id)) return item;
        for (Point item : list("", true)) if (item.id.equals(id)) return item;
        throw new IllegalStateException("记录不存在");
    }

    /**
     * Only the listed columns can be set, because the column name goes into the statement instead
     * of a bound value; any other name throws IllegalArgumentException.
     */
    void field(String id, String column, String value) {
        if (!Arrays.asList("summary", "speaker", "voice", "domain", "topic",
                "project", "expression", "manual", "embedding", "locale", "analysis")
                .contains(column)) throw new IllegalArgumentException();
        ContentValues values = new ContentValues();
        values.put(column, value);
        // A new analysis changes the text the embedding was built from, so the stored embedding is
        // cleared with it.
        if (column.equals("analysis")) values.put("embedding", "");
        getWritableDatabase().update("points", values, "id=?", new String[]{id});
        bump(id);
    }

    /**
     * Trashing stores the current time, and restoring stores 0; both count as changes and bump the
     * revision.
     */
    void trash(String id, boolean trash) {
        ContentValues values = new ContentValues();
        values.put("trashed", trash ? System.currentTimeMillis() : 0);
        getWritableDatabase().update("points", values, "id=?", new String[]{id});
        bump(id);
    }

    /**
     * Records the time the point was viewed without a bump, so viewing does not invalidate a
     * pending embedding save or a cached snapshot.
     */
    void viewed(String id) {
        ContentValues values = new ContentValues();
        values.put("viewed", System.currentTimeMillis());
        getWritableDatabase().update("points", values, "id=?", new String[]{id});
    }

    /**
     * Stores a transcription candidate and makes its text the point's machine transcript in one
     * transaction; the embedding is cleared and a transcript-based title may be refreshed.
     */
    String addCandidate(String point, String engine, String text) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            String id = UUID.randomUUID().toString();
            ContentValues value = new ContentValues();
            value.put("id", id);
            value.put("point_id", point);
            value.put("engine", engine);
            value.put("text", text);
            value.put("created", System.currentTimeMillis());
            database.insertOrThrow("candidates", null, value);
            ContentValues update = new ContentValues();
            update.put("machine", text);
            update.put("embedding", "");
            database.update("points", update, "id=?", new String[]{point});
            refreshSpeechTitle(point);
            bump(point);
            database.setTransactionSuccessful();
            return id;
        } finally { database.endTransaction(); }
    }

    /**
     * Here id is a point id: sets the chosen candidate's text as the transcript, with the same
     * clearing, title refresh and bump as addCandidate.
     */
    void selectCandidate(String id, String text) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues value = new ContentValues();
            value.put("machine", text);
            value.put("embedding", "");
            database.update("points", value, "id=?", new String[]{id});
            refreshSpeechTitle(id);
            bump(id);
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * Returns all rows of one side table for a point as JSON objects, oldest first, with rowid
     * deciding rows that share a creation time.
     */
    JSONArray rows(String table, String id) {
        // The table name cannot be a bound parameter, so only these four names are accepted.
        if (!Arrays.asList("candidates", "conversation", "images", "manifestations").contains(table)) throw new IllegalArgumentException();
        JSONArray array = new JSONArray();
        try (Cursor cursor = getReadableDatabase().query(table, null,
                "point_id=?", new String[]{id}, null, null, "created ASC,rowid ASC")) {
            while (cursor.moveToNext()) {
                JSONObject object = new JSONObject();
                for (int index = 0; index < cursor.getColumnCount(); index++) try {
                    // INTEGER columns become longs and every other column is read as a string.
                    object.put(cursor.getColumnName(index), cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER
                            ? cursor.getLong(index) : cursor.getString(index));
                } catch (JSONException exception) { throw new IllegalStateException(exception); }
                array.put(object);
            }
        }
        return array;
    }

    /**
     * Appends a conversation message for a point and bumps its revision; the insert and the bump
     * are separate statements, not one transaction.
     */
    String message(String point, String role, String text, String model) {
        String id = UUID.randomUUID().toString();
        ContentValues value = new ContentValues();
        value.put("id", id);
        value.put("point_id", point);
        value.put("role", role);
        value.put("text", text);
        value.put("model", model);
        value.put("created", System.currentTimeMillis());
        getWritableDatabase().insertOrThrow("conversation", null, value);
        bump(point);
        return id;
    }

    /**
     * The images folder sits beside audio under the media folder and is created on first use.
     */
    final File imageDirectory() {
        File directory = new File(audio.getParentFile(), "images");
        if (!directory.exists() && !directory.mkdirs())
            throw new IllegalStateException("无法创建图片目录");
        return directory;
    }

    /**
     * Saves JPEG bytes as a new image for a point and returns the final file.
     */
    File addImage(String point, byte[] jpeg, String model) throws Exception {
        // 16,777,216 bytes is 16 × 1024 × 1024, the largest accepted image.
        if (jpeg.length > 16_777_216) throw new IOException("图片超过 16 MB");
        String id = UUID.randomUUID().toString();
        File tmp = new File(imageDirectory(), id + ".tmp");
        File target = new File(imageDirectory(), id + ".jpg");
        // Writes and syncs a .tmp file, then renames it, so a .jpg name only ever appears for a
        // complete file.
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(jpeg);
            out.getFD().sync();
        }
        Os.rename(tmp.getAbsolutePath(), target.getAbsolutePath());
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("point_id", point);
        values.put("path", target.getName());
        values.put("model", model);
        values.put("created", System.currentTimeMillis());
        // The row is inserted after the rename, so every stored path names a file that is already
        // complete.
        getWritableDatabase().insertOrThrow("images", null, values);
        bump(point);
        return target;
    }

    /**
     * Returns one image row as JSON, or null when no image has that id.
     */
    JSONObject image(String id) {
        try (Cursor cursor = getReadableDatabase().query("images", null,
                "id=?", new String[]{id}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            JSONObject out = new JSONObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) try {
                out.put(cursor.getColumnName(i), cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER
                        ? cursor.getLong(i) : cursor.getString(i));
            } catch (JSONException e) { throw new IllegalStateException(e); }
            return out;
        }
    }

    /**
     * Sets a user caption and marks it edited so later analysis keeps it; an unknown id returns
     * early, which ends the transaction without committing.
     */
    void imageCaption(String id, String caption) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            JSONObject image = image(id);
            if (image == null) return;
            ContentValues values = new ContentValues();
            values.put("caption", caption);
            values.put("caption_edited", 1);
            database.update("images", values, "id=?", new String[]{id});
            invalidatePhotoContext(image.optString("point_id"));
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * Applies analysis results to an image and rebuilds its caption from the visual and OCR text
     * unless the user edited it. The caption is added to the caller's values object before the
     * update.
     */
    void imageAnalysis(String id, ContentValues values) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            JSONObject image = image(id);
            if (image == null) return;
            // A field missing from values falls back to the stored one, so an OCR-only result
            // still combines with the earlier visual text.
            String ocr = values.containsKey("ocr_text") ? values.getAsString("ocr_text")
                    : image.optString("ocr_text");
            String visual = values.containsKey("visual_text") ? values.getAsString("visual_text")
                    : image.optString("visual_text");
            // For example, visual "a cat" with OCR "" gives "a cat", visual "" with OCR "X" gives
            // "X", and both give "a cat", a blank line, the label line, then "X".
            String caption = visual.isEmpty() ? ocr : visual +
                    (ocr.isEmpty() ? "" : "\n\n图片文字：\n" + ocr);
            // Only captions never edited by the user are rewritten, and only when the text
            // actually differs, which avoids an extra revision bump.
            boolean captionChanged = image.optInt("caption_edited") == 0
                    && !caption.equals(image.optString("caption"));
            if (captionChanged) values.put("caption", caption);
            database.update("images", values, "id=?", new String[]{id});
            if (captionChanged) invalidatePhotoContext(image.optString("point_id"));
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    private void invalidatePhotoContext(String pointId) {
        // Clear the embedding and bump the revision so derived data is rebuilt.
        getWritableDatabase().execSQL(
                "UPDATE points SET embedding='',revision=revision+1 WHERE id=?",
                new Object[]{pointId});
    }

    /**
     * Returns each untrashed point with at least one image in 'pending', and optionally
     * 'waiting_cloud', once each.
     */
    List<String> pendingPhotoPoints(boolean includeWaitingCloud) {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT DISTINCT images.point_id FROM images JOIN points ON "
                        + "points.id=images.point_id WHERE points.trashed=0 AND "
                        + "(analysis_state='pending'"
                        + (includeWaitingCloud ? " OR analysis_state='waiting_cloud'" : "") + ")", null)) {
            while (cursor.moveToNext()) ids.add(cursor.getString(0));
        }
        return ids;
    }

    /**
     * Stores an embedding only when the revision still equals the one it was computed from. For
     * example, computed at revision 5 it saves and the row becomes 6, but if an edit has already
     * bumped the row to 6 no row matches and the result is dropped.
     */
    void saveEmbedding(String id, int revision, String value) {
        getWritableDatabase().execSQL(
                "UPDATE points SET embedding=?,revision=revision+1 WHERE id=? AND revision=?",
                new Object[]{value, id, revision});
    }

    /**
     * Keeps one feedback row per point; a new value replaces the old one and its time.
     */
    void feedback(String id, String value) {
        ContentValues values = new ContentValues();
        values.put("point_id", id);
        values.put("value", value);
        values.put("created", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("feedback", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Picks up to four untrashed points, newest first, that were created and last viewed more than
     * a week ago, leaving out any point whose feedback is the literal "不相关" or was given within
     * the last day.
     */
    List<Point> memories() {
        List<Point> picks = new ArrayList<>();
        // 604,800,000 ms is 7 × 24 × 3600 × 1000, one week; the 86,400,000 below is one day.
        long week = System.currentTimeMillis() - 604_800_000L;
        for (Point point : list("")) {
            if (point.created >= week || point.viewed >= week) continue;
            try (Cursor cursor = getReadableDatabase().rawQuery(
                    "SELECT value,created FROM feedback WHERE point_id=?", new String[]{point.id})) {
                if (cursor.moveToFirst() && (cursor.getString(0).equals("不相关")
                        || cursor.getLong(1) > System.currentTimeMillis() - 86_400_000L)) continue;
            }
            picks.add(point);
            if (picks.size() == 4) break;
        }
        return picks;
    }

    /**
     * Links two points; a self-link is ignored, and because source and target form the key, a
     * second call for the same pair replaces the type. Only the source point is bumped.
     */
    void relation(String source, String target, String type) {
        if (source.equals(target)) return;
        ContentValues values = new ContentValues();
        values.put("source", source);
        values.put("target", target);
        values.put("type", type);
        getWritableDatabase().insertWithOnConflict("relations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        bump(source);
    }

    /**
     * Keeps one review per scope, and a new one replaces the old.
     */
    void review(String scope, int score, String notes) {
        ContentValues values = new ContentValues();
        values.put("scope", scope);
        values.put("score", score);
        values.put("notes", notes);
        values.put("created", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("reviews", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the manifest cached for this exact point and revision, or null.
     */
    String snapshotCache(String point, int revision) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT manifest FROM snapshots"
                        + " WHERE point_id=? AND revision=?",
                new String[]{point, Integer.toString(revision)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * CONFLICT_IGNORE keeps the first manifest stored for a point and revision; since any change
     * bumps the revision, the entry stays valid for that revision.
     */
    void cacheSnapshot(String point, int revision, String manifest) {
        ContentValues values = new ContentValues();
        values.put("point_id", point);
        values.put("revision", revision);
        values.put("manifest", manifest);
        getWritableDatabase().insertWithOnConflict("snapshots", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Removes a trashed point for good. The image rows are read first so their files can still be
     * found after the rows are gone.
     */
    void purge(String id) {
        Point point = get(id);
        if (point.trashed == 0) throw new IllegalStateException("请先移入回收站");
        JSONArray images = rows("images", id);
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        // All row deletions and the tombstone commit together. The files are deleted only after
        // the commit, so a failed transaction leaves both the rows and the files.
        try {
            ContentValues value = new ContentValues();
            value.put("id", id);
            database.insertWithOnConflict("tombstones", null, value, SQLiteDatabase.CONFLICT_IGNORE);
            for (String table : new String[]{
                    "candidates", "conversation", "images", "snapshots", "feedback",
                    "manifestations"})
                database.delete(table, "point_id=?", new String[]{id});
            database.delete("relations", "source=? OR target=?", new String[]{id, id});
            database.delete("sync_sources", "point_id=?", new String[]{id});
            database.delete("points", "id=?", new String[]{id});
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
        removeTree(new File(cloudDirectory(), id));
        if (point.path != null) audioFile(point).delete();
        for (int i = 0; i < images.length(); i++) new File(imageDirectory(),
                images.optJSONObject(i).optString("path")).delete();
    }

    /** Cloud paths resolve against the media folder, all others against the audio folder. */
    File audioFile(Point point) {
        // A path such as "cloud/x/a.m4a" resolves to media/cloud/x/a.m4a, and a bare name such as
        // "id.m4a" resolves to media/audio/id.m4a.
        return point.path.startsWith("cloud/")
                ? new File(audio.getParentFile(), point.path) : new File(audio, point.path);
    }

    /**
     * In-memory copy of one points row as list reads it, including the joined image captions.
     */
    static final class Point {
        String id, title, body, path, locale, analysis, summary, machine;
        String speaker, voice, domain, topic, project, expression, manual, embedding;
        String titleSource = "", titleModel = "";
        String imageContext = "";
        long created, duration, trashed, viewed;
        int revision, edited, titleEdited, titleVersion;

        /**
         * For an audio point that the user never edited and whose body is empty, the machine
         * transcript is the text; otherwise the body is, even when it is empty.
         */
        String effective() {
            return edited == 0 && path != null && body.isEmpty() ? machine : body;
        }

        /**
         * Builds the text handed on for the point: the effective text, then labelled sections for
         * image captions and for AudioUnderstanding's context of the analysis, each added only
         * when it is non-empty.
         */
        String context() {
            String audioContext = AudioUnderstanding.context(analysis);
            return effective() + (imageContext.isEmpty() ? "" : "\n\n[图片内容]\n" + imageContext)
                    + (audioContext.isEmpty() ? "" : "\n\n[音乐与现场声音]\n" + audioContext);
        }
    }
}
