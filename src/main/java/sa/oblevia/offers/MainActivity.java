/*
 * Shows a right-to-left offers screen built entirely in code from a JSON array kept on the device
 * and refreshed from the server in the background. onCreate loads the array from the saved
 * preference snapshot or the bundled seed asset, restores the category, query and content-type
 * filters, builds the screen with showHome and starts a silent refresh. showHome rebuilds the
 * whole view tree whenever a dialog changes a filter, while renderRows only refills the result
 * list from catalog and the current filters. Buttons and search hand off to web pages through live
 * and browse, and the refresh thread hands its result back on the UI thread.
 */
package sa.oblevia.offers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Base for the catalogue API, the photo loader and every page opened here; paths are appended
     * straight after it, so it must keep its trailing slash.
     */
    private static final String SITE = "https://catalog.example/";
    /**
     * These are ARGB colour ints passed to setColor, setTextColor and the Custom Tab toolbar
     * extra.
     */
    private static final int NAVY = 0xff172541;
    private static final int YELLOW = 0xffffda41;
    private static final int PAPER = 0xfff8f8f5;
    private static final int MUTED = 0xff576477;
    private static final int WHITE = Color.WHITE;
    private SharedPreferences prefs;
    private OfferPhotos photos;
    /**
     * Replaced as a whole on a successful refresh and never edited in place; renderRows reads it
     * on the UI thread.
     */
    private JSONArray catalog;
    /**
     * Reassigned on every showHome, so the refresh callback and renderRows always reach the views
     * of the current layout.
     */
    private LinearLayout page, list;
    private TextView edition, count;
    /**
     * A category of "all" means no category filter; query holds the raw search text and is trimmed
     * or normalized where it is used.
     */
    private String category = "all", query = "";
    /**
     * sources picks items whose kind is "source" instead of plain offers; refreshing is read and
     * written only on the UI thread and stops a second refresh thread from starting.
     */
    private boolean sources, refreshing;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Holds "snapshot", the last good catalogue as JSON text, and "date", the checked date of
        // that download.
        prefs = getSharedPreferences("catalog", MODE_PRIVATE);
        photos = new OfferPhotos(this, SITE);
        catalog = loadCatalog();
        // Restored before showHome because showHome reads these fields for button labels, the
        // search text and the first filtering.
        if (state != null) {
            category = state.getString("category", "all");
            query = state.getString("query", "");
            sources = state.getBoolean("sources");
        }
        showHome();
        // Passing false means no toasts, so a failed startup refresh goes unnoticed and the saved
        // copy stays in use.
        updateCatalog(false);
    }
    @Override public void onSaveInstanceState(Bundle state) {
        // catalog is not saved here because loadCatalog rebuilds it from the preference snapshot.
        super.onSaveInstanceState(state);
        state.putString("category", category);
        state.putString("query", query);
        state.putBoolean("sources", sources);
    }

    /**
     * Prefers the downloaded snapshot; if it fails to parse, it falls back to the seed asset, and
     * if that fails too it returns an empty array, so the screen still opens with zero results.
     */
    private JSONArray loadCatalog() {
        String saved = prefs.getString("snapshot", null);
        if (saved != null) try { return Catalog.validate(new JSONArray(saved)); } catch (JSONException ignored) {}
        try (InputStream input = getAssets().open("seed.json"); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] part = new byte[4096]; int read;
            while ((read = input.read(part)) != -1) bytes.write(part, 0, read);
            return Catalog.validate(new JSONArray(bytes.toString("UTF-8")));
        } catch (Exception ignored) { return new JSONArray(); }
    }

    /**
     * Converts dp to pixels and rounds; for example, at density 2.75, dp(44) gives 121.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable result = new GradientDrawable(); result.setColor(color); result.setCornerRadius(dp(radius)); return result;
    }
    private void pad(View view, int x, int y) { view.setPadding(dp(x), dp(y), dp(x), dp(y)); }
    private LinearLayout column() { LinearLayout result = new LinearLayout(this); result.setOrientation(LinearLayout.VERTICAL); return result; }
    private LinearLayout row() { LinearLayout result = new LinearLayout(this); result.setGravity(Gravity.CENTER_VERTICAL); return result; }
    /**
     * Adds the child at full width and wrapped height with a top margin, the stacking rule used
     * for every section of the page.
     */
    private void add(LinearLayout parent, View child, int margin) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parameters.topMargin = dp(margin); parent.addView(child, parameters);
    }
    /**
     * Zero width with weight 1 gives the child the row's leftover space; several flex children
     * split it equally, as the bottom tabs do.
     */
    private void flex(LinearLayout parent, View child) {
        parent.addView(child, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView result = new TextView(this); result.setText(value); result.setTextColor(color);
        result.setTextSize(sp); result.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        if (bold) result.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return result;
    }
    private Button button(String label, int background, int color, Runnable action) {
        Button result = new Button(this); result.setText(label); result.setTextColor(color); result.setTextSize(14);
        // Clears the platform minimum width so short labels stay compact, while both height
        // setters keep a 44dp touch target.
        result.setAllCaps(false); result.setMinWidth(0); result.setMinimumWidth(0);
        result.setMinHeight(dp(44)); result.setMinimumHeight(dp(44));
        pad(result, 12, 3); result.setBackground(shape(background, 11));
        result.setOnClickListener(view -> action.run()); return result;
    }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    /**
     * With customTabs set, it finds the default handler for a generic https link and, only if that
     * package exposes the Custom Tabs service, pins the intent to it with the session extra,
     * toolbar colour and title flag; otherwise the plain view intent goes to whatever handles it.
     */
    private void browse(Uri uri, boolean customTabs) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (customTabs) {
            // Open in a Custom Tab when the default browser offers that service
            ResolveInfo info = getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com")),
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null && info.activityInfo != null) {
                String browser = info.activityInfo.packageName;
                Intent service = new Intent("android.support.customtabs.action.CustomTabsService").setPackage(browser);
                if (getPackageManager().resolveService(service, 0) != null) {
                    intent.setPackage(browser);
                    // The Custom Tabs protocol expects the session key to be present even without
                    // a bound session, so it is added with a null binder.
                    Bundle browserSession = new Bundle(); browserSession.putBinder("android.support.customtabs.extra.SESSION", null);
                    intent.putExtras(browserSession);
                    intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", NAVY);
                    intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
                }
            }
        }
        // With no app able to open the link, it shows a toast instead of crashing.
        try { startActivity(intent); } catch (ActivityNotFoundException ignored) {
            toast("تحتاج إلى متصفح لفتح هذه الصفحة.");
        }
    }
    private void live(String name, String value) {
        // Every page gets from=customer; one extra parameter is added when name is given, for
        // example live("q", "milk") appends q=milk after it, encoded by the builder.
        Uri.Builder builder = Uri.parse(SITE + "customer").buildUpon().appendQueryParameter("from", "customer");
        if (name != null) builder.appendQueryParameter(name, value);
        browse(builder.build(), true);
    }
    private String editionText() {
        // Falls back to a fixed default date until a refresh has stored one under "date".
        return "آخر نسخة  " + prefs.getString("date", Catalog.INITIAL_DATE) + "  •  متاحة دون اتصال";
    }

    /**
     * Runs at most one download at a time; the network work happens on a named worker thread, and
     * preference writes and view updates are posted back to the UI thread.
     */
    private void updateCatalog(boolean manual) {
        if (refreshing) return;
        refreshing = true;
        if (manual) toast("جارٍ تحديث العروض…");
        new Thread(() -> {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(SITE + "api/public-catalog").openConnection();
                // Redirects are not followed, so a 3xx answer fails the status check below instead
                // of loading another address.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000); connection.setReadTimeout(12000);
                connection.setRequestProperty("Accept", "application/json");
                // Any status other than 200 is thrown into the same catch as network errors.
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Catalogue unavailable");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] part = new byte[8192]; int read;
                try (InputStream input = connection.getInputStream()) {
                    while ((read = input.read(part)) != -1) {
                        // Checked before writing, so the buffer never grows past 1,500,000 bytes;
                        // a larger body aborts the update.
                        if (bytes.size() + read > 1_500_000) throw new IOException("Catalogue too large");
                        bytes.write(part, 0, read);
                    }
                }
                // The payload must hold an "items" array and an ISO "checked" date;
                // LocalDate.parse rejects any other format, and since both are parsed here, a bad
                // payload leaves the old catalogue and snapshot untouched.
                JSONObject payload = new JSONObject(bytes.toString("UTF-8"));
                JSONArray next = Catalog.validate(payload.getJSONArray("items"));
                String checked = LocalDate.parse(payload.getString("checked")).toString();
                runOnUiThread(() -> {
                    // A destroyed activity has no live views, so nothing is written or drawn for
                    // it.
                    if (isDestroyed()) return;
                    // The snapshot is stored so the next loadCatalog starts from this download
                    // rather than the seed.
                    prefs.edit().putString("snapshot", next.toString()).putString("date", checked).apply();
                    catalog = next; refreshing = false; edition.setText(editionText());
                    renderRows();
                    if (manual) toast("تم تحديث عروض الجهاز");
                });
            } catch (Exception ignored) {
                // Always clears refreshing so the refresh button works again, but only a manual
                // refresh reports the failure.
                runOnUiThread(() -> { refreshing = false; if (manual && !isDestroyed()) toast("تعذّر الاتصال. يمكنك تصفّح النسخة المحفوظة."); });
            } finally { if (connection != null) connection.disconnect(); }
        }, "oblevia-catalog").start();
    }

    /**
     * Rebuilds the whole content view from the current fields; it runs again after each dialog
     * change, which is how button labels follow the chosen filters.
     */
    private void showHome() {
        LinearLayout root = column(); root.setBackgroundColor(PAPER); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // The layout flags below draw behind the system bars, so the root is padded by the system
        // insets to keep the header and tabs visible.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT); getWindow().setNavigationBarColor(NAVY);
        // Asks again for insets so the listener runs for this freshly set root.
        setContentView(root); root.requestApplyInsets();

        LinearLayout header = row(); pad(header, 16, 9); header.setBackgroundColor(WHITE);
        ImageView logo = new ImageView(this); logo.setImageResource(getApplicationInfo().icon);
        header.addView(logo, new LinearLayout.LayoutParams(dp(40), dp(40)));
        flex(header, text(" صِدْنالك", 26, NAVY, true));
        header.addView(button("حسابي", NAVY, WHITE, () -> live("view", "account")));
        root.addView(header);

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        // Weight 1 with zero height lets the scroll area take the space between the fixed header
        // and bottom tabs.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        page = column(); page.setFocusableInTouchMode(true); pad(page, 16, 12);
        scroll.addView(page);

        LinearLayout hero = column(); hero.setBackground(shape(NAVY, 20)); pad(hero, 18, 17);
        hero.addView(text("دليل العروض السعودي", 13, YELLOW, true));
        hero.addView(text("اكتشف عروضًا على ذوقك.", 24, WHITE, true));
        add(hero, button("تصفّح العروض المباشرة", YELLOW, NAVY, () -> live(null, null)), 12);
        add(page, hero, 0);

        LinearLayout magazineButtons = row();
        flex(magazineButtons, button("مجلات العروض المعتمدة", WHITE, NAVY, () -> browse(Uri.parse(SITE + "customer/magazines"), true)));
        add(page, magazineButtons, 10);

        LinearLayout head = row(); flex(head, text("عروض على جهازك", 20, NAVY, true));
        head.addView(button("تحديث", WHITE, NAVY, () -> updateCatalog(true)));
        add(page, head, 16);
        // The field is reassigned here so a later refresh updates the label now on screen.
        edition = text(editionText(), 13, MUTED, false); add(page, edition, 2);

        EditText search = new EditText(this); search.setSingleLine(true);
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        search.setTextSize(15); search.setHint("ابحث عن منتج أو متجر");
        // The text is set before the watcher is attached below, so restoring it does not call
        // renderRows while list and count are still unset.
        search.setText(query); search.setTextColor(NAVY); search.setHintTextColor(MUTED);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard search action opens the live search only for non-blank text; otherwise it
        // returns false and the default handling runs.
        search.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH && !query.trim().isEmpty()) {
                live("q", query.trim()); return true;
            }
            return false;
        });
        pad(search, 14, 10); search.setBackground(shape(WHITE, 12));
        add(page, search, 12);
        Button searchLive = button("بحث في العروض المباشرة", WHITE, NAVY, () -> live("q", query.trim()));
        // Hidden while the query is blank; the text watcher keeps this visibility in step as the
        // user types.
        searchLive.setVisibility(query.trim().isEmpty() ? View.GONE : View.VISIBLE);
        add(page, searchLive, 5);

        LinearLayout choices = row();
        // Choosing index 1 selects store catalogues, and showHome redraws so the button label
        // changes with it.
        choices.addView(button(sources ? "كتالوجات المتاجر" : "العروض", NAVY, WHITE, () ->
            new AlertDialog.Builder(this).setTitle("نوع المحتوى")
                .setItems(new String[]{"العروض", "كتالوجات المتاجر"}, (dialog, which) -> { sources = which == 1; showHome(); }).show()
        ));
        Button chooser = button("all".equals(category) ? "كل المجالات" : Catalog.categories.get(category), WHITE, NAVY, this::chooseCategory);
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); gap.setMarginStart(dp(7));
        choices.addView(chooser, gap); add(page, choices, 10);

        count = text("", 13, MUTED, false); add(page, count, 10);
        list = column(); add(page, list, 0); renderRows();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int discarded, int added) {}
            public void onTextChanged(CharSequence value, int start, int replaced, int changed) {
                // Each keystroke stores the text and filters the whole catalogue again.
                query = value.toString(); searchLive.setVisibility(query.trim().isEmpty() ? View.GONE : View.VISIBLE); renderRows();
            }
            public void afterTextChanged(Editable value) {}
        });

        LinearLayout nav = row(); nav.setBackgroundColor(WHITE); pad(nav, 10, 6);
        // Each pair is a tab label and the view value sent to live.
        String[][] tabs = {{"عروض لك", "personal"}, {"المحفوظات", "saved"}, {"التنبيهات", "alerts"}};
        for (String[] tab : tabs) flex(nav, button(tab[0], WHITE, NAVY, () -> live("view", tab[1])));
        root.addView(nav);
    }

    private void chooseCategory() {
        // Index 0 is the "all" entry and the rest follow the key order of Catalog.categories, so
        // labels and keys stay parallel; indexOf gives the checked row, for example 0 when
        // category is "all".
        ArrayList<String> keys = new ArrayList<>(); keys.add("all"); keys.addAll(Catalog.categories.keySet());
        String[] labels = new String[keys.size()]; labels[0] = "كل المجالات";
        for (int i = 1; i < labels.length; i++) labels[i] = Catalog.categories.get(keys.get(i));
        new AlertDialog.Builder(this).setTitle("اختر المجال")
                .setSingleChoiceItems(labels, keys.indexOf(category), (dialog, which) -> {
                    category = keys.get(which); dialog.dismiss(); showHome();
                }).show();
    }

    /**
     * The photo loader is closed before the activity finishes being destroyed.
     */
    @Override public void onDestroy() { photos.close(); super.onDestroy(); }
    /**
     * The rounded white background doubles as the clip outline; null is returned when photos.bind
     * declines the item, so callers simply omit the image.
     */
    private ImageView offerImage(JSONObject item) {
        ImageView image = new ImageView(this); image.setBackground(shape(WHITE, 9));
        image.setClipToOutline(true);
        return photos.bind(item, image) ? image : null;
    }

    /**
     * Applies filters in order: missing or inactive items, kind against sources, category, then
     * text match; for example, an item of kind "source" appears only while sources is true.
     */
    private void renderRows() {
        list.removeAllViews();
        LocalDate now = Catalog.today(); String needle = Catalog.normalize(query); int shown = 0;
        for (int offerIndex = 0; offerIndex < catalog.length(); offerIndex++) {
            JSONObject item = catalog.optJSONObject(offerIndex);
            if (item == null || !Catalog.active(item, now)) continue;
            boolean source = "source".equals(item.optString("kind"));
            if (sources != source) continue;
            String itemCategory = item.optString("category");
            if (!"all".equals(category) && !category.equals(itemCategory)) continue;
            // Matches the normalized query against the title, merchant, category label and city
            // joined with spaces, so one search covers all four fields.
            String searchable = Catalog.normalize(item.optString("title") + " " + item.optString("merchant")
                    + " " + Catalog.categories.get(itemCategory) + " " + item.optString("city"));
            if (!searchable.contains(needle)) continue;
            shown++; LinearLayout row = row(); row.setBackground(shape(WHITE, 14)); pad(row, 10, 10);
            ImageView image = offerImage(item);
            if (image != null) row.addView(image, new LinearLayout.LayoutParams(dp(84), dp(82)));
            LinearLayout text = column(); pad(text, 9, 0);
            text.addView(text(item.optString("merchant"), 12, MUTED, false));
            text.addView(text(item.optString("title"), 16, NAVY, true));
            text.addView(text(item.optString("discount"), 13, 0xff695300, true));
            // Each row captures its own item, so a tap opens the details for exactly that offer.
            flex(row, text); row.setFocusable(true); row.setOnClickListener(view -> details(item));
            add(list, row, 7);
        }
        // The count is formatted with the ar-SA locale, so its digits follow that locale's digit
        // style.
        count.setText(shown == 0
                ? "لم نجد نتائج في النسخة المحفوظة. جرّب بحثًا آخر أو حدّث العروض."
                : "عدد النتائج  " + String.format(Locale.forLanguageTag("ar-SA"), "%d", shown));
    }

    /**
     * Builds the dialog from the item's fields with fallbacks for a null expiry and a missing
     * checked date, and puts the photo above the message when offerImage returns one.
     */
    private void details(JSONObject item) {
        String ending = item.isNull("expires") ? "لم يعلنه المصدر" : item.optString("expires");
        String body = item.optString("merchant") + "  •  " + item.optString("discount") + "\n\n"
                + item.optString("summary") + "\n\nآخر مراجعة: " + item.optString("checked", Catalog.INITIAL_DATE)
                + "\nالانتهاء: " + ending;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(item.optString("title")).setMessage(body);
        ImageView picture = offerImage(item);
        if (picture != null) {
            LinearLayout panel = column(); panel.addView(picture, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(160)));
            dialog.setView(panel);
        }
        // The positive button opens the offer by id through live, the neutral one opens the item's
        // own url in the plain browser without Custom Tabs, and the negative one just closes.
        dialog.setPositiveButton("عرض في صِدْنالك", (view, which) -> live("offer", item.optString("id")))
            .setNeutralButton("المصدر الرسمي", (view, which) -> browse(Uri.parse(item.optString("url")), false))
            .setNegativeButton("إغلاق", null).show();
    }
}
