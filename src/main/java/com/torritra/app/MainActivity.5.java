/*
 * Provides the menu-driven screens for cloud upload and download, cloud version browsing,
 * model-based reclassification, cleanup of duplicate or blank ideas, idea filters, manual facet
 * edits, review of recorded frames and picking a manifestation lens. Most actions open a choose,
 * confirm or input dialog first, run their store, network or decode work off the UI thread, and
 * re-render afterwards. The test-mode flag and the account id and token are checked before any
 * cloud work starts. The speaker and voice filter strings persist across renders until filter()
 * clears them.
 */
package com.torritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    private SharedPreferences prefs;
    private Runtime rt;

    private LinearLayout content; private TextView title;
    /**
     * Blocks cloud sync in cloudPage and startSync, and also makes the syncClient guard predicate
     * false.
     */
    private boolean testMode;

    /**
     * Opaque ARGB colours: INK for primary labels and MUTED for secondary and placeholder text.
     */
    private int INK = 0xFFF2F2F7, MUTED = 0xFF98989F;

    /**
     * An empty string means the filter is off; each non-empty value is set by filter() before
     * render().
     */
    private String voiceFilter="", speakerFilter="";

    /**
     * The test-mode check runs before requireCloud, so test mode shows its own notice. Choice
     * indexes 0, 1 and 2 map to upload, download and browsing.
     */
    private void cloudPage() {
        if (testMode) { notice("测试库不参与云端同步，请先退出测试模式"); return; }
        if (!requireCloud()) return;
        choose("云端同步", new String[]{"↑ 上传到云端", "↓ 下载到本机", "查看云端想法与版本"}, i -> {
            if (i == 0) startSync(true); if (i == 1) startSync(false);
            if (i == 2) browseCloud();
        });
    }

    /**
     * The predicate compares against the id and token captured when sync started, so it turns
     * false if test mode turns on, cloud() fails, or the signed-in account or token changes later.
     */
    private CloudSync syncClient(String user, String token) {
        return new CloudSync(rt.store).guarded(() -> !testMode && cloud()
                && user.equals(rt.account.id()) && token.equals(rt.account.token()));
    }

    /**
     * The account is read before the confirm dialog, so the work is bound to the account that was
     * active when the user was asked.
     */
    private void startSync(boolean upload) {
        if (testMode) { notice("测试库不参与云端同步，请先退出测试模式"); return; }
        if (!requireCloud()) return;
        String user = rt.account.id(), token = rt.account.token();
        confirm(upload ? "上传到云端？" : "下载到本机？", upload
                ? "将本机想法、原音、图片和对话保存到当前点界账户。云端保留版本记录。"
                : "下载当前账户每条想法的最新版本。本机也有修改时保留云端副本，不自动覆盖或删除本机内容。", () -> {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(upload ? "正在准备上传…" : "正在读取云端…");
            // The dialog cannot be dismissed by back or an outside tap, so the pause button is the
            // only way to stop it. The one-slot array lets that button's lambda, which exists
            // before submit returns, reach the Future; cancel(true) interrupts the worker.
            pd.setCancelable(false); Future<?>[] ref = new Future<?>[1];
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, "暂停", (d, w) -> { if (ref[0] != null) ref[0].cancel(true); });
            show(pd);
            ref[0] = rt.io.submit(() -> {
                try {
                    CloudSync s = syncClient(user, token);
                    Consumer<String> progress = m -> ui(() -> pd.setMessage(m));
                    CloudSync.Report r = upload ? s.uploadAll(user, token, progress)
                            : s.downloadAll(user, token, progress);
                    // The dialog is dismissed before render and the report message, so the result
                    // dialog is not hidden behind it.
                    ui(() -> { pd.dismiss(); render(); message("同步完成", r.message()); });
                } catch(Exception e){
                    // 暂停状态需在工作线程上判断，界面线程不会被中断
                    boolean paused = Thread.currentThread().isInterrupted() || (ref[0] != null && ref[0].isCancelled());
                    // Errors that are not a pause are shown through safeError, not as raw
                    // exceptions.
                    ui(() -> { pd.dismiss();
                    notice(paused ? "同步已暂停，已完成的内容保留" : safeError(e)); }); }
            });
        });
    }

    private void browseCloud() {
        if (!requireCloud()) return;
        String user = rt.account.id(), token = rt.account.token();
        // Each element of the returned array is read as an object with title, revision and
        // preview; missing fields become empty strings or 0 through the opt getters.
        task("正在读取云端版本…", () -> syncClient(user, token).versions(token), arr -> {
            LinearLayout l = col();
            for(int i=0;i<arr.length();i++){
                JSONObject o=arr.optJSONObject(i); LinearLayout c=card(l);
                c.addView(label(o.optString("title")+" · 版本 "+o.optInt("revision"),17,INK));
                c.addView(label(o.optString("preview"),14,MUTED));
                // The result kind picks the notice: skipped, deleted, conflict or, for any other
                // kind, a plain success.
                c.addView(link("下载到本机", () -> task("正在下载完整想法…", () ->
                        syncClient(user, token).download(o, user, token), r -> { render(); notice(
                        r.kind.equals("skipped") ? "此版本已下载，本机内容保持不变" :
                        r.kind.equals("deleted") ? "本机已删除或移入回收站，未自动恢复" :
                        r.kind.equals("conflict") ? "已保留为云端副本，本机修改保持不变" : "已下载到想法页"); })));
                // This call passes an extra true, and its notice always reports that a new local
                // idea was saved.
                c.addView(link("另存为本机副本", () -> task("正在下载云端副本…", () ->
                        syncClient(user, token).download(o, user, token, true), r -> { render(); notice("已作为新想法保存在本机"); })));
            }
            // With an empty array the loop adds no cards, so a placeholder label stands in.
            if(arr.length()==0)l.addView(label("还没有上传的想法",18,MUTED));
            ScrollView s=new ScrollView(this);s.addView(l); show(new AlertDialog.Builder(this).setTitle("云端想法与版本").setView(s).setPositiveButton("完成",null).create());
        });
    }

    private void organization() {
        choose("全部重新整理与回收站", new String[]{"全部重新整理", "完全重复 / 空白候选", "回收站", "上传全部想法"}, i -> {
            // Index 2 clears the content and sets the title before ideasPage(true) fills the trash
            // view. Index 3 reuses startSync, so its test-mode and cloud checks still apply.
            if(i==0)reorganize(); if(i==1)cleanupCandidates(); if(i==2){content.removeAllViews();title.setText("回收站");ideasPage(true);} if(i==3)startSync(true);
        });
    }

    private void trashMenu(PointStore.Point p){
        // Restoring passes false to trash, while a permanent purge first needs a confirmation;
        // both reload the list with loadIdeas(true).
        choose("回收站 · "+p.title,new String[]{"恢复想法","永久删除"},i->{if(i==0)db(()->{rt.store.trash(p.id,false);return true;},b->loadIdeas(true)); else confirm("永久删除？","此记录的原音、图片和文字将从本机永久删除，无法恢复。",()->db(()->{rt.store.purge(p.id);return true;},b->loadIdeas(true)));});
    }

    private void cleanupCandidates(){
        // Only ideas without a path and with no image rows are considered. The list is reversed,
        // so the first text seen in that order stays out and later exact repeats become
        // candidates. With reversed texts "a", "a" and "  ", the second "a" and the blank one are
        // listed.
        db(()->{List<PointStore.Point>c=new ArrayList<>();Set<String>t=new HashSet<>();List<PointStore.Point>all=rt.store.list("");Collections.reverse(all);
            for(PointStore.Point p:all){String x=p.effective().trim();if(p.path==null&&rt.store.rows("images",p.id).length()==0&&(x.isEmpty()||!t.add(x)))c.add(p);}return c;},c->{
            if(c.isEmpty()){message("没有发现候选","只识别完全重复的文字或空白记录，不自动清理相似内容。");return;}
            // Every box starts unchecked; confirming with none checked trashes nothing but still
            // re-renders.
            String[]items=new String[c.size()];boolean[]checked=new boolean[c.size()];for(int j=0;j<c.size();j++)items[j]=c.get(j).title;
            new AlertDialog.Builder(this).setTitle("选择移入回收站的候选").setMultiChoiceItems(items,checked,(d,idx,v)->checked[idx]=v)
                    .setNegativeButton("取消",null).setPositiveButton("移入回收站",(d,w)->db(()->{for(int j=0;j<checked.length;j++)if(checked[j])rt.store.trash(c.get(j).id,true);return true;},b->render())).show();
        });
    }

    private void filter() {
        choose("筛选想法", new String[]{"全部录音与想法", "说话人"+(speakerFilter.isEmpty()?"":"："+speakerFilter), "声音状态"+(voiceFilter.isEmpty()?"":"："+voiceFilter)}, i -> {
            if(i==0){speakerFilter="";voiceFilter="";render();}
            // The TreeSet drops duplicate speakers and sorts them. The extra first entry maps to
            // an empty filter, so index j picks names2 entry j.
            if(i==1)db(()->rt.store.list(""),all->{Set<String>names=new TreeSet<>();for(PointStore.Point p:all)if(!p.speaker.isEmpty())names.add(p.speaker);List<String>names2=new ArrayList<>();names2.add("不限说话人");names2.addAll(names);choose("说话人",names2.toArray(new String[0]),j->{speakerFilter=j==0?"":names2.get(j);render();});});
            if(i==2){String[]s={"不限声音状态","平静","激动","低落","紧张","未标注"};choose("声音状态",s,j->{voiceFilter=j==0?"":s[j];render();});}
        });
    }

    private void editFacets(PointStore.Point p) {
        String[] names={"domain","topic","project","expression"}, labels={"知识领域","主题","项目","表达性质"};
        // names and labels are parallel arrays, so index i picks both the field key and its
        // current value.
        choose("独立分类标注", labels, i -> input(labels[i], new String[]{p.domain, p.topic, p.project, p.expression}[i], v -> db(() -> {
            // The edited key is added to the comma list in manual, so reorganize later skips it;
            // LinkedHashSet keeps the existing order and ignores a repeated key.
            rt.store.field(p.id, names[i], v); Set<String> m=new LinkedHashSet<>(Arrays.asList(p.manual.split(","))); m.add(names[i]);
            rt.store.field(p.id, "manual", TextUtils.join(",", m)); return true;
        }, b -> render())));
    }

    private void reorganize() {
        if (!requireCloud()) return;
        confirm("全部重新整理？", "使用当前云端模型更新自动标题、知识领域与主题；保留手动标题和人工标注。已完成的条目会逐条保存，取消不会撤销已完成部分。", () -> task("正在逐条重新整理…", () -> {
            new SemanticIndex(this); int n=0; for(PointStore.Point p:rt.store.list("")){
                // Checked between ideas, so each idea already written stays saved when the task
                // stops.
                if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("已停止整理，已完成的内容已保存");
                JSONArray m=new JSONArray().put(new JSONObject().put("role","user").put("content",p.context()));
                String raw=NetworkModel.responseText(NetworkModel.chat(rt.account.token(),languageModel(),
                    "为想法生成分类。只输出JSON对象，字段 domain（知识领域的名称）、topic（具体主题）、expression（问题/设想/计划/经验与观察/总结与方法/感受）。不要生成项目。人工标注不可覆盖。",m));
                // Takes the text from the first '{' to the last '}', so wording around the JSON is
                // tolerated; with no braces the whole run stops with an IOException.
                int a=raw.indexOf('{'),b=raw.lastIndexOf('}');if(a<0||b<a)throw new IOException("模型分类格式异常");
                JSONObject out=new JSONObject(raw.substring(a,b+1)); String[] f={"domain","topic","expression"};
                // Keys listed in manual are never overwritten; a key missing from the reply is
                // stored as an empty string.
                for(String k:f) if(!Arrays.asList(p.manual.split(",")).contains(k)) rt.store.field(p.id,k,out.optString(k));
                rt.titles.regenerateAutomaticNow(p.id); n++;
            } return n; }, n -> { notice("已整理 "+n+" 条想法"); render(); }));
    }

    private void reviewFrames(String id, List<byte[]> frames) {
        // Parallel to frames and all true at first, so every frame is saved unless the user
        // unchecks it.
        boolean[] keep = new boolean[frames.size()]; Arrays.fill(keep, true);
        ScrollView scroll = new ScrollView(this); LinearLayout l = col(); l.setPadding(dp(16),dp(8),dp(16),dp(8)); scroll.addView(l);
        for(int i=0;i<frames.size();i++) {
            final int n=i; LinearLayout c=col(); l.addView(c); CheckBox check=new CheckBox(this); check.setText("画面 "+(n+1)); check.setChecked(true);
            check.setOnCheckedChangeListener((v,k)->keep[n]=k); c.addView(check);
            // 预览图在后台线程解码。
            ImageView preview=new ImageView(this);preview.setContentDescription("录音画面 "+(n+1));
            preview.setAdjustViewBounds(true);preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            c.addView(preview,new LinearLayout.LayoutParams(-1,dp(180)));
            // Tapping the preview toggles the checkbox, which updates keep through its listener.
            preview.setOnClickListener(v->check.setChecked(!check.isChecked()));
            rt.downloads.execute(()->{try{Bitmap b=PhotoDecoder.fromBytes(frames.get(n),512);ui(()->preview.setImageBitmap(b));}
                catch(IOException x){ui(()->check.setText("画面 "+(n+1)+" · 预览不可用"));}});
        }
        show(new AlertDialog.Builder(this).setTitle("保留录音画面").setView(scroll).setNegativeButton("不保留", null)
                .setPositiveButton("保存所选", (d,w)->task("正在保存画面…", () -> { for(int i=0;i<frames.size();i++) if(keep[i]) rt.store.addImage(id,frames.get(i),"录音相机");
                return id; }, this::open)).create());
    }

    private void manifest(PointStore.Point p){
        LinearLayout l=col();l.setPadding(dp(20),dp(12),dp(20),dp(12));l.addView(label("换一种方式，重遇这段回忆",18,INK));
        // indexOf gives -1 for a stored id that is not in IDS, and Math.max clamps that to the
        // first lens.
        int[]choice={Math.max(0,Arrays.asList(ManifestationLens.IDS).indexOf(prefs.getString("manifestationLens","original")))};
        l.addView(spinner(ManifestationLens.NAMES,choice[0],i->choice[0]=i));
        show(new AlertDialog.Builder(this).setTitle("显影").setView(l).setNegativeButton("取消", null)
            .setPositiveButton("开始显影",(d,w)->{String a=ManifestationLens.id(choice[0]);prefs.edit().putString("manifestationLens",a).apply();manifest(p,a);}).create());
    }
}
