/*
 * Drives the app under Robolectric as a user would. Each test launches MainActivity, clicks
 * buttons and list rows, and presses back. It then asserts on the fragment in the content
 * container, on view texts and visibilities, on started intents and on alert messages. Before each
 * test the service's data files are copied into a fresh temporary folder, and a ContentService is
 * started over that copy, so a test may rewrite or delete files without touching the shared data.
 * AsyncTasks run inline and the main looper is idled after every action, so loads finish before
 * the next assertion.
 */
package com.mivatra.stories.sherlockholmes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivatra.stories.sherlockholmes.billingutils.IabHelper;
import com.mivatra.stories.sherlockholmes.billingutils.Purchase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import contentservice.ContentService;

/**
 * Each job as a user does it, from the launcher activity, against the content service of stubs/
 * serving a copy of its data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    /**
     * Gives each test a new empty folder, removed afterwards, to hold its copy of the service
     * data.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Path data;
    private ContentService service;
    private Activity activity;

    @Before
    public void startService() throws Exception {
        data = temp.getRoot().toPath();
        // Copies each entry named in the data folder into the temporary one, so edits made by a
        // test never reach ContentService.DATA.
        for (String name : ContentService.DATA.toFile().list()) {
            Files.copy(ContentService.DATA.resolve(name), data.resolve(name));
        }
        service = new ContentService(data);
        service.start();
        // Runs AsyncTask work on the calling thread, so background loads complete during settle
        // instead of on an executor the test would have to wait for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The stub's purchase map is static, so a purchase added by one test would otherwise still
        // be owned in the next.
        IabHelper.clearOwnedPurchases();
    }

    @After
    public void stopService() {
        // Runs after every test, including one that fails.
        service.stop();
    }

    // --- helpers ---

    private void open() {
        // setupActivity takes the activity through create, start and resume, so the menu's views
        // exist once settle has run.
        activity = Robolectric.setupActivity(MainActivity.class);
        settle();
    }

    private static void settle() {
        // Idles the paused main looper over two seconds of simulated time, running posted and
        // delayed work due within it, such as fragment transactions and results posted back from
        // AsyncTasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * The generic return lets callers assign to any View subtype without a cast; a wrong type
     * fails at the assignment with ClassCastException, and an absent id gives null.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        settle();
    }

    private void tapItem(int listId, int position) {
        ListView list = view(listId);
        // The position doubles as the row id, and getChildAt counts only laid-out rows, which
        // matches positions while the whole list fits on screen.
        list.performItemClick(list.getChildAt(position), position, position);
        settle();
    }

    private void back() {
        // A full press needs both events, since Activity calls onBackPressed from onKeyUp after a
        // tracked key down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    private Fragment screen() {
        // The fragment now in the content container; the tests identify the current screen by its
        // class.
        return activity.getFragmentManager().findFragmentById(R.id.contentFragment);
    }

    private String alert() {
        // The latest alert is returned even after it was closed, so checking isShowing makes a
        // dismissed earlier alert count as no alert (null).
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private void offline() {
        // With no active network info, getActiveNetworkInfo returns null, the state these tests
        // use for being offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void setDate(String file, String date) throws Exception {
        String text = new String(Files.readAllBytes(data.resolve(file)), "UTF-8");
        // Without MULTILINE, ^ anchors only at the text's start, so [^\n]* matches just the first
        // line, which is replaced by the given date while every later line is kept.
        Files.write(data.resolve(file), text.replaceFirst("^[^\n]*", date).getBytes("UTF-8"));
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private float textSize() {
        return ((TextView) view(R.id.story_textView)).getTextSize();
    }

    private void readChapter(int position) {
        // Opens the chapter list from the menu, then taps the given row; positions count from
        // zero.
        click(R.id.read_button);
        tapItem(R.id.chapter_listview, position);
    }

    // --- the jobs ---

    @Test
    public void startShowsTheMenu() {
        open();
        assertTrue(screen() instanceof MenuFragment);
        for (int id : new int[] {R.id.read_button, R.id.about_button, R.id.products_button, R.id.remove_adv_button, R.id.rate_button}) {
            assertTrue(view(id).isShown());
        }
        // No date is stored yet, so neither notice shows.
        assertEquals(View.GONE, view(R.id.new_chapters_button).getVisibility());
        assertEquals(View.GONE, view(R.id.new_product_button).getVisibility());
    }

    @Test
    public void readListsTheChapters() {
        open();
        click(R.id.read_button);
        assertTrue(screen() instanceof ChaptersFragment);
        assertEquals("Three short cases, written for this service.", text(R.id.chapters_info_textview));
        ListView list = view(R.id.chapter_listview);
        assertEquals(3, list.getCount());
        // Each row reads as the chapter number, a dash, then the title.
        assertEquals("1 - The Silent Clock", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("3 - The Lamp on the Stair", ((TextView) list.getChildAt(2)).getText().toString());
    }

    @Test
    public void aChapterOpensAndBackListsFromStoredData() throws Exception {
        open();
        // Position 1 is the second row, the second chapter.
        readChapter(1);
        assertTrue(screen() instanceof StoryFragment);
        assertEquals("A Letter Without Ink", text(R.id.page_title));
        assertTrue(text(R.id.story_textView).startsWith("The letter arrived"));
        assertEquals(View.VISIBLE, view(R.id.footer_layout).getVisibility());

        // With the service stopped, back must fill the list from data already kept, and no alert
        // may show.
        service.stop();
        back();
        assertTrue(screen() instanceof ChaptersFragment);
        assertEquals(3, ((ListView) view(R.id.chapter_listview)).getCount());
        assertNull(alert());
        // Restarted so the service is running again when stopService runs.
        service.start();
    }

    @Test
    public void theFooterPagesAndSizesTheText() {
        open();
        readChapter(0);
        ScrollView scroll = view(R.id.story_scroll_view);
        // Each next click moves further down; prev must return exactly to the offset of the first
        // page.
        click(R.id.next_button);
        int page = scroll.getScrollY();
        assertTrue(page > 0);
        click(R.id.next_button);
        assertTrue(scroll.getScrollY() > page);
        click(R.id.prev_button);
        assertEquals(page, scroll.getScrollY());

        float size = textSize();
        click(R.id.increase_textSize_button);
        // Each click changes the size by 2, so with a start size s the sequence is s+2, then s,
        // then s-2; the 0.01 delta absorbs float rounding.
        assertEquals(size + 2, textSize(), 0.01);
        click(R.id.decrease_textSize_button);
        click(R.id.decrease_textSize_button);
        assertEquals(size - 2, textSize(), 0.01);
    }

    @Test
    public void aboutShowsThePageWithItsLink() {
        open();
        click(R.id.about_button);
        assertTrue(screen() instanceof AboutFragment);
        TextView about = view(R.id.about_textView);
        assertTrue(about.getText().toString().startsWith("Sherlock Holmes Stories"));
        // The about text is HTML turned into spans; its first link span must carry the page's
        // link.
        URLSpan[] links = ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class);
        assertEquals("https://example.org/stories", links[0].getURL());
    }

    @Test
    public void productsListWithTheirIconsAndOpenTheirPage() {
        open();
        click(R.id.products_button);
        assertTrue(screen() instanceof ProductsFragment);
        ListView list = view(R.id.products_listview);
        assertEquals(3, list.getCount());
        // Expected icon for each row in list order; each product's type selects one of these
        // drawables.
        int[] icons = {R.drawable.nf_product_ic, R.drawable.book_product_ic, R.drawable.mivatra_product_ic_2};
        for (int i = 0; i < 3; i++) {
            ImageView icon = list.getChildAt(i).findViewById(R.id.product_item_image);
            // Robolectric records the resource each bitmap drawable was created from, which
            // identifies the icon shown.
            assertEquals(icons[i], shadowOf((BitmapDrawable) icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals("The Casebook", ((TextView) list.getChildAt(1).findViewById(R.id.product_item_name)).getText().toString());

        tapItem(R.id.products_listview, 1);
        // The tap starts an ACTION_VIEW intent instead of changing screen; Robolectric records it
        // rather than launching anything.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=org.example.casebook", intent.getDataString());
    }

    @Test
    public void rateOpensTheStorePage() {
        open();
        click(R.id.rate_button);
        assertEquals(activity.getString(R.string.RateURI), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void removeAdsIsAnsweredUnpaid() {
        open();
        click(R.id.remove_adv_button);
        // Remove ads opens a separate activity, which the test has to build itself from the
        // recorded intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoveAdvertisingActivity.class.getName(), intent.getComponent().getClassName());

        // setup runs onCreate, where the stub helper calls back at once, so the alert is already
        // up after settle.
        Robolectric.buildActivity(RemoveAdvertisingActivity.class, intent).setup();
        settle();
        // The stub's purchase flow always ends unpaid with this message, so no flag is stored.
        assertTrue(alert().startsWith("Purchase not completed"));
        assertTrue(!Functions.noAdvPurchased(activity));
    }

    @Test
    public void newChaptersAndProductsShowOnlyWhenTheServiceDateChanges() throws Exception {
        open();
        // Visiting both lists stores their current dates, which the menu's notices are compared
        // against.
        click(R.id.read_button);
        back();
        click(R.id.products_button);
        back();
        // Both dates are stored and match the service's.
        assertEquals(View.GONE, view(R.id.new_chapters_button).getVisibility());
        assertEquals(View.GONE, view(R.id.new_product_button).getVisibility());

        // Rewriting the first line of each data file gives the service dates that differ from the
        // stored ones.
        setDate("chapters.txt", "2026-12-24");
        setDate("products.txt", "2026-12-25");
        // A new activity rebuilds the menu, which compares the dates again; preferences stored
        // earlier in this test are still there.
        open();
        assertEquals(View.VISIBLE, view(R.id.new_chapters_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.new_product_button).getVisibility());
        // The new-chapters notice is itself a button that leads to the chapter list.
        click(R.id.new_chapters_button);
        assertTrue(screen() instanceof ChaptersFragment);
    }

    // --- the rules and error paths the jobs rest on ---

    @Test
    public void offlineReadProductsAndChapterTapAlert() {
        open();
        click(R.id.read_button);
        // Offline after the list has loaded: tapping a row is refused with the offline alert, and
        // the list stays.
        offline();
        tapItem(R.id.chapter_listview, 0);
        assertTrue(screen() instanceof ChaptersFragment);
        assertEquals(activity.getString(R.string.ErrorMessage_internet_unavailable), alert());

        back();
        // Back on the menu, Read and Products both stay on the menu while offline; the alert is
        // checked only after Products.
        click(R.id.read_button);
        assertTrue(screen() instanceof MenuFragment);
        click(R.id.products_button);
        assertTrue(screen() instanceof MenuFragment);
        assertEquals(activity.getString(R.string.ErrorMessage_internet_unavailable), alert());
    }

    @Test
    public void aboutOfflineShowsTheStoredTextOrAlerts() {
        open();
        offline();
        click(R.id.about_button);
        assertTrue(screen() instanceof MenuFragment);
        // With nothing stored and no network, About leaves the getting-result error, not the
        // offline one.
        assertEquals(activity.getString(R.string.ErrorMessage_getting_result), alert());

        // Once HTML is stored under the about key, About shows it offline; the tags become spans,
        // and trim removes the trailing newlines that Html adds after a paragraph.
        Functions.savePreferenceData(activity, activity.getString(R.string.Story_AboutInfosKey), "<p>Stored about</p>");
        click(R.id.about_button);
        assertTrue(screen() instanceof AboutFragment);
        assertEquals("Stored about", text(R.id.about_textView).trim());
    }

    @Test
    public void failedOrEmptyRepliesAlertAndGoBack() throws Exception {
        open();
        // A products file holding only its first line gives a reply with no products, which is
        // treated as failure.
        Files.write(data.resolve("products.txt"), "2026-12-01\n".getBytes("UTF-8"));
        click(R.id.products_button);
        assertTrue(screen() instanceof MenuFragment);
        assertEquals(activity.getString(R.string.ErrorMessage_getting_result), alert());

        // With the third chapter's page removed, a request for that chapter fails.
        Files.delete(data.resolve("chapter-c3.html"));
        readChapter(2);
        assertTrue(screen() instanceof ChaptersFragment);
        assertEquals(activity.getString(R.string.ErrorMessage_getting_result), alert());

        // With the service down, Read from the menu fails outright, since nothing is loaded on
        // this path.
        service.stop();
        back();
        click(R.id.read_button);
        assertTrue(screen() instanceof MenuFragment);
        assertEquals(activity.getString(R.string.ErrorMessage_getting_result), alert());
        service.start();

        // Decrypt gives an empty string when the input does not decrypt with these parameters.
        assertEquals("", Functions.Decrypt("\"bm90IGEgcmVwbHk=\"", "pw", "salt", "0123456789abcdef"));
    }

    @Test
    public void textSizeStopsAtItsBoundsAndIsRemembered() {
        open();
        readChapter(0);
        // Twelve steps of 2 go beyond the range of 12 to 30, which takes nine steps, so the size
        // must stop at each bound.
        for (int i = 0; i < 12; i++) {
            click(R.id.increase_textSize_button);
        }
        assertEquals(30, textSize(), 0.01);
        for (int i = 0; i < 12; i++) {
            click(R.id.decrease_textSize_button);
        }
        assertEquals(12, textSize(), 0.01);

        back();
        // Another chapter opens at the last size chosen, so the size persists across chapters
        // rather than being set per chapter.
        tapItem(R.id.chapter_listview, 1);
        assertEquals(12, textSize(), 0.01);
    }

    @Test
    public void aNoAdsPurchaseHidesTheBannerAndIsStored() {
        // Added before open, so the inventory query made at start already reports it.
        IabHelper.addOwnedPurchase(new Purchase("no_adv", 0));
        open();
        readChapter(0);
        // Banner hidden and flag stored from the inventory alone, without any purchase flow.
        assertEquals(View.GONE, view(R.id.advBanner).getVisibility());
        assertTrue(Functions.noAdvPurchased(activity));
    }

    @Test
    public void unpaidTheBannerLoadsAndTheInterstitialShowsOnceAtTheEnd() {
        open();
        readChapter(0);
        // The stub banner shows the text "Ad" once an ad is loaded.
        assertEquals("Ad", text(R.id.advBanner));
        // Thirty page turns reach the chapter's end, where the stub interstitial opens as a plain
        // Dialog.
        for (int i = 0; i < 30; i++) {
            click(R.id.next_button);
        }
        // Closing the ad loads the next one, yet the chapter's end shows none again.
        ShadowDialog.getLatestDialog().dismiss();
        click(R.id.prev_button);
        for (int i = 0; i < 30; i++) {
            click(R.id.next_button);
        }
        // The class test keeps only plain Dialog instances, as the stub interstitial creates, and
        // leaves out AlertDialog subclasses; a count of one means the second end showed nothing.
        long shown = ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == Dialog.class).count();
        assertEquals(1, shown);
    }

    @Test
    public void backKeyGoesWhereEachScreenSays() {
        // Back from About or Products returns to the menu, back from a story to the chapter list,
        // and from the chapter list to the menu.
        open();
        click(R.id.about_button);
        back();
        assertTrue(screen() instanceof MenuFragment);
        click(R.id.products_button);
        back();
        assertTrue(screen() instanceof MenuFragment);
        readChapter(0);
        back();
        assertTrue(screen() instanceof ChaptersFragment);
        back();
        assertTrue(screen() instanceof MenuFragment);
    }
}
