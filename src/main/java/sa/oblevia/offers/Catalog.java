/*
 * Holds the shared rules for offer data. These are an ordered table from category id to Arabic
 * display label, text folding for search matching, the current date in Riyadh, a per-entry
 * visibility test for a given day, and a structural check of a downloaded JSON array. validate
 * rejects the whole array at the first bad entry, so callers get either every entry or an
 * exception.
 */
package sa.oblevia.offers;

import android.net.Uri;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalog {
  /**
   * Fallback check date for offers that have neither expires nor checked, so such offers count as
   * active until three days after it.
   */
  static final String INITIAL_DATE = "2026-12-03";
  static final int MAX_PACK_BYTES = 100_000;
  static final Map<String, String> categories = new LinkedHashMap<>();
  /**
   * Arabic vowel marks U+064E to U+0652 plus the tatweel, all removed by normalize.
   */
  private static final Pattern MARKS = Pattern.compile("[\u064e-\u0652\u0640]");
  static {
    for (String[] category : new String[][] {
      {"tech", "إلكترونيات"}, {"dining", "مطاعم ومقاهي"}, {"grocery", "سوبرماركت"},
      {"beauty", "صحة وجمال"}, {"fashion", "أزياء ومجوهرات"}, {"home", "أثاث ومنزل"},
      {"travel", "سفر وفنادق"}, {"leisure", "ترفيه وعائلة"}, {"auto", "سيارات"},
      {"sport", "رياضة"}, {"education", "كتب وتعليم"}, {"services", "خدمات"},
      {"telecom", "اتصالات وإنترنت"}, {"finance", "بنوك وبطاقات"},
      {"property", "عقارات"}, {"pets", "عناية بالحيوانات"}, {"other", "مجالات أخرى"}
    }) categories.put(category[0], category[1]);
  }
  /**
   * Lowercases, strips those marks, folds the hamza and madda alef forms to bare alef, teh marbuta
   * to heh and alef maksura to yeh, then trims, so spellings differing only in these letters
   * compare equal. Throws on null.
   */
  static String normalize(String value) {
    return MARKS.matcher(value.toLowerCase(Locale.ROOT)).replaceAll("").replace('أ', 'ا')
      .replace('إ', 'ا').replace('آ', 'ا').replace('ة', 'ه').replace('ى', 'ي').trim();
  }
  static LocalDate today() {
    return LocalDate.now(ZoneId.of("Asia/Riyadh"));
  }
  /**
   * Sources never expire. An expires date keeps the offer active through that day. Otherwise it
   * lasts three days past checked, e.g. checked 2026-12-03 is active until 2026-12-06. An
   * unparseable date makes the offer inactive.
   */
  static boolean active(JSONObject offer, LocalDate today) {
    if ("source".equals(offer.optString("kind"))) return true;
    try {
      if (!offer.isNull("expires")) return !LocalDate.parse(offer.getString("expires")).isBefore(today);
      LocalDate checked = LocalDate.parse(offer.optString("checked", INITIAL_DATE));
      return !checked.plusDays(3).isBefore(today);
    } catch (Exception ignored) { return false; }
  }
  static JSONArray validate(JSONArray items) throws JSONException {
    if (items.length() > 120) throw new JSONException("Too many entries");
    HashSet<String> ids = new HashSet<>();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      String id = item.getString("id"), kind = item.getString("kind");
      Uri link = Uri.parse(item.getString("url"));
      // Ids are 3 to 90 lowercase letters, digits or hyphens and unique within the array. Links
      // need https, a host and no user info.
      if (!id.matches("[a-z0-9-]{3,90}") || !ids.add(id) || !("offer".equals(kind) || "source".equals(kind))
          || !"https".equals(link.getScheme()) || link.getHost() == null || link.getUserInfo() != null
          || item.getString("title").length() > 180
          || !categories.containsKey(item.getString("category"))) throw new JSONException("Invalid item");
      // Only requires these fields to exist; getString throws JSONException when one is missing.
      for (String field : new String[] {"summary", "merchant", "discount", "city"}) item.getString(field);
    }
    return items;
  }
}
