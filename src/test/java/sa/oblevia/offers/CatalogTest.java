/*
 * Catalog's rules: the checks on a downloaded array, which entries count as active on a day, and
 * the text folding that search relies on.
 */
package sa.oblevia.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
  private static JSONObject offer() throws JSONException {
    return new JSONObject().put("id", "deal-1").put("kind", "offer").put("url", "https://shop.example/deal")
      .put("title", "عرض").put("category", "tech").put("summary", "ملخص").put("merchant", "متجر")
      .put("discount", "١٠٪").put("city", "الرياض");
  }

  /**
   * A rejection must come out of validate as a JSONException; a normal return or any other
   * exception fails the test.
   */
  private static void rejects(JSONArray items) {
    assertThrows(JSONException.class, () -> Catalog.validate(items));
  }

  @Test public void validateAcceptsWellFormedEntriesAndRejectsEachBrokenRule() throws JSONException {
    // Two entries with different ids, one of each kind, are accepted, and assertSame shows
    // validate hands back the very array it was given.
    JSONArray good = new JSONArray().put(offer()).put(offer().put("id", "store-2").put("kind", "source"));
    assertSame(good, Catalog.validate(good));
    JSONArray many = new JSONArray();
    // 121 entries with distinct ids and otherwise valid fields, so only their number can fail: the
    // limit is at most 120.
    for (int i = 0; i < 121; i++) many.put(offer().put("id", "deal-" + i));
    rejects(many);
    // Two copies of the same entry share an id, so duplicate ids are rejected.
    rejects(new JSONArray().put(offer()).put(offer()));
    // Each pair overwrites one field: an id too short, an unknown kind, plain http, an https URL
    // with no host, one carrying user info, a title of 181 letters, and an unknown category.
    for (String[] change : new String[][] {
      {"id", "ab"}, {"kind", "coupon"}, {"url", "http://shop.example/deal"},
      {"url", "https:deal"}, {"url", "https://user@shop.example/deal"}, {"title", "ع".repeat(181)},
      {"category", "toys"}
    }) rejects(new JSONArray().put(offer().put(change[0], change[1])));
    // Dropping a required field fails as well, whether it is the kind or the summary.
    for (String field : new String[] {"kind", "summary"}) {
      JSONObject missing = offer();
      missing.remove(field);
      rejects(new JSONArray().put(missing));
    }
  }

  @Test public void activeFollowsKindExpiryCheckedDateAndFallback() throws JSONException {
    LocalDate day = LocalDate.parse("2027-05-10");
    // A source entry counts as active even with an expiry long past.
    assertTrue(Catalog.active(offer().put("kind", "source").put("expires", "2020-01-01"), day));
    // An expiry equal to the day still counts, and it wins over a stale checked date.
    assertTrue(Catalog.active(offer().put("expires", "2027-05-10").put("checked", "2020-01-01"), day));
    assertFalse(Catalog.active(offer().put("expires", "2027-05-09"), day));
    // With no expiry, a checked date three days back is active and four days back is not (next
    // line), so a check lasts three days.
    assertTrue(Catalog.active(offer().put("checked", "2027-05-07"), day));
    assertFalse(Catalog.active(offer().put("checked", "2027-05-06"), day));
    // With neither date, the same three-day window runs from Catalog.INITIAL_DATE; an explicit
    // JSON null expiry is treated as absent.
    LocalDate initial = LocalDate.parse(Catalog.INITIAL_DATE);
    assertTrue(Catalog.active(offer().put("expires", JSONObject.NULL), initial.plusDays(3)));
    assertFalse(Catalog.active(offer(), initial.plusDays(4)));
    // An expiry not written as yyyy-MM-dd makes the entry inactive instead of throwing.
    assertFalse(Catalog.active(offer().put("expires", "10/05/2099"), day));
  }

  @Test public void normalizeFoldsMarksAlefFormsAndFinalLetters() {
    // Harakat and the tatweel are stripped.
    assertEquals("محمد", Catalog.normalize("مُحَمَّـد"));
    // Every hamza and madda form of alef folds to bare alef; teh marbuta then folds to heh and
    // alef maksura to yeh on the next lines.
    assertEquals("ااا", Catalog.normalize("أإآ"));
    assertEquals("مكتبه", Catalog.normalize("مكتبة"));
    assertEquals("مستشفي", Catalog.normalize("مستشفى"));
    // Latin text is trimmed and lower-cased.
    assertEquals("sale", Catalog.normalize("  SALE "));
  }
}
