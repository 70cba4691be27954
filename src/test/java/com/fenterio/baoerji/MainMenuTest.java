package com.fenterio.baoerji;

import static com.fenterio.baoerji.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;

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
import java.util.List;

/** The round main menu: taps open the screens, a turn shows the front item's picture; the web page screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {

    @Before
    public void setUp() {
        Device.start();
    }

    private static Intent tap(MainActivity main, int pos) {
        ((CircleMenuLayout) main.findViewById(R.id.ciclemenu)).getChildAt(pos).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void itemsOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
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
        JSONArray menu = new JSONArray(new String(read("/api/config/menu"), "UTF-8"));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Field list = MainActivity.class.getDeclaredField("Imglist");
        list.setAccessible(true);
        waitFor(() -> {
            try {
                return ((List<?>) list.get(main)).size() == menu.length();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        // Drag item 0 from the front (top) one place counter-clockwise, hold still, let go.
        CircleMenuLayout wheel = (CircleMenuLayout) main.findViewById(R.id.ciclemenu);
        float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f, r = wheel.getWidth() * 3 / 8f;
        long down = SystemClock.uptimeMillis();
        touch(wheel, down, down, MotionEvent.ACTION_DOWN, cx, cy - r);
        double a = 270;
        for (int i = 1; i <= 8; i++) {
            a -= 9;
            touch(wheel, down, down + 20 * i, MotionEvent.ACTION_MOVE,
                    cx + r * (float) Math.cos(Math.toRadians(a)), cy + r * (float) Math.sin(Math.toRadians(a)));
        }
        float x = cx + r * (float) Math.cos(Math.toRadians(a)), y = cy + r * (float) Math.sin(Math.toRadians(a));
        touch(wheel, down, down + 500, MotionEvent.ACTION_MOVE, x, y);
        touch(wheel, down, down + 500, MotionEvent.ACTION_UP, x, y);
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final ImageView icon = (ImageView) main.findViewById(R.id.iv_icon);
        waitFor(() -> icon.getDrawable() != null);
        byte[] png = read(menu.getJSONObject(1).getString("src"));
        Bitmap expected = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertTrue(expected.sameAs(((BitmapDrawable) icon.getDrawable()).getBitmap()));
    }

    @Test
    public void browserLoadsGivenPageAndGoesBack() {
        String url = "http://www.app-host.example/m/help";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("URL", url);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
        browser.findViewById(R.id.iv_back).performClick();
        assertTrue(browser.isFinishing());
    }

    private static byte[] read(String path) throws Exception {
        return new URL("http://www.app-host.example" + path).openStream().readAllBytes();
    }

    private static void touch(CircleMenuLayout wheel, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        wheel.dispatchTouchEvent(event);
        event.recycle();
    }
}
