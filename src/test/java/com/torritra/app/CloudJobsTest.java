/*
 * End-to-end tests of the cloud features. Each starts MainActivity through AppDriver against the
 * stub server, usually signs in and types notes, then drives sync, organizing, evaluation,
 * sign-out, generation, updates, model download, conversation, relations, naming and the Codex
 * activity. Results are checked on screen, in PointStore's database or through NetworkModel.api.
 * pick() clicks an item of the latest AlertDialog list and idles.
 */
package com.torritra.app;

import static com.torritra.app.AppDriver.await;
import static com.torritra.app.AppDriver.showing;
import static com.torritra.app.AppDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's cloud jobs against the stub server of stubs/, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
  /**
   * The cast fails if the latest dialog is not an AlertDialog.
   */
  static void pick(int index) { shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index); AppDriver.idle(); }

  @Test public void uploadedNoteComesBackAsLocalCopy() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    AppDriver.typeNote(activity, "周末去海边看日出，记下潮水的声音");
    // In the sync menu, entry 0 leads to the upload report below, 1 to a download and 2 to the
    // version list.
    tap(activity, "我的"); tap(activity, "云端同步 · 上传 / 下载"); pick(0); tap(activity, "继续");
    await("upload report", () -> showing(activity, "同步完成"));
    assertTrue(AppDriver.shown().toString(), showing(activity, "上传 1 条"));
    tap(activity, "好"); tap(activity, "云端同步 · 上传 / 下载"); pick(2);
    await("cloud versions", () -> showing(activity, "版本 1"));
    tap(activity, "另存为本机副本");
    PointStore store = new PointStore(activity, "points.db");
    // Saving the cloud version as a local copy leaves two points, both with the original text.
    await("restored copy", () -> store.list("").size() == 2);
    for (PointStore.Point point : store.list("")) assertEquals("周末去海边看日出，记下潮水的声音", point.context().trim());
  }

  /** A note edited here and, after its upload, on another device: the download keeps this edit and saves the cloud version beside it. */
  @Test public void downloadKeepsLocalEditAndSavesCloudCopy() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    AppDriver.typeNote(activity, "上传时的想法");
    tap(activity, "我的"); tap(activity, "云端同步 · 上传 / 下载"); pick(0); tap(activity, "继续");
    await("upload report", () -> showing(activity, "上传 1 条")); tap(activity, "好");
    tap(activity, "想法"); AppDriver.tapCard(activity, "上传时的想法");
    tap(activity, "•••"); pick(0);
    await("edit dialog", () -> showing(activity, "编辑想法"));
    AppDriver.fields(AppDriver.root()).get(1).setText("本机改过的想法"); tap(activity, "保存");
    PointStore store = new PointStore(activity, "points.db");
    await("the local edit", () -> store.list("本机改过").size() == 1);
    String token = new AccountSession(activity).token();
    // Stands for another device: fetch the first synced point's version by its manifest hash,
    // change the title in its payload and raise head_revision and revision from r to r+1.
    JSONObject listed = NetworkModel.api("/v1/sync/points", "GET", token, null).getJSONArray("items").getJSONObject(0);
    JSONObject other = NetworkModel.api("/v1/sync/points/" + listed.getString("point_id") + "/versions/" + listed.getString("manifest_hash"), "GET", token, null);
    other.getJSONObject("payload").getJSONArray("points").getJSONObject(0).put("accepted_title", "另一台设备的标题").put("head_revision", other.getInt("revision") + 1);
    // The argument is evaluated before the chained put changes revision, so both bumps use the
    // original r+1.
    NetworkModel.api("/v1/sync/points", "POST", token, other.put("title", "另一台设备的标题").put("revision", other.getInt("revision") + 1));
    tap(activity, "我的"); tap(activity, "云端同步 · 上传 / 下载"); pick(1); tap(activity, "继续");
    // The download must keep the local edit and store the cloud version as a separate copy, so
    // each title matches exactly one point.
    await("download report", () -> showing(activity, "保留云端副本 1 条"));
    assertEquals(1, store.list("另一台设备的标题").size());
    assertEquals(1, store.list("本机改过的想法").size());
  }

  @Test public void organizeSavesCloudSummary() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    AppDriver.typeNote(activity, "想把阳台改成小菜园");
    tap(activity, "生成标题与整理");
    await("summary", () -> showing(activity, "摘要与整理"));
    assertTrue(showing(activity, "来源：点界云端"));
  }

  /** 全部重新整理 fills the model's facets but keeps the one set by hand through 修改分类. */
  @Test public void reorganizeAllKeepsManualFacet() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    AppDriver.typeNote(activity, "计划下个月学会做面包");
    // Entry 0 of 修改分类 is the domain, which lands in the manual set checked below.
    tap(activity, "修改分类"); pick(0);
    AppDriver.fields(AppDriver.root()).get(0).setText("手工领域"); tap(activity, "保存");
    PointStore store = new PointStore(activity, "points.db");
    await("manual domain", () -> store.list("").get(0).manual.contains("domain"));
    tap(activity, "想法"); tap(activity, "整理"); pick(0); tap(activity, "继续");
    await("report", () -> showing(activity, "已整理 1 条想法"));
    PointStore.Point point = store.list("").get(0);
    // The hand-set domain survives reorganizing, while topic and expression come from the model.
    assertEquals("手工领域", point.domain);
    assertEquals("计划下个月学会做面包", point.topic);
    assertEquals("计划", point.expression);
  }

  /** 评估: the model's comment on a domain's ideas fills the form, and 保存评价 stores it with the default score 3. */
  @Test public void domainEvaluationIsSaved() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    AppDriver.typeNote(activity, "早上跑步五公里");
    tap(activity, "宇宙"); tap(activity, "评估");
    await("domains", () -> showing(activity, "分层质量评估")); pick(0);
    // The form is captured before the model call so the click below lands on this form whatever
    // dialog is latest.
    View form = AppDriver.root();
    tap(activity, "用当前模型评估");
    await("model comment", () -> AppDriver.fields(form).get(0).getText().toString().contains("早上跑步五公里"));
    AppStart.find(form, "保存评价").performClick(); AppDriver.idle();
    PointStore store = new PointStore(activity, "points.db");
    // The review row must carry the default score 3 and the model's comment.
    await("saved review", () -> { try (Cursor review = store.getReadableDatabase().rawQuery("SELECT score, notes FROM reviews", null)) { return review.moveToFirst() && review.getInt(0) == 3 && review.getString(1).contains("早上跑步五公里"); } });
  }

  /** 退出登录 clears the account here at once and revokes its token on the service. */
  @Test public void signOutRevokesToken() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    AccountSession account = new AccountSession(activity);
    String token = account.token();
    // The account entry is labelled with the account name followed by " ›".
    tap(activity, account.name() + " ›"); tap(activity, "退出登录");
    await("signed out", () -> showing(activity, "登录点界账户") && new AccountSession(activity).token().isEmpty());
    // The token is captured before sign-out; a successful call means it is not revoked yet, and
    // only a 401 ends the wait.
    await("revoked token", () -> { try { NetworkModel.api("/v1/terminal/devices", "GET", token, null); return false; } catch (NetworkModel.ServiceException refused) { return refused.status == 401; } catch (Exception other) { return false; } });
  }

  @Test public void privacyModeKeepsCloudJobsClosed() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.typeNote(activity, "只留在本机的想法");
    tap(activity, "生成标题与整理");
    // Without signing in, privacy mode refuses the cloud job.
    await("privacy notice", () -> showing(activity, "当前为隐私版"));
  }

  @Test public void manifestationAttachesGeneratedImage() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    AppDriver.typeNote(activity, "雨夜里亮着灯的书店");
    tap(activity, "显影 · 让想法成为作品"); tap(activity, "开始显影");
    PointStore store = new PointStore(activity, "points.db");
    await("generated image", () -> store.rows("images", store.list("").get(0).id).length() == 1);
  }

  @Test public void updateIsFoundOnOpeningDownloadedAndChecked() throws Exception {
    MainActivity main = AppDriver.start();
    tap(main, "我的"); tap(main, "检查更新");
    // 检查更新 only starts UpdateActivity, so it is built here from that intent.
    Intent started = shadowOf(main).getNextStartedActivity();
    UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, started).setup().get();
    await("release", () -> MainActivityTest.texts(activity.getWindow().getDecorView()).contains("发现新版本 1.1"));
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    AppStart.find(activity.getWindow().getDecorView(), "下载并安装").performClick();
    await("checked package", () -> MainActivityTest.texts(activity.getWindow().getDecorView()).contains("安装包已校验，可继续安装"));
    // Exactly one file remains, since the part file is deleted after the rename.
    File[] packages = new File(activity.getFilesDir(), "updates").listFiles();
    assertEquals(1, packages.length);
    // The system installer is handed the package through UpdatePackageProvider.
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The bytes read through the content URI must equal the stored package's length.
    try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) { assertEquals(packages[0].length(), in.readAllBytes().length); }
  }

  /** The model site serves a stand-in archive, which the pinned SHA-256 refuses before installing. */
  @Test public void speechModelDownloadIsCheckedAgainstPinnedHash() throws Exception {
    MainActivity activity = AppDriver.start();
    tap(activity, "我的"); tap(activity, "下载中文离线模型");
    // The hash refusal leaves the model reported as not installed.
    await("refusal", () -> showing(activity, "模型校验失败，请重新下载"));
    assertTrue(showing(activity, "中文离线模型未安装"));
  }

  @Test public void cloudCapabilitiesAreShown() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    tap(activity, "我的"); tap(activity, "检查云端能力");
    await("capabilities", () -> showing(activity, "\"engine\":\"stub\""));
  }

  /** 继续思考: a question is stored and answered, the answer becomes a new linked idea, and a retry with nothing waiting fails. */
  @Test public void conversationAnswersAndSettlesReply() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    AppDriver.typeNote(activity, "学做手冲咖啡");
    // The reply field is found by its hint prefix among the page's fields.
    EditText draft = AppDriver.fields(activity.getWindow().getDecorView()).stream().filter(field -> String.valueOf(field.getHint()).startsWith("继续补充")).findFirst().get();
    draft.setText("水温多少合适");
    tap(activity, "发送");
    await("answer", () -> showing(activity, "点界 · "));
    tap(activity, "重试上一条问题");
    // After the answer nothing is pending, so a retry reports that.
    await("nothing to retry", () -> showing(activity, "没有等待重试的问题"));
    tap(activity, "沉淀为新想法");
    PointStore store = new PointStore(activity, "points.db");
    await("new idea", () -> store.list("").size() == 2);
    // The new idea is linked to the original by a relation of type 延伸.
    try (Cursor links = store.getReadableDatabase().rawQuery("SELECT type FROM relations", null)) { assertTrue(links.moveToFirst()); assertEquals("延伸", links.getString(0)); }
  }

  @Test public void relatedIdeasRankByEmbeddingAndConfirmRelation() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    AppDriver.typeNote(activity, "海边的日出和潮水声");
    AppDriver.typeNote(activity, "地铁换乘的路线图");
    AppDriver.typeNote(activity, "海边潮水退去后的沙滩");
    PointStore store = new PointStore(activity, "points.db");
    // The sand note shares 海边 and 潮水 with the sunrise note, which must rank first.
    String source = store.list("沙滩").get(0).id, nearest = store.list("日出").get(0).id;
    tap(activity, "查找相关内容"); tap(activity, "继续");
    await("candidates", () -> showing(activity, "确认关系"));
    // Confirming the first candidate must record the relation to the nearest note.
    tap(activity, "确认关系"); pick(0);
    await("relation notice", () -> showing(activity, "已记录关系"));
    try (Cursor links = store.getReadableDatabase().rawQuery("SELECT target FROM relations WHERE source=?", new String[] {source})) { assertTrue(links.moveToFirst()); assertEquals(nearest, links.getString(0)); }
  }

  @Test public void regionNamingNamesStarsAndRegions() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    AppDriver.typeNote(activity, "春天在阳台种番茄");
    AppDriver.typeNote(activity, "周末去爬山看云海");
    tap(activity, "宇宙"); tap(activity, "AI 命名"); pick(0);
    await("naming report", () -> showing(activity, "已命名 "));
    // At least one name must have been given.
    assertFalse(showing(activity, "已命名 0 "));
    tap(activity, "省市区");
    // The 省市区 list shows a region named after the first note, with one entry.
    assertTrue(AppDriver.shown().toString(), AppDriver.shown().stream().anyMatch(name -> name.startsWith("春天在阳台种番茄") && name.contains("省 · 1 条")));
  }

  /** Signs in, describes a picture on 图片 and taps 生成图片. */
  static MainActivity generating(String prompt) throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    tap(activity, "图片");
    AppDriver.fields(activity.getWindow().getDecorView()).get(0).setText(prompt);
    tap(activity, "生成图片");
    return activity;
  }

  @Test public void generatedImageIsSavedToGallery() throws Exception {
    MainActivity activity = generating("黄昏的灯塔");
    await("generated image", () -> showing(activity, "实际生成模型："));
    tap(activity, "保存到相册");
    await("saved", () -> showing(activity, "已保存到相册"));
    // Exactly one image must be in MediaStore after saving.
    try (Cursor saved = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) { assertEquals(1, saved.getCount()); }
  }

  @Test public void imageGenerationIsCancelledOnServer() throws Exception {
    MainActivity activity = generating("雾里的渡口");
    await("queued job", () -> showing(activity, "生成状态：queued"));
    tap(activity, "取消生成");
    // The imageJob preference is removed once the cancel is confirmed.
    await("cancel confirmed", () -> !activity.getSharedPreferences("torritra", 0).contains("imageJob"));
    assertFalse(showing(activity, "实际生成模型："));
  }

  /** 特权 Codex drives the stand-in Mac of stubs/: a new session runs an instruction once it is allowed. */
  @Test public void privilegedCodexRunsAnAllowedInstruction() throws Exception {
    MainActivity main = AppDriver.start();
    AppDriver.signIn(main);
    tap(main, "特权 Codex · 连接我的 Mac");
    var controller = Robolectric.buildActivity(PrivilegedCodexActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    PrivilegedCodexActivity codex = controller.get();
    var state = PrivilegedCodexActivity.class.getDeclaredField("state"); state.setAccessible(true);
    // The activity's private state is polled until one Mac is listed.
    await("the Mac list", () -> { try { return ((JSONObject) state.get(codex)).getJSONArray("devices").length() == 1; } catch (Exception e) { return false; } });
    tap(codex, "选择 Mac"); pick(0);
    await("the session picker", () -> showing(codex, "请选择历史会话或新建对话"));
    tap(codex, "新建");
    await("the new session", () -> showing(codex, "可以发送指令"));
    AppDriver.fields(codex.getWindow().getDecorView()).get(0).setText("整理下载文件夹");
    tap(codex, "发送");
    // The instruction waits for approval; 允许这一次 allows it once.
    tap(codex, "需要确认 · 查看详情"); tap(codex, "允许这一次");
    await("the reply card", () -> showing(codex, "Codex\n已运行 echo '整理下载文件夹'，输出：整理下载文件夹") && showing(codex, "已完成"));
    assertTrue(showing(codex, "执行命令\necho '整理下载文件夹'\n整理下载文件夹"));
    tap(codex, "断开");
    await("disconnected", () -> showing(codex, "已断开本机连接"));
    controller.pause();
  }
}
