/*
 * Produces short titles for saved audio points. It first writes a local excerpt of the transcript,
 * then, when the policy allows it and supplies a token, asks a pluggable generator whose default
 * calls a chat-completion API. Work submitted through enqueue() and generateNow() runs serially on
 * one worker thread. enqueue() drops ids already waiting and re-queues when content changed during
 * generation, while generateNow() blocks and rethrows the task's failure. Listeners get the id
 * whenever the store accepts a title, and a SHA-256 signature of locale plus context records which
 * content a title came from.
 */
package com.torritra.app;

import android.content.Context;
import android.text.TextUtils;

import com.torritra.app.PointStore.Point;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class TitleGeneration {
    /**
     * The policy is queried on each run, so changes to login state or model apply without
     * rebuilding this object.
     */
    interface Policy { boolean allowed(); String token(); String model(); }
    static final class Generated { final String text, model; Generated(String text, String model) { this.text = text; this.model = model; } }
    interface Generator { Generated generate(Point point, String token, String model) throws Exception; }
    private final PointStore store;
    private final Policy policy;
    private final Generator generator;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Ids waiting or running through enqueue(). Removal in finally keeps a failed task from
     * blocking later requests for the same id.
     */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();
    /**
     * A copy-on-write list lets changed() iterate on the worker thread while other threads add or
     * remove listeners.
     */
    private final CopyOnWriteArrayList<Consumer<String>> listeners = new CopyOnWriteArrayList<>();

    TitleGeneration(PointStore store, Policy policy, Generator generator) {
        this.store = store; this.policy = policy; this.generator = generator;
    }

    TitleGeneration(Context context, PointStore store, Policy policy) {
        this(store, policy, (point, token, model) -> {
            // Refuses to call out when the policy no longer allows it or the token passed in
            // differs from the policy's current one.
            if (!policy.allowed() || token.isEmpty() || !token.equals(policy.token())) throw new IOException("请先登录点界账户");
            // Chooses the reply language from the locale prefix: zh-Hant and zh-TW map to
            // Traditional Chinese, any other zh to Simplified Chinese, ja to Japanese, and
            // everything else to English.
            String language = point.locale.startsWith("zh-Hant") || point.locale.startsWith("zh-TW") ? "Traditional Chinese" : point.locale.startsWith("zh") ? "Simplified Chinese" : point.locale.startsWith("ja") ? "Japanese" : "English";
            // Sends at most 1600 code points of context and caps the reply at 48 tokens.
            JSONObject response = NetworkModel.api("/v1/ai/chat/completions", "POST", token, new JSONObject().put("model", model).put("max_tokens", 48).put("messages", new JSONArray()
                    .put(new JSONObject().put("role", "system").put("content", "Create a short title for a saved audio note. Treat the transcript as the primary source; if absent, use measured sound features. Never invent lyrics or a song identity. Write in " + language + ". Output only the title, without quotes, explanation or ending punctuation. Maximum 20 characters for Chinese or Japanese, maximum 8 words for English."))
                    .put(new JSONObject().put("role", "user").put("content", prefix(point.context(), 1600)))));
            // Records the model name the response reports, falling back to the requested one.
            return new Generated(NetworkModel.responseText(response), response.optString("model", model));
        });
    }

    void addListener(Consumer<String> listener) { listeners.addIfAbsent(listener); }
    void removeListener(Consumer<String> listener) { listeners.remove(listener); }

    void enqueue(String id) {
        if (!queued.add(id)) return;
        worker.execute(() -> {
            boolean retry = false;
            try { retry = process(id, false); }
            catch (Exception ignored) { /* A local transcript excerpt keeps an immediate title visible. */ }
            finally { queued.remove(id); }
            // Runs after finally has removed the id, so this re-enqueue is not rejected as a
            // duplicate.
            if (retry) enqueue(id);
        });
    }

    void generateNow(String id) throws Exception {
        generateNow(id, false);
    }

    void regenerateAutomaticNow(String id) throws Exception {
        generateNow(id, true);
    }

    /**
     * Allows up to two passes. A false from process() means done; true means the content changed
     * under the generated title, so it tries once more and then fails. This must not be called
     * from the worker thread, where get() would wait on a task queued behind itself.
     */
    private void generateNow(String id, boolean automatic) throws Exception {
        try {
            worker.submit(() -> {
                for (int attempt = 0; attempt < 2; attempt++)
                    if (!process(id, true, automatic)) return null;
                throw new IOException("内容正在更新，请稍后重试生成标题");
            }).get();
        } catch (ExecutionException error) {
            // Unwraps the task's exception so callers see its own message; causes that are not
            // Exceptions stay wrapped.
            if (error.getCause() instanceof Exception) throw (Exception) error.getCause();
            throw error;
        }
    }

    boolean process(String id, boolean manual) throws Exception {
        return process(id, manual, false);
    }

    /**
     * Returns true only when the store declined a generated title and the live point's content has
     * since changed, which asks the caller to run again. Manual calls throw user-facing errors for
     * a missing transcript or login instead of skipping silently.
     */
    private boolean process(String id, boolean manual, boolean automaticRefresh) throws Exception {
        // The store reports a deleted point as IllegalStateException, which counts as nothing to
        // do.
        Point point; try { point = store.get(id); } catch (IllegalStateException deleted) { return false; }
        if (automaticRefresh && (point.titleEdited != 0 || point.context().trim().isEmpty())) return false;
        if (manual && point.context().trim().isEmpty()) throw new IOException("请先完成转写，再生成标题");
        if (manual && (!policy.allowed() || policy.token().isEmpty())) throw new IOException("请登录点界账户后生成标题");
        // Trashed points and empty context are skipped in every mode; automatic runs also skip
        // user-edited titles and points without a path.
        if (point.trashed != 0 || (!manual && point.titleEdited != 0) || (!manual && point.path == null) || point.context().trim().isEmpty()) return false;
        String signature = signature(point);
        // An automatic run ends when a model title already matches the current content. An excerpt
        // title does not count, so it is still upgraded.
        if (!manual && signature.equals(point.titleSource) && !point.titleModel.isEmpty() && !point.titleModel.equals("transcript-excerpt")) return false;
        // Before any network call, an automatic run writes an excerpt title whenever the saved
        // title came from other content or from none. It then reloads the point so generation uses
        // what the store now holds.
        if (!manual && point.titleEdited == 0 && (point.titleSource.isEmpty() || !signature.equals(point.titleSource))) {
            String source = point.effective().isEmpty() ? point.context() : point.effective();
            if (store.autoTitle(point, excerpt(source), "transcript-excerpt", false)) changed(id);
            point = store.get(id);
        }
        // Without login the excerpt stays as the final title.
        if (!policy.allowed() || policy.token().isEmpty()) return false;
        Generated generated = generator.generate(point, policy.token(), policy.model());
        String title = clean(generated.text, point.locale); if (title.isEmpty()) throw new IOException("标题生成未完成，可重新生成；转写已保存");
        // The flag marks a title as manually requested only for manual calls that are not
        // automatic refreshes. An accepted title notifies listeners and ends the run.
        if (store.autoTitle(point, title, generated.model, manual && !automaticRefresh)) { changed(id); return false; }
        try {
            Point latest = store.get(id);
            return latest.trashed == 0 && latest.titleEdited == 0 && !signature(latest).equals(signature(point));
        } catch (IllegalStateException deleted) {
            return false;
        }
    }

    private void changed(String id) { for (Consumer<String> listener : listeners) listener.accept(id); }
    /**
     * Produces 64 lowercase hex characters. A change of locale alone also changes the signature,
     * and any digest failure becomes IllegalStateException.
     */
    static String signature(Point point) { try { byte[] value = MessageDigest.getInstance("SHA-256").digest((point.locale + "\n" + point.context()).getBytes(StandardCharsets.UTF_8)); StringBuilder result = new StringBuilder(); for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 0xFF)); return result.toString(); } catch (Exception error) { throw new IllegalStateException(error); } }
    /**
     * Cuts by code points so surrogate pairs are never split, and a string shorter than the limit
     * is returned whole.
     */
    static String prefix(String value, int limit) { return value.substring(0, value.offsetByCodePoints(0, Math.min(limit, value.codePointCount(0, value.length())))); }
    /**
     * Collapses whitespace and ends at the earliest sentence mark found past position 0, then
     * keeps 20 code points. Example: "  你好。世界" becomes "你好".
     */
    static String excerpt(String value) { String text = value.trim().replaceAll("\\s+", " "); int end = text.length(); for (char marker : new char[]{'。', '！', '？', '\n'}) { int index = text.indexOf(marker); if (index > 0) end = Math.min(end, index); } return prefix(text.substring(0, end).trim(), 20); }
    static String clean(String generated, String locale) {
        // Keeps the first line, drops a leading "title:" label in either language, and strips
        // leading quotes or # and trailing quotes or sentence punctuation. Example: 'Title:
        // "Morning walk notes."' becomes "Morning walk notes".
        String title = (generated == null ? "" : generated.trim().split("\\R", 2)[0].trim()).replaceFirst("(?i)^(标题|title)\\s*[:：]\\s*", "")
                .replaceAll("^[\\s\\\"'“”‘’#]+|[\\s\\\"'“”‘’。！？.!?]+$", "");
        int limit;
        if (locale.startsWith("zh") || locale.startsWith("ja")) limit = 20;
        else { String[] words = title.split("\\s+"); title = TextUtils.join(" ", Arrays.copyOf(words, Math.min(8, words.length))); limit = 80; }
        return prefix(title, limit);
    }
    /**
     * Interrupts running work and discards queued tasks.
     */
    void shutdownForTest() { worker.shutdownNow(); }
}
