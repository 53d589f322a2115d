/*
 * Tests the launcher, the Audio296414 track screen and two helpers under Robolectric. The launcher
 * tests check the list entries, the activities they start, and the store link that falls back from
 * the market URI to the web page and then to a toast. The screen tests check the bold current row,
 * the shuffle and repeat cycles stored in preferences and menu checks, the share text, and the up
 * button. The last tests check Glide's decode format and how AspectRatioImageView sizes a 600×400
 * drawable from its width, its height or a share of an ancestor's width.
 */
package com.torlelin.suaraburungjagalpapua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The market URI that the "Rate this app" entry opens first.
     */
    private static final String MARKET = "market://details?id=com.torlelin.suaraburungjagalpapua";

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    private Audio296414 open() {
        return host.open(Audio296414.class, 0).get();
    }

    private static TextView row(Activity activity, int index) {
        // Child views are the attached rows, which the screen shows as TextViews.
        return (TextView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private static boolean bold(TextView row) {
        // A null typeface counts as not bold.
        return row.getTypeface() != null && row.getTypeface().getStyle() == Typeface.BOLD;
    }

    private String sharedText(Activity activity) {
        // Runs pending work first, since the share may be started after the menu handler returns.
        host.run();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static boolean checked(Activity activity, int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Menu checks are updated in onPrepareOptionsMenu, so it is called before each check is
        // read.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    @Test
    public void launcherListsTheScreensAndOpensThem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.main_list);
        // Two screens and the store entry.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Bird Calls", list.getAdapter().getItem(0));
        assertEquals("More Bird Calls", list.getAdapter().getItem(1));
        assertEquals("Rate this app", list.getAdapter().getItem(2));
        shadowOf(list).performItemClick(0);
        assertEquals(Audio296414.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).performItemClick(1);
        assertEquals(Audio296416.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).performItemClick(2);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(MARKET, store.getDataString());
    }

    @Test
    public void storeLinkFallsBackToTheWebPageThenToAMessage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Makes startActivity fail when no activity resolves the intent, so the market link finds
        // no store.
        shadowOf(host.app).checkActivities(true);
        ListView list = (ListView) main.findViewById(R.id.main_list);
        shadowOf(list).performItemClick(2);
        // Neither link resolves yet, so nothing is started and a toast is shown instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
        String web = "http://play.google.com/store/apps/details?id=com.torlelin.suaraburungjagalpapua";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL resolves now, so the second click starts the browser.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(list).performItemClick(2);
        assertEquals(web, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void audio296414ShowsItsTracksAndMarksTheCurrentOne() {
        Audio296414 screen = open();
        assertEquals("Bird Calls", screen.getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Morning call", row(screen, 0).getText());
        assertEquals("Alarm call", row(screen, 1).getText());
        assertEquals("Duet", row(screen, 2).getText());
        // Row 0 starts as the current track; clicking row 2 moves the bold style to it.
        assertTrue(bold(row(screen, 0)));
        assertFalse(bold(row(screen, 2)));
        row(screen, 2).performClick();
        host.run();
        assertFalse(bold(row(screen, 0)));
        assertTrue(bold(row(screen, 2)));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreStored() {
        Audio296414 screen = open();
        // The preferences file where the screen stores the playlist and repeat modes.
        SharedPreferences prefs = screen.getSharedPreferences("com.torlelin.suaraburungjagalpapua.AudioActivity", 0);
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // Shuffle toggles on and off; repeat cycles from off to single to all and back to off.
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(screen, R.id.shuffle_mode_off));
        repeat.performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // The icon follows the repeat mode: repeat-one for single and repeat for all.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(checked(screen, R.id.repeat_mode_single));
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // A new screen reads the stored modes. Repeat starts at ALL_TRACKS, so the next click
        // turns it off.
        Audio296414 again = open();
        assertTrue(checked(again, R.id.repeat_mode_all));
        assertTrue(checked(again, R.id.shuffle_mode_on));
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheAppName() {
        Audio296414 screen = open();
        TrackListAdapter adapter = (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        AudioItem first = adapter.getItem(0);
        first.artist = "Pitohui";
        first.album = "Papua";
        first.year = "2019";
        shadowOf(screen).clickMenuItem(R.id.share);
        // Artist, album and year are added in brackets after the title.
        assertEquals("Listening to Morning call (Pitohui, Papua, 2019)", sharedText(screen));
        AudioItem duet = adapter.getItem(2);
        duet.url = "http://127.0.0.1/duet.wav";
        // Context group 4 shares the selected row, adding its URL after the title.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(4);
        screen.onContextItemSelected(item);
        assertEquals("Listening to Duet http://127.0.0.1/duet.wav", sharedText(screen));
        row(screen, 1).performClick();
        host.run();
        // With the current track's title set to "No track", the share is expected to fall back to
        // the screen title.
        adapter.getItem(1).title = "No track";
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bird Calls", sharedText(screen));
    }

    @Test
    public void gotoCurrentTrackToastsAndUpReturnsToTheLauncher() {
        Audio296414 screen = open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // A freshly opened screen is expected to answer with this toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up starts MainActivity and finishes this screen.
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void glideUsesTheAppConfiguration() throws Exception {
        Glide glide = Glide.get(host.app);
        // Reads Glide's private decodeFormat field by reflection, so the test depends on that
        // field name.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    private AspectRatioImageView imageView(String measureFrom, String parentId, String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(host.app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.measureFrom, measureFrom)
                .addAttribute(R.attr.parentId, parentId)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build());
        GradientDrawable drawable = new GradientDrawable();
        // A 600×400 drawable, a 3:2 ratio, is what the measured sizes below are derived from.
        drawable.setSize(600, 400);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // Width is fixed exactly and height is only a maximum, so the view picks its own height up
        // to that limit.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawable() {
        AspectRatioImageView fromWidth = imageView("width", "@id/recycler", "1.0");
        fromWidth.setPadding(10, 5, 10, 5);
        measure(fromWidth, 300, 1000);
        assertEquals(300, fromWidth.getMeasuredWidth());
        // The content width is 300 − 20 = 280, giving a height of 280 × 400 / 600 ≈ 186.7. Adding
        // 10 of vertical padding gives 196.7, rounded to 197.
        assertEquals(197, fromWidth.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFitsBothSidesAndItsAncestorsShare() {
        AspectRatioImageView both = imageView("width|height", "@id/recycler", "1.0");
        measure(both, 300, 100);
        // The height limit of 100 wins, giving a width of 100 × 600 / 400 = 150.
        assertEquals(150, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
        AspectRatioImageView capped = imageView("width", "@id/recycler", "0.5");
        FrameLayout ancestor = new FrameLayout(host.app);
        // Gives the ancestor the id that parentId names, so its width is used for the ratio.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
        ancestor.addView(capped);
        capped.setPadding(10, 0, 10, 0);
        measure(capped, 900, 2000);
        // Half the ancestor's width minus padding is 0.5 × 1000 − 20 = 480, giving 480 × 400 / 600
        // = 320. The 900 offered is not used.
        assertEquals(320, capped.getMeasuredHeight());
    }
}
