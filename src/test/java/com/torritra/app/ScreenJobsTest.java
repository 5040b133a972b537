/*
 * Walks each page of MainActivity through AppDriver: start and type notes, tap labelled views,
 * answer chooser dialogs by index with CloudJobsTest.pick, then wait until the screen shows the
 * outcome. Many tests also open a PointStore on "points.db" to check what was saved, trashed or
 * restored, since the screen alone can lag behind or show a dialog's own copy. Each test builds
 * its own activity; the test-mode and universe tests build a second one to check what survives a
 * switch or a recreation.
 */
package com.torritra.app;

import static com.torritra.app.AppDriver.await;
import static com.torritra.app.AppDriver.showing;
import static com.torritra.app.AppDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.torritra.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Each screen's jobs, walked from MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
  /** Waits for 宇宙's map, which the page adds once the notes are read, and returns it. */
  static UniverseCanvas universe(MainActivity activity) throws Exception {
    // The second lookup runs only after the wait, so get(0) has a canvas to return.
    await("universe canvas", () -> !AppDriver.views(activity.getWindow().getDecorView(), UniverseCanvas.class).isEmpty());
    return AppDriver.views(activity.getWindow().getDecorView(), UniverseCanvas.class).get(0);
  }

  @Test public void firstRunAsksForUsageMode() throws Exception {
    StubServer.start();
    // Only the language is set before the activity is built, so the first-run usage-mode question
    // is what appears.
    RuntimeEnvironment.getApplication().getSharedPreferences("torritra", 0).edit().putInt("appLanguage", 1).commit();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    AppDriver.idle();
    assertTrue(showing(activity, "隐私版 · 原音与转写在本机"));
    // Option 0 is the privacy mode: it sets configured and writes cloud as false; the read
    // defaults to true, so assertFalse proves the false was stored rather than absent.
    CloudJobsTest.pick(0);
    assertTrue(activity.getSharedPreferences("torritra", 0).getBoolean("configured", false));
    assertFalse(activity.getSharedPreferences("torritra", 0).getBoolean("cloud", true));
  }

  @Test public void ideasListSearchesSavedNotes() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.typeNote(activity, "明天早起去菜市场买新鲜的番茄");
    AppDriver.typeNote(activity, "读完那本关于海洋的书");
    tap(activity, "想法");
    await("both notes", () -> showing(activity, "番茄") && showing(activity, "海洋"));
    // The first field on the ideas page is the search box; setting its text filters the list
    // without a separate submit.
    AppDriver.fields(activity.getWindow().getDecorView()).get(0).setText("海洋");
    await("the matching note only", () -> showing(activity, "海洋") && !showing(activity, "番茄"));
  }

  @Test public void detailEditsNoteText() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.typeNote(activity, "第一版的想法");
    tap(activity, "•••"); CloudJobsTest.pick(0);
    await("edit dialog", () -> showing(activity, "编辑想法"));
    // The note body is the second field in the edit dialog's root.
    EditText body = AppDriver.fields(AppDriver.root()).get(1);
    body.setText("改过的想法");
    tap(activity, "保存");
    // The dialog's own field shows the new text at once, so wait for the store, then for the page.
    PointStore store = new PointStore(activity, "points.db");
    // trim() allows for whitespace that the store may keep around the text.
    await("the saved edit", () -> store.list("").get(0).context().trim().equals("改过的想法"));
    // The page check counts only once AppDriver.root() gives null, so the match comes from the
    // page and not the dialog's field.
    await("edited text on the page", () -> AppDriver.root() == null && showing(activity, "改过的想法"));
  }

  @Test public void detailMovesNoteToTrash() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.typeNote(activity, "要丢掉的想法");
    // Option 2 of the ••• menu moves the note to the trash; 继续 confirms it.
    tap(activity, "•••"); CloudJobsTest.pick(2); tap(activity, "继续");
    await("empty list", () -> showing(activity, "还没有想法"));
    // The true flag lists trashed notes, so the one note sits in the trash and not gone.
    assertEquals(1, new PointStore(activity, "points.db").list("", true).size());
  }

  @Test public void universeDrawsSavedNotes() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.typeNote(activity, "星空下的露营");
    tap(activity, "宇宙");
    // The map is drawn once at its laid-out size before 分类 switches to the facet view.
    ImageJobsTest.drawn(universe(activity));
    tap(activity, "分类");
    await("facet view", () -> showing(activity, "分类"));
  }

  @Test public void imagesPageShowsManifestations() throws Exception {
    MainActivity activity = AppDriver.start();
    tap(activity, "图片");
    await("images page", () -> showing(activity, "图片生成"));
  }

  @Test public void testModeUsesSeparateLibrary() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.typeNote(activity, "正式资料里的想法");
    tap(activity, "宇宙"); tap(activity, "测试");
    // A second activity built after 测试 opens the separate test library, which holds none of the
    // main library's note, hence "0 条".
    MainActivity test = Robolectric.buildActivity(MainActivity.class).setup().get();
    await("test mode line", () -> showing(test, "测试模式 · 独立资料库 · 0 条"));
    tap(test, "清空"); tap(test, "继续");
    await("cleared", () -> showing(test, "测试库已清空"));
    // Clearing the test library leaves the main library's one note in place.
    assertEquals(1, new PointStore(test, "points.db").list("").size());
  }

  @Test public void trashRestoresNote() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.typeNote(activity, "丢了又找回的想法");
    tap(activity, "•••"); CloudJobsTest.pick(2); tap(activity, "继续");
    await("empty list", () -> showing(activity, "还没有想法"));
    // Option 2 of 整理 opens the trash; tapping the card and picking option 0 restores the note.
    tap(activity, "整理"); CloudJobsTest.pick(2);
    await("trash", () -> showing(activity, "回收站") && showing(activity, "丢了又找回的想法"));
    AppDriver.tapCard(activity, "丢了又找回的想法"); CloudJobsTest.pick(0);
    await("empty trash", () -> showing(activity, "回收站为空"));
    assertEquals(1, new PointStore(activity, "points.db").list("").size());
  }

  @Test public void universeSearchFocusesNoteAcrossRecreation() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.typeNote(activity, "星空下的露营");
    AppDriver.typeNote(activity, "山顶上的日落");
    PointStore store = new PointStore(activity, "points.db");
    await("the searchable note", () -> !store.list("山顶").isEmpty());
    String id = store.list("山顶").get(0).id;
    tap(activity, "宇宙");
    UniverseCanvas canvas = universe(activity);
    UniverseScene.Planet planet = canvas.scene.owner.get(id);
    // Clustered once at zoom 1 before the search, the same call the assertion repeats after the
    // note is found.
    canvas.scene.clusters(planet, 1);
    tap(activity, "搜索");
    AppDriver.fields(AppDriver.root()).get(0).setText("山顶");
    // 保存 submits the query typed into the search dialog.
    tap(activity, "保存");
    // Option 0 takes the first search result, which focuses the camera on that note.
    await("search results", () -> showing(activity, "搜索定位")); CloudJobsTest.pick(0);
    assertEquals(id, canvas.state.focused);
    // Found, the note stands alone even at a zoom that merges the rest of its planet.
    assertTrue(canvas.scene.clusters(planet, 1).stream().anyMatch(cluster -> cluster.members.size() == 1 && cluster.members.get(0).point.id.equals(id)));
    // Recreated, as on rotation, the universe keeps its camera on the found note.
    UniverseCanvas restored = universe(AppDriver.controller.recreate().get());
    assertEquals(id, restored.state.focused);
    // The camera target must equal the one before recreation, not just the focused id.
    assertEquals(canvas.state.target, restored.state.target);
  }

  /** 完全重复 / 空白候选 lists the later exact repeat; the checked candidate goes to the trash. */
  @Test public void cleanupMovesExactRepeatToTrash() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.typeNote(activity, "重复的想法");
    AppDriver.typeNote(activity, "重复的想法");
    AppDriver.typeNote(activity, "不重复的想法");
    tap(activity, "想法"); tap(activity, "整理"); CloudJobsTest.pick(1);
    await("candidates", () -> showing(activity, "选择移入回收站的候选"));
    // The candidates sit in the latest AlertDialog's list; a count of 1 shows the earlier copy and
    // the distinct note are not offered.
    ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    assertEquals(1, list.getCount());
    // Clicking row 0 checks that candidate as a user tap would before 移入回收站 acts on it.
    list.performItemClick(list.getChildAt(0), 0, 0);
    tap(activity, "移入回收站");
    PointStore store = new PointStore(activity, "points.db");
    await("trashed repeat", () -> store.list("", true).size() == 1);
    // Three notes become two live ones, the first copy and the distinct note, plus the one trashed
    // repeat.
    assertEquals(2, store.list("").size());
  }
}
