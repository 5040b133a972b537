package com.torritra.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Turns the source (Simplified Chinese) text of the UI into the language of the context's locale,
 * which MainActivity.attachBaseContext sets from the appLanguage preference. Translations come
 * from strings.tsv beside this class: source, Traditional Chinese, English, Japanese per line.
 * Text without a translation is shown as given.
 */
final class AppStrings {
  private final Map<String, String> table = new HashMap<>();

  AppStrings(Context context) {
    int column = column(context.getResources().getConfiguration().getLocales().get(0));
    if (column == 0) return;
    try (InputStream in = AppStrings.class.getResourceAsStream("strings.tsv")) {
      if (in == null) return;
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      for (String line; (line = reader.readLine()) != null; ) {
        String[] cells = line.split("\t", -1);
        if (cells.length > column && !cells[column].isEmpty()) table.put(cells[0].replace("\\n", "\n"), cells[column].replace("\\n", "\n"));
      }
    } catch (Exception ignored) { table.clear(); }
  }

  /** 0 keeps the source text; 1 Traditional Chinese, 2 English, 3 Japanese. */
  private static int column(Locale locale) {
    String language = locale.getLanguage(), country = locale.getCountry();
    if (language.equals("zh")) return locale.getScript().equals("Hant") || country.equals("TW") || country.equals("HK") || country.equals("MO") ? 1 : 0;
    if (language.equals("en")) return 2;
    if (language.equals("ja")) return 3;
    return 0;
  }

  String text(String source) { String value = table.get(source); return value == null ? source : value; }
}
