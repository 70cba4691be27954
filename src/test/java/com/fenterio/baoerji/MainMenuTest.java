/*
 * Checks the round main menu and two helper screens under Robolectric with native graphics, so
 * bitmaps decode and compare pixel by pixel. Menu taps are read back as the intents they started.
 * The turn test drags the wheel with made-up touch events and compares the front picture with
 * bytes fetched from the picture paths the menu JSON names. The banner test pins which view a
 * two-picture adapter keeps attached while paging. The browser test checks the URL the web view
 * was given and the back button. read() fetches from the server, so the turn test needs it to
 * answer.
 */
package com.fenterio.baoerji;

import static com.fenterio.baoerji.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.fenterio.baoerji.adapter.MenuImgAdapter;
import com.fenterio.baoerji.baoji.BaojiActivity;
import com.fenterio.baoerji.music.MusicActivity;
import com.fenterio.baoerji.views.CircleMenuLayout;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The round main menu: taps open the screens, a turn shows the front item's picture; the web page screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {

    @Before
    public void setUp() {
        Device.start();
    }

    /**
     * Clicks the wheel's child at pos and returns the intent it started, or null if it started
     * none.
     */
    private static Intent tap(MainActivity main, int pos) {
        ((CircleMenuLayout) main.findViewById(R.id.ciclemenu)).getChildAt(pos).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void itemsOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Items 0 and 3 both open the browser and differ only in the URL extra.
        Intent news = tap(main, 0);
        assertEquals(BrowserActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("http://www.app-host.example/m/news/index", news.getStringExtra("URL"));
        assertEquals(BaojiActivity.class.getName(), tap(main, 1).getComponent().getClassName());
        assertEquals(MusicActivity.class.getName(), tap(main, 2).getComponent().getClassName());
        Intent mall = tap(main, 3);
        assertEquals(BrowserActivity.class.getName(), mall.getComponent().getClassName());
        assertEquals("http://www.app-host.example/m/mall/index", mall.getStringExtra("URL"));
    }

    @Test
    public void turnComingToRestShowsPictureOfItemInFront() throws Exception {
        // The menu is fetched first, so the expected item count and each item's picture path come
        // from the data the activity loads.
        JSONArray menu = new JSONArray(new String(read("/api/config/menu"), "UTF-8"));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Imglist is private, so it is read by reflection; it fills after setup, hence the wait
        // for its size to match the menu.
        final Field list = MainActivity.class.getDeclaredField("Imglist");
        list.setAccessible(true);
        waitFor(() -> {
            try {
                return ((List<?>) list.get(main)).size() == menu.length();
            } catch (IllegalAccessException e) {
                // Rethrown as an assertion error so a reflection failure fails the test instead of
                // ending the wait.
                throw new AssertionError(e);
            }
        });

        CircleMenuLayout wheel = (CircleMenuLayout) main.findViewById(R.id.ciclemenu);
        turn(wheel);
        // A drag that comes to rest must not count as a tap, so no screen starts.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Advances the main looper by a second, so anything the wheel posts with a delay of up to
        // that long runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final ImageView icon = (ImageView) main.findViewById(R.id.iv_icon);
        waitFor(() -> icon.getDrawable() != null);
        // One counter-clockwise turn brings item 1 to the front, so its picture is the one
        // expected.
        byte[] png = read(menu.getJSONObject(1).getString("src"));
        Bitmap expected = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertTrue(expected.sameAs(((BitmapDrawable) icon.getDrawable()).getBitmap()));

        // Once round to item 1 again: each item's picture shows, the one downloaded before too.
        for (int i = 2; i <= 6; i++) {
            turn(wheel);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // i % 5 traces 2, 3, 4, 0, 1 for turns 2 to 6, matching a menu of five items.
            byte[] p = read(menu.getJSONObject(i % 5).getString("src"));
            Bitmap front = BitmapFactory.decodeByteArray(p, 0, p.length);
            // Waited for, since a picture not shown before may still be downloading.
            waitFor(() -> front.sameAs(((BitmapDrawable) icon.getDrawable()).getBitmap()));
        }

        // A menu list with fewer pictures than items (here one): the next item has none, the picture stays.
        ((List<?>) list.get(main)).subList(1, menu.length()).clear();
        turn(wheel);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the loop item 1 is in front; the next item has no picture, so the icon still holds
        // item 1's bitmap.
        assertTrue(expected.sameAs(((BitmapDrawable) icon.getDrawable()).getBitmap()));
    }

    /** Drags the item in front (top) one place counter-clockwise, holds still, lets go. */
    private static void turn(CircleMenuLayout wheel) {
        // The drag follows a circle of radius three-eighths of the width around the centre; a
        // 400-pixel-wide wheel gives r = 150.
        float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f, r = wheel.getWidth() * 3 / 8f;
        long down = SystemClock.uptimeMillis();
        // 270 degrees on screen axes, where y grows downwards, is straight above the centre, the
        // front item.
        touch(wheel, down, down, MotionEvent.ACTION_DOWN, cx, cy - r);
        double a = 270;
        // Eight moves of 9 degrees, 20 ms apart, sweep 72 degrees, one place on a five-item wheel;
        // a falling angle with y downwards turns counter-clockwise on screen.
        for (int i = 1; i <= 8; i++) {
            a -= 9;
            touch(wheel, down, down + 20 * i, MotionEvent.ACTION_MOVE,
                    cx + r * (float) Math.cos(Math.toRadians(a)), cy + r * (float) Math.sin(Math.toRadians(a)));
        }
        float x = cx + r * (float) Math.cos(Math.toRadians(a)), y = cy + r * (float) Math.sin(Math.toRadians(a));
        // The last move repeats the point 340 ms after the eighth (500 − 8 × 20), so the drag ends
        // at rest when the finger lifts.
        touch(wheel, down, down + 500, MotionEvent.ACTION_MOVE, x, y);
        touch(wheel, down, down + 500, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void bannerOfTwoPicturesKeepsThePageShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain activity hosts the pager, so the adapter is checked apart from the menu screen.
        ViewPager pager = new ViewPager(activity);
        activity.setContentView(pager);
        ArrayList<ImageView> views = new ArrayList<>();
        ArrayList<HashMap<String, String>> pictures = new ArrayList<>();
        for (int i = 4; i <= 5; i++) {
            views.add(new ImageView(activity));
            // Each picture entry is a mutable map holding only a src path.
            pictures.add(new HashMap<>(Collections.singletonMap("src", "/upload/menu/" + i + ".png")));
        }
        pager.setAdapter(new MenuImgAdapter(views, pictures));
        // Starting at page 1000 leaves room to page back; with two views, page p shows views.get(p
        // % 2).
        pager.setCurrentItem(1000, false);
        shadowOf(Looper.getMainLooper()).idle();
        // At each step the view for the shown page must still be attached to the pager while its
        // neighbours come and go; page 1001 uses view 1, page 1000 view 0.
        for (int page : new int[]{1001, 1002, 1001, 1000}) { // paged on and back
            pager.setCurrentItem(page, false);
            assertSame(pager, views.get(page % 2).getParent());
        }
    }

    @Test
    public void browserLoadsGivenPageAndGoesBack() {
        String url = "http://www.app-host.example/m/help";
        // The URL goes in the same extra key the menu's taps put.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("URL", url);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // The shadow web view records the URL it was last asked to load.
        assertEquals(url, shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
        browser.findViewById(R.id.iv_back).performClick();
        assertTrue(browser.isFinishing());
    }

    private static byte[] read(String path) throws Exception {
        // Prefixes the host to a server path and reads the whole body; if the host does not answer
        // this throws and the test fails.
        return new URL("http://www.app-host.example" + path).openStream().readAllBytes();
    }

    private static void touch(CircleMenuLayout wheel, long down, long time, int action, float x, float y) {
        // obtain takes down time, event time, action, x, y and meta state; one down time ties all
        // events to one gesture, and recycle returns the event to its pool after dispatch.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        wheel.dispatchTouchEvent(event);
        event.recycle();
    }
}
