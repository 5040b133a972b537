package com.torritra.app;

import static com.torritra.app.AppDriver.await;
import static com.torritra.app.AppDriver.showing;
import static com.torritra.app.AppDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's cloud jobs against the stub server of stubs/, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
  static void pick(int index) { shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index); AppDriver.idle(); }

  @Test public void uploadedNoteComesBackAsLocalCopy() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    AppDriver.typeNote(activity, "周末去海边看日出，记下潮水的声音");
    tap(activity, "我的"); tap(activity, "云端同步 · 上传 / 下载"); pick(0); tap(activity, "继续");
    await("upload report", () -> showing(activity, "同步完成"));
    assertTrue(AppDriver.shown().toString(), showing(activity, "上传 1 条"));
    tap(activity, "好"); tap(activity, "云端同步 · 上传 / 下载"); pick(2);
    await("cloud versions", () -> showing(activity, "版本 1"));
    tap(activity, "另存为本机副本");
    PointStore store = new PointStore(activity, "points.db");
    await("restored copy", () -> store.list("").size() == 2);
    for (PointStore.Point point : store.list("")) assertEquals("周末去海边看日出，记下潮水的声音", point.context().trim());
  }

  @Test public void organizeSavesCloudSummary() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    AppDriver.typeNote(activity, "想把阳台改成小菜园");
    tap(activity, "生成标题与整理");
    await("summary", () -> showing(activity, "摘要与整理"));
    assertTrue(showing(activity, "来源：点界云端"));
  }

  @Test public void privacyModeKeepsCloudJobsClosed() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.typeNote(activity, "只留在本机的想法");
    tap(activity, "生成标题与整理");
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
    Intent started = shadowOf(main).getNextStartedActivity();
    UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, started).setup().get();
    await("release", () -> MainActivityTest.texts(activity.getWindow().getDecorView()).contains("发现新版本 1.1"));
    AppStart.find(activity.getWindow().getDecorView(), "下载并安装").performClick();
    await("checked package", () -> MainActivityTest.texts(activity.getWindow().getDecorView()).contains("安装包已校验，可继续安装"));
    assertEquals(1, new File(activity.getFilesDir(), "updates").list().length);
  }

  /** The model site serves a stand-in archive, which the pinned SHA-256 refuses before installing. */
  @Test public void speechModelDownloadIsCheckedAgainstPinnedHash() throws Exception {
    MainActivity activity = AppDriver.start();
    tap(activity, "我的"); tap(activity, "下载中文离线模型");
    await("refusal", () -> showing(activity, "模型校验失败，请重新下载"));
    assertTrue(showing(activity, "中文离线模型未安装"));
  }

  @Test public void cloudCapabilitiesAreShown() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    tap(activity, "我的"); tap(activity, "检查云端能力");
    await("capabilities", () -> showing(activity, "\"engine\":\"stub\""));
  }
}
