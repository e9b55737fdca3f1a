/*
 * The on-device jobs through MainActivity as the manifest launches it, with the
 * catalogue stand-in down, so the rows come from the bundled seed.
 */
package sa.oblevia.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Seed titles used as anchors; Screen.texts matches whole shown strings, so these must equal the
   * row text exactly.
   */
  private static final String PHONES = "خصم على أجهزة الجوال", MEAL = "وجبة عائلية مع مشروب مجاني",
    GREENS = "عروض نهاية الأسبوع على الخضار", OUD = "تخفيض على العود والبخور",
    WEEKLY = "كتالوج أسواق النخلة الأسبوعي", MONTHLY = "كتالوج الإلكترونيات الشهري",
    LIVE_SEARCH = "بحث في العروض المباشرة";

  /**
   * Each test launches its own activity; the controller is kept so filtersSurviveRecreation can
   * rebuild it and reassign the activity field.
   */
  private final ActivityController<MainActivity> controller = Screen.launch();
  private MainActivity activity = controller.get();

  private View root() { return activity.getWindow().getDecorView(); }

  private List<String> texts() { return Screen.texts(root()); }

  /**
   * The search box is taken as the first EditText in tree order.
   */
  private EditText field() { return Screen.first(root(), view -> view instanceof EditText); }

  /**
   * Taps the button showing that label, picks the dialog row by index, then idles the main looper
   * so the list rebuild has run before any assertion.
   */
  private void choose(String button, int row) {
    Screen.click(root(), button);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Takes the next started intent off Robolectric's queue, so successive calls read successive
   * launches, and null means nothing was started.
   */
  private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

  @Test public void opensWithTheSeedsActiveOffers() throws Exception {
    Screen.settle();
    // The count is shown in Arabic-Indic digits, and a store catalogue such as WEEKLY stays out of
    // the offers view.
    assertTrue(texts().containsAll(List.of(" صِدْنالك", PHONES, MEAL, GREENS, OUD, "عدد النتائج  ٤",
      "آخر نسخة  2026-12-03  •  متاحة دون اتصال")));
    assertFalse(texts().contains(WEEKLY));
  }

  @Test public void searchFoldsSpellingsAndShowsTheLiveButtonForText() {
    assertFalse(texts().contains(LIVE_SEARCH));
    // The query has no hamza and ends in heh, yet matches PHONES, so folding applies to both the
    // query and the titles.
    field().setText("اجهزه");
    assertTrue(texts().containsAll(List.of(PHONES, LIVE_SEARCH, "عدد النتائج  ١")));
    assertFalse(texts().contains(MEAL));
    field().setText("قطار");
    assertTrue(texts().contains("لم نجد نتائج في النسخة المحفوظة. جرّب بحثًا آخر أو حدّث العروض."));
    // A query of spaces only counts as empty and hides the live-search button.
    field().setText("  ");
    assertFalse(texts().contains(LIVE_SEARCH));
  }

  @Test public void categoryDialogFiltersAndRelabels() {
    // Row 2 of the category dialog is restaurants; the button then shows the chosen category, and
    // row 0 restores all of them.
    choose("كل المجالات", 2);
    assertTrue(texts().containsAll(List.of("مطاعم ومقاهي", MEAL)));
    assertFalse(texts().contains(PHONES));
    choose("مطاعم ومقاهي", 0);
    assertTrue(texts().containsAll(List.of("كل المجالات", PHONES, MEAL, GREENS, OUD)));
  }

  @Test public void contentTypeSwitchesToStoreCatalogues() {
    // Row 1 of the content-type dialog switches the list to store catalogues.
    choose("العروض", 1);
    assertTrue(texts().containsAll(List.of("كتالوجات المتاجر", WEEKLY, MONTHLY, "عدد النتائج  ٢")));
    assertFalse(texts().contains(PHONES));
  }

  @Test public void detailsShowTheOfferAndOpenItsPages() {
    Screen.click(root(), PHONES);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    String message = shadowOf(dialog).getMessage().toString();
    assertTrue(message.contains("خصم على الجوالات الذكية المختارة"));
    assertTrue(message.contains("آخر مراجعة: 2026-12-01\nالانتهاء: 2099-12-31"));
    // The positive button opens the offer on the catalogue site by its id; the neutral one opens
    // the merchant's own page.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://catalog.example/customer?from=customer&offer=tech-phones", started().getDataString());
    Screen.click(root(), PHONES);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://rayyan.example/phones", started().getDataString());
    // A catalogue has no checked or expires date: both fallbacks show.
    choose("العروض", 1);
    Screen.click(root(), WEEKLY);
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
      .endsWith("آخر مراجعة: 2026-12-03\nالانتهاء: لم يعلنه المصدر"));
  }

  @Test public void livePagesOpenInTheDefaultBrowsersCustomTab() {
    // With checkActivities on, an intent nothing resolves makes startActivity throw, which the
    // activity turns into a toast; it is switched off afterwards so later launches are only
    // recorded.
    shadowOf(activity.getApplication()).checkActivities(true);
    Screen.click(root(), "عروض لك");
    assertEquals("تحتاج إلى متصفح لفتح هذه الصفحة.", ShadowToast.getTextOfLatestToast());
    shadowOf(activity.getApplication()).checkActivities(false);

    Screen.click(root(), "مجلات العروض المعتمدة");
    Intent plain = started();
    assertEquals("https://catalog.example/customer/magazines", plain.getDataString());
    // No custom-tab browser is registered yet, so the page goes out as a plain VIEW intent with no
    // package.
    assertNull(plain.getPackage());

    // One package both handles https VIEW intents and offers the custom-tabs service, which is
    // what turns the next launch into a custom tab aimed at it.
    ShadowPackageManager packages = shadowOf(activity.getPackageManager());
    ResolveInfo browser = new ResolveInfo(), service = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "org.browser";
    service.serviceInfo = new ServiceInfo();
    service.serviceInfo.packageName = "org.browser";
    packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com")), browser);
    packages.addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService").setPackage("org.browser"), service);
    Screen.click(root(), "حسابي");
    Intent tab = started();
    assertEquals("https://catalog.example/customer?from=customer&view=account", tab.getDataString());
    assertEquals("org.browser", tab.getPackage());
    // The extras mark a custom tab: a session key, the toolbar colour and title visibility.
    assertTrue(tab.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
    assertEquals(0xff172541, tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
    assertEquals(1, tab.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0));

    // The search action with an empty box starts nothing.
    field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertNull(started());
    // The query is trimmed and then URL-encoded into the q parameter.
    field().setText(" عود ");
    field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertEquals("https://catalog.example/customer?from=customer&q=%D8%B9%D9%88%D8%AF", started().getDataString());
  }

  @Test public void filtersSurviveRecreation() {
    choose("العروض", 1);
    // Within store catalogues, category row 1 is electronics.
    choose("كل المجالات", 1);
    field().setText("كتالوج");
    // Recreation rebuilds the activity, so content type, category and query must all come back in
    // the new instance.
    controller.recreate();
    activity = controller.get();
    assertTrue(texts().containsAll(List.of("كتالوجات المتاجر", "إلكترونيات", MONTHLY)));
    assertFalse(texts().contains(WEEKLY));
    assertEquals("كتالوج", field().getText().toString());
  }
}
