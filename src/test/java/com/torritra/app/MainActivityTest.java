/*
 * Checks that MainActivity opens with five tabs and that the stored appLanguage number decides the
 * language of the tab bar and page texts. start launches StubServer and writes the number into the
 * "torritra" preferences before building the activity, so the first layout already reads it. texts
 * then walks the whole view tree and gathers every TextView's text, which the assertions search.
 */
package com.torritra.app;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torritra.stub.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Depth-first, each parent before its children; buttons and edit fields are TextViews too, so
   * their labels and contents are collected as well.
   */
  static List<String> texts(View view) {
    List<String> out = new ArrayList<>();
    if (view instanceof TextView) out.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
    return out;
  }

  static MainActivity start(int language) throws Exception {
    StubServer.start();
    // commit() writes synchronously, so the preference is stored before setup() creates the
    // activity that reads it.
    RuntimeEnvironment.getApplication().getSharedPreferences("torritra", 0).edit().putInt("appLanguage", language).commit();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test public void startsWithFiveTabs() throws Exception {
    MainActivity activity = start(1);
    List<String> shown = texts(activity.getWindow().getDecorView());
    // The failure message is the whole list of shown texts, so a missing tab can be seen among
    // what did appear.
    for (String tab : new String[] {"记录", "想法", "宇宙", "图片", "我的"}) assertTrue(shown + "", shown.contains(tab));
  }

  /** 界面语言 English and 日本語 translate the tab bar and the pages' texts; the system locale here is English. */
  @Test public void languageSettingTranslatesTabs() throws Exception {
    // Language 3 gives English; later 4 gives Japanese and 0 gives English.
    MainActivity english = start(3);
    View screen = english.getWindow().getDecorView();
    assertTrue(texts(screen).contains("Ideas"));
    for (String[] page : new String[][] {{"记录", "Voice"}, {"我的", "Check for updates"}}) {
      AppDriver.tap(english, page[0]);
      // Other pages fill in after the tap, so this waits for the text instead of checking at once.
      AppDriver.await(page[1], () -> texts(screen).contains(page[1]));
    }
    AppDriver.tap(english, "想法");
    // getHint gives a CharSequence, so contentEquals compares characters where equals would fail
    // on a non-String hint.
    AppDriver.await("the search hint", () -> AppDriver.fields(screen).stream().anyMatch(field -> "Search transcripts, titles or summaries".contentEquals(field.getHint())));
    assertTrue(texts(start(4).getWindow().getDecorView()).contains("アイデア"));
    // Language 0 follows the system locale, English here, so the tab also reads "Ideas".
    assertTrue(texts(start(0).getWindow().getDecorView()).contains("Ideas"));
  }
}
