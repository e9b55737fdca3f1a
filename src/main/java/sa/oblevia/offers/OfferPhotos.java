/*
 * Loads offer pictures into ImageViews, trying a memory cache, then bundled assets, then a disk
 * cache, then an HTTPS download from the site. bind runs the lookup on two worker threads and
 * hands the result back on the UI thread. Concurrent requests for one path share a single load
 * through the waiting map. Each view's tag records the path it last asked for, so a recycled view
 * never gets a stale picture. close stops everything, and the object cannot be reused afterwards.
 */
package sa.oblevia.offers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class OfferPhotos {
  private final Activity owner;
  private final String site;
  private final ExecutorService workers = Executors.newFixedThreadPool(2);
  /**
   * A key here means a load is already running, so a second bind for the same path joins its list
   * instead of starting another.
   */
  private final Map<String, List<ImageView>> waiting = new HashMap<>();
  /**
   * Names in assets/products, listed once; if listing fails, everything falls back to disk or
   * network.
   */
  private final Set<String> packaged = new HashSet<>();
  /**
   * Sized by bitmap byte count, so at most 8 MiB of decoded pixels stay in memory.
   */
  private final LruCache<String, Bitmap> images =
    new LruCache<String, Bitmap>(8 * 1024 * 1024) {
      @Override
      protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
      }
    };

  OfferPhotos(Activity owner, String site) {
    this.owner = owner;
    this.site = site;
    try { Collections.addAll(packaged, owner.getAssets().list("products")); }
    catch (IOException ignored) {}
  }

  /**
   * The path comes from photo.src, or from a bundled id.webp when the item has no photo key at
   * all. Anything not matching an asset name or a 64-hex key returns false and leaves the view
   * untouched but for its tag.
   */
  boolean bind(JSONObject item, ImageView image) {
    JSONObject photo = item.optJSONObject("photo");
    String name = item.optString("id") + ".webp";
    String path = photo != null ? photo.optString("src")
      : (!item.has("photo") && packaged.contains(name) ? "/products/" + name : "");
    image.setTag(path);
    if (!path.matches("/products/[a-z0-9-]+\\.webp|/api/offer-photo\\?key=[a-f0-9]{64}"))
      return false;
    image.setVisibility(android.view.View.VISIBLE);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setContentDescription(item.optString("title"));
    Bitmap cached = images.get(path);
    if (cached != null) { image.setImageBitmap(cached); return true; }
    if (waiting.containsKey(path)) { waiting.get(path).add(image); return true; }
    List<ImageView> views = new ArrayList<>();
    views.add(image);
    waiting.put(path, views);
    workers.execute(() -> {
      Bitmap loaded = null;
      try { loaded = load(path); } catch (IOException ignored) {}
      Bitmap ready = loaded;
      owner.runOnUiThread(() -> {
        // The entry is removed before the destroyed check so the map never keeps a finished path.
        List<ImageView> targets = waiting.remove(path);
        if (owner.isDestroyed() || targets == null) return;
        if (ready != null) images.put(path, ready);
        for (ImageView view : targets) {
          // Skips views rebound to another path while this load ran.
          if (!path.equals(view.getTag())) continue;
          if (ready != null) view.setImageBitmap(ready);
          else view.setVisibility(android.view.View.GONE);
        }
      });
    });
    return true;
  }

  /**
   * The first pass reads only the size. The sample size then doubles until the long side is at
   * most 1000, e.g. 3000 px gives 3000, 1500, 750, so 4. Returns null for data that is not an
   * image.
   */
  private Bitmap decode(byte[] bytes) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    int longSide = Math.max(bounds.outWidth, bounds.outHeight);
    while (longSide / options.inSampleSize > 1000) options.inSampleSize *= 2;
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
  }

  private byte[] read(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int read; (read = input.read(buffer)) != -1;) {
      // Stops at 2 MiB of raw bytes, so an oversized response fails before it is fully buffered.
      if (output.size() + read > 2 * 1024 * 1024)
        throw new IOException("Image too large");
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  private Bitmap load(String path) throws IOException {
    if (path.startsWith("/products/") && packaged.contains(path.substring("/products/".length())))
      try (InputStream input = owner.getAssets().open(path.substring(1))) {
        return decode(read(input));
      }
    File folder = new File(owner.getCacheDir(), "offer-photos");
    // Disk name is the asset name, or the 64-hex key plus .webp, matching the suffix the trimming
    // step counts.
    String fileName = path.startsWith("/products/") ? path.substring("/products/".length())
      : path.substring(path.indexOf('=') + 1) + ".webp";
    File file = new File(folder, fileName);
    if (file.isFile())
      try (InputStream input = new FileInputStream(file)) {
        Bitmap cached = decode(read(input));
        if (cached != null) {
          // Touching the file on a hit moves it to the back of the trim order.
          file.setLastModified(System.currentTimeMillis());
          return cached;
        }
      } catch (IOException ignored) {}
    HttpsURLConnection connection = (HttpsURLConnection) new URL(new URL(site), path).openConnection();
    try {
      // Redirects are not followed, so any 3xx answer fails the status check below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8_000);
      connection.setReadTimeout(10_000);
      if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
        throw new IOException("Image unavailable");
      byte[] bytes;
      try (InputStream input = connection.getInputStream()) {
        bytes = read(input);
      }
      Bitmap downloaded = decode(bytes);
      // When the folder cannot be made, the picture is still shown, only not cached.
      if (downloaded == null || (!folder.mkdirs() && !folder.isDirectory()))
        return downloaded;
      try {
        // Writing to a .part file and renaming means a half-written file never carries a .webp
        // name. The delete in finally only removes the temporary file if the rename did not
        // happen.
        File temporary = File.createTempFile("img", ".part", folder);
        try {
          try (OutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
          }
          temporary.renameTo(file);
        } finally {
          temporary.delete();
        }
        // Keep at most 96 cached photos, dropping the least recently used ones.
        File[] files = folder.listFiles((directory, name) -> name.endsWith(".webp"));
        if (files != null && files.length > 96) {
          Arrays.sort(files, Comparator.comparingLong(File::lastModified));
          for (int i = 0, remove = files.length - 96; i < remove; i++) files[i].delete();
        }
      } catch (IOException ignored) {}
      return downloaded;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Clearing waiting makes pending UI callbacks find no targets and do nothing. After shutdownNow,
   * bind throws if it needs a new load, because the executor rejects tasks.
   */
  void close() {
    waiting.clear();
    workers.shutdownNow();
    images.evictAll();
  }
}
