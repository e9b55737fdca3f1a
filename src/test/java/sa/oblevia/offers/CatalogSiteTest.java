/*
 * The refresh and the photos against the catalogue stand-in in stubs/, which each test
 * starts when it needs it and stops afterwards, so the seed-based steps run while it is down.
 */
package sa.oblevia.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CatalogSiteTest {
  private static final String PHONES = "خصم على أجهزة الجوال", LAPTOPS = "حواسيب محمولة بأسعار الجمعة البيضاء",
    COFFEE = "قهوة مختصة بنصف السعر", DATES = "تمور سكري فاخرة",
    EDITION = "آخر نسخة  2026-12-15  •  متاحة دون اتصال";
  private Process site;

  private void startSite() throws Exception {
    site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CatalogSite.java")
      .redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
    for (int i = 0; i < 300; i++)
      try (Socket probe = new Socket("127.0.0.1", 443)) { return; } catch (IOException down) { Thread.sleep(100); }
    throw new IllegalStateException("The catalogue stand-in did not start");
  }

  @After public void stopSite() throws Exception {
    if (site != null) { site.destroy(); site.waitFor(); site = null; }
  }

  private static List<String> texts(Activity activity) { return Screen.texts(activity.getWindow().getDecorView()); }

  /** Opens with the seed, the startup refresh having failed, then presses refresh. */
  private MainActivity refreshed(boolean siteUp) throws Exception {
    MainActivity activity = Screen.launch().get();
    Screen.settle();
    if (siteUp) startSite();
    Screen.click(activity.getWindow().getDecorView(), "تحديث");
    Screen.settle();
    return activity;
  }

  private static ImageView photo(Activity activity, String title) {
    return (ImageView) ((ViewGroup) Screen.find(activity.getWindow().getDecorView(), title).getParent().getParent()).getChildAt(0);
  }

  private static int middlePixel(ImageView image) throws Exception {
    Screen.await(() -> image.getDrawable() instanceof BitmapDrawable);
    return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(48, 48);
  }

  @Test public void refreshStoresTheSitesCatalogueForTheNextStart() throws Exception {
    MainActivity activity = refreshed(true);
    assertEquals("تم تحديث عروض الجهاز", ShadowToast.getTextOfLatestToast());
    assertTrue(texts(activity).containsAll(List.of(LAPTOPS, COFFEE, EDITION)));
    assertFalse(texts(activity).contains(PHONES));
    stopSite();
    MainActivity next = Screen.launch().get();
    Screen.settle();
    assertTrue(texts(next).containsAll(List.of(LAPTOPS, COFFEE, EDITION)));
  }

  @Test public void failedRefreshToastsAndKeepsTheRows() throws Exception {
    MainActivity activity = refreshed(false);
    assertEquals("تعذّر الاتصال. يمكنك تصفّح النسخة المحفوظة.", ShadowToast.getTextOfLatestToast());
    assertTrue(texts(activity).contains(PHONES));
  }

  @Test public void photosComeFromTheAssetsAndTheSite() throws Exception {
    Activity seeded = Screen.launch().get();
    Screen.settle();
    assertEquals(0xffc62828, middlePixel(photo(seeded, PHONES)));
    MainActivity activity = refreshed(true);
    assertEquals(0xff2e7d32, middlePixel(photo(activity, LAPTOPS)));
    Screen.await(() -> photo(activity, COFFEE).getDrawable() instanceof BitmapDrawable);
    // Both downloads ran at once, and each is then in the disk cache.
    for (String key : List.of("470c6ee464fc42f569f8a6172b5dc5ff776f0fc11b4454e5257bb9bffd844dfa",
        "68263a2dfacc49c3cd2a3397067ca99a03c6f8bb5eda2e34e43e02ac67ef03c7"))
      assertTrue(key, new File(activity.getCacheDir(), "offer-photos/" + key + ".webp").isFile());
    // The stand-in has no photo under this entry's key: the failed load hides the view.
    ImageView missing = photo(activity, DATES);
    assertTrue(Screen.await(() -> missing.getVisibility() == View.GONE));
  }

  /** One view bound again, as a recycled row would be, shows only what its latest bind asked for. */
  @Test public void aReboundViewShowsOnlyItsLatestPhoto() throws Exception {
    Activity activity = Screen.launch().get();
    OfferPhotos photos = new OfferPhotos(activity, "https://catalog.example/");
    JSONObject phones = new JSONObject().put("id", "tech-phones");
    ImageView view = new ImageView(activity), probe = new ImageView(activity);
    photos.bind(phones, view);
    assertFalse(photos.bind(new JSONObject(), view));
    photos.bind(phones, probe);
    Screen.await(() -> probe.getDrawable() != null);
    assertNull(view.getDrawable());
    // The site is down, so this load fails and hides the view until a later bind succeeds.
    photos.bind(new JSONObject().put("photo", new JSONObject().put("src", "/api/offer-photo?key=" + "0".repeat(64))), view);
    assertTrue(Screen.await(() -> view.getVisibility() == View.GONE));
    photos.bind(phones, view);
    assertEquals(0xffc62828, middlePixel(view));
    assertEquals(View.VISIBLE, view.getVisibility());
  }
}
