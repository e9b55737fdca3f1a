/*
 * Test support: launches MainActivity through the manifest's launcher intent, waits for the
 * background work that the activity starts, and reads or clicks the views it builds in code.
 */
package sa.oblevia.offers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

final class Screen {
  static ActivityController<MainActivity> launch() {
    Context context = RuntimeEnvironment.getApplication();
    return Robolectric.buildActivity(MainActivity.class,
      context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
  }

  /** Lets the refresh thread finish, then runs what it posted to the main looper. */
  static void settle() throws InterruptedException {
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread.getName().equals("oblevia-catalog")) thread.join(30_000);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, for work on OfferPhotos' worker threads. */
  static boolean await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return condition.getAsBoolean();
  }

  /** The shown texts, top to bottom. */
  static List<String> texts(View view) {
    List<String> result = new ArrayList<>();
    if (view.getVisibility() != View.VISIBLE) return result;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      result.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        result.addAll(texts(((ViewGroup) view).getChildAt(i)));
    return result;
  }

  /** The first view, in tree order, that passes the test. */
  @SuppressWarnings("unchecked")
  static <T extends View> T first(View view, Predicate<View> test) {
    if (test.test(view)) return (T) view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = first(((ViewGroup) view).getChildAt(i), test);
        if (found != null) return (T) found;
      }
    return null;
  }

  static TextView find(View view, String text) {
    return first(view, child -> child instanceof TextView && text.equals(((TextView) child).getText().toString()));
  }

  /** Clicks the view that shows the text, or the nearest ancestor that listens, as a tap would. */
  static void click(View root, String text) {
    View view = find(root, text);
    while (!view.hasOnClickListeners()) view = (View) view.getParent();
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
