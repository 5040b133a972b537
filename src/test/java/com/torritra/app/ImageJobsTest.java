package com.torritra.app;

import static com.torritra.app.AppDriver.await;
import static com.torritra.app.AppDriver.showing;
import static com.torritra.app.AppDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Adding pictures to a note from its detail page; real pixels, so the image jobs draw natively. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageJobsTest {
  /** Draws the view once at its laid-out size, as the screen would before the user taps 保存. */
  static void drawn(View view) { view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888))); }

  static JSONObject image(MainActivity activity, String model) throws Exception {
    PointStore store = new PointStore(activity, "points.db");
    String id = store.list("").get(0).id;
    await("an analysed image", () -> store.rows("images", id).length() == 1 && store.rows("images", id).optJSONObject(0).optString("analysis_state").equals("complete"));
    JSONObject image = store.rows("images", id).getJSONObject(0);
    assertEquals(model, image.getString("model"));
    return image;
  }

  /** Answers the gallery request with a 400×300 picture, pink on the left and green on the right. */
  static void pickPhoto(MainActivity activity) throws Exception {
    Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
    File photo = new File(activity.getCacheDir(), "sakura.png");
    BufferedImage picture = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 400; x++) for (int y = 0; y < 300; y++) picture.setRGB(x, y, x < 200 ? 0xFFC0CB : 0x88CC88);
    ImageIO.write(picture, "png", photo);
    shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
  }

  @Test public void galleryPhotoIsCroppedSavedAndUnderstood() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    AppDriver.typeNote(activity, "公园里的樱花开了");
    tap(activity, "相册 / 拍照 / 涂鸦"); CloudJobsTest.pick(0);
    pickPhoto(activity);
    await("crop dialog", () -> showing(activity, "调整图片"));
    drawn(AppDriver.views(AppDriver.root(), CropCanvas.class).get(0));
    tap(activity, "保存");
    // The square crop keeps the middle 300×300: half pink, half green.
    String caption = image(activity, "用户照片").getString("caption");
    assertTrue(caption, caption.matches("一张 1024×1024 的图片，平均颜色 #c[0-9a-f]c[0-9a-f]a[0-9a-f]"));
    await("caption on the page", () -> showing(activity, caption));
  }

  @Test public void doodleIsClearedRedrawnAndSaved() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    AppDriver.typeNote(activity, "画一只猫");
    tap(activity, "相册 / 拍照 / 涂鸦"); CloudJobsTest.pick(2);
    DoodleCanvas doodle = AppDriver.views(AppDriver.root(), DoodleCanvas.class).get(0);
    long now = SystemClock.uptimeMillis();
    // First a scribble that blackens the page, wiped by 清空; then one diagonal line.
    doodle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
    for (int y = 0; y < doodle.getHeight(); y += 4) doodle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, y % 8 == 0 ? doodle.getWidth() : 0, y, 0));
    tap(activity, "清空");
    assertTrue(showing(activity, "涂鸦"));
    doodle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    for (int x = 10; x < 200; x += 10) doodle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, x, 0));
    tap(activity, "保存");
    // A white page with one black line: bright, yet not blank.
    String caption = image(activity, "用户涂鸦").getString("caption");
    assertTrue(caption, caption.matches("一张 1024×1024 的图片，平均颜色 #f[0-9a-e]f[0-9a-e]f[0-9a-e]"));
  }

  /** 图片 › 图片提取文字 sends the picked picture to recognition; one without text is reported as such. */
  @Test public void textExtractionReportsPictureWithoutText() throws Exception {
    MainActivity activity = AppDriver.start();
    AppDriver.signIn(activity);
    tap(activity, "图片"); tap(activity, "选择图片");
    pickPhoto(activity);
    await("recognition result", () -> showing(activity, "未识别到清晰文字"));
    // The recognition marker is no note, so a picture generated next offers no 保存到想法.
    AppDriver.fields(activity.getWindow().getDecorView()).get(0).setText("一盏台灯");
    tap(activity, "生成图片");
    await("generated image", () -> showing(activity, "实际生成模型："));
    assertFalse(showing(activity, "保存到想法"));
  }
}
