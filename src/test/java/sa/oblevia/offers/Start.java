/*
 * The start: launches MainActivity under Robolectric as Android does from the manifest, gives the
 * silent startup refresh time to land or fail, and prints what the screen shows, top to bottom.
 * Run it with: mvn -q test -Dtest=Start
 */
package sa.oblevia.offers;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void run() throws Exception {
    Activity activity = Screen.launch().get();
    Screen.settle();
    for (String text : Screen.texts(activity.getWindow().getDecorView())) System.out.println(text);
  }
}
