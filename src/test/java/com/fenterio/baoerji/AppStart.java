package com.fenterio.baoerji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fenterio.baoerji.getui.SGTIntentService;
import com.fenterio.baoerji.utils.music.MusicService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * Starts the app as a phone does and taps the views named in -Dtaps (id names, texts on show, or "back";
 * "id=text" types the text into that field ("id=sms:phone": the SMS code that phone got), "turn:id" drags across the top of that view, "push:text" a push message arriving); see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<IntentForResult> intents = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private final File dir = new File("target/appstart");
    private Application app;
    private boolean dirty;
    private int shots;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        services.put(MusicService.class.getName(), Device.start());
        // the phone as the run describes it: a wired headset in, songs "title/artist;..." in its media library
        app.getSystemService(AudioManager.class).setWiredHeadsetOn(Boolean.getBoolean("headset"));
        List<String[]> songs = new ArrayList<>();
        for (String song : System.getProperty("songs", "").split(";")) {
            if (!song.isBlank()) songs.add(new String[]{song.split("/")[0], song.contains("/") ? song.split("/")[1] : "<unknown>", "200000"});
        }
        Device.songs(songs.toArray(new String[0][]));
        List<Object[]> pictures = new ArrayList<>(); // and -Dpictures=N pictures in its camera album
        for (int i = 0; i < Integer.getInteger("pictures", 0); i++) pictures.add(new Object[]{i + ".jpeg", Color.HSVToColor(new float[]{i * 67 % 360, 1, 1}), "Camera"});
        Device.pictures(pictures.toArray(new Object[0][]));
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();
        open(new IntentForResult(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), -1));
        settle();
        for (String name : System.getProperty("taps", "").split(",")) {
            if (name.isBlank() || stack.isEmpty()) continue;
            System.out.println(">> tap " + name.trim());
            tap(name.trim());
            settle();
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private boolean open(IntentForResult in) throws Exception {
        ResolveInfo ri = app.getPackageManager().resolveActivity(in.intent, 0);
        if (ri == null || !ri.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("== not followed, outside the app: " + in.intent);
            return false;
        }
        String cls = ri.activityInfo.name;
        stack.add(Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), new Intent(in.intent).setClassName(app, cls)).setup());
        intents.add(in);
        return dirty = true;
    }

    /** Lets time pass, following the app, until nothing starts or finishes for 3 s; then shows the screen. */
    private void settle() throws Exception {
        long quiet = System.currentTimeMillis() + 3000, end = quiet + 60000;
        while (System.currentTimeMillis() < Math.min(quiet, end) && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            if (step()) quiet = System.currentTimeMillis() + 3000;
        }
        if (stack.isEmpty()) System.out.println("== the app has closed");
        else shot();
    }

    /** A started activity opens over the top, or a finished one goes and the one below comes back. */
    private boolean step() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) { // the system runs a started service
            String cls = started.getComponent().getClassName();
            if (!services.containsKey(cls)) services.put(cls, Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), started).create().get());
            services.get(cls).onStartCommand(started, 0, services.size());
            return true;
        }
        var below = stack.get(stack.size() - 1);
        IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        if (next != null) {
            shadowOf(top()).getNextStartedActivity();
            if (dirty) shot();
            below.pause();
            if (open(next)) below.stop();
            else below.resume();
            return true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            var c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            shadowOf(Looper.getMainLooper()).idle(); // what it started on its way out comes first
            if (shadowOf(top()).peekNextStartedActivityForResult() != null) return step();
            if (c == below) {
                if (dirty) shot();
                c.pause().stop();
            }
            c.destroy();
            stack.remove(i);
            var in = intents.remove(i);
            if (c == below && i > 0) {
                stack.get(i - 1).restart();
                if (in.requestCode >= 0) // the result goes back to the caller, as startActivityForResult asks
                    shadowOf(top()).receiveResult(in.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                stack.get(i - 1).resume();
                dirty = true;
            }
            return true;
        }
        return false;
    }

    /** The visible views of the top activity's window and of any dialog or popup over it, in drawing order. */
    private List<View> shown() {
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews(), out = new ArrayList<>();
        for (View w : all.subList(Math.max(0, all.indexOf(top().getWindow().getDecorView())), all.size())) walk(w, out);
        return out;
    }

    private static void walk(View v, List<View> out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), out);
    }

    private void tap(String name) throws Exception {
        View v = top().getWindow().getDecorView();
        for (View w : shown()) if (!(w.getParent() instanceof View)) v = w;
        if (name.equals("back")) {
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        if (name.startsWith("push:")) { // a message from the push network reaches the app's push service
            String payload = new JSONObject().put("id", String.valueOf(System.currentTimeMillis() % 100000)).put("module", 1).put("type", 1).put("content", name.substring(5))
                    .put("picture", "").put("ctime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).toString();
            app.startService(new Intent(app, SGTIntentService.class).putExtra("action", 10001).putExtra("payload", payload.getBytes()));
            return;
        }
        if (name.startsWith("turn:")) { // a finger drags slowly across the top of the view, right to left, and lets go
            View w = top().findViewById(top().getResources().getIdentifier(name.substring(5), "id", top().getPackageName()));
            long t = SystemClock.uptimeMillis();
            for (int i = 0; i <= 11; i++) {
                MotionEvent e = MotionEvent.obtain(t, t + 40L * i, i == 0 ? MotionEvent.ACTION_DOWN : i < 11 ? MotionEvent.ACTION_MOVE
                        : MotionEvent.ACTION_UP, w.getWidth() * (0.7f - 0.04f * Math.min(i, 10)), w.getHeight() * 0.15f, 0);
                w.dispatchTouchEvent(e);
                e.recycle();
            }
            return;
        }
        String typed = name.contains("=") ? name.substring(name.indexOf('=') + 1) : null;
        if (typed != null) name = name.substring(0, name.indexOf('='));
        if (typed != null && typed.startsWith("sms:")) typed = StandInServer.smsCode(typed.substring(4)); // the code the phone got
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        if (id == 0) { // no such id: the text on show, tapped where it is clickable
            v = null;
            for (View w : shown()) if (w instanceof TextView && name.equals(((TextView) w).getText().toString().trim())) v = w;
            for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    v.performClick();
                    return;
                }
                if (v.getParent() instanceof AdapterView) { // a row of a list: the list's item click
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int pos = list.getPositionForView(v);
                    list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                    return;
                }
            }
            throw new AssertionError("no view " + name + " on show");
        }
        while (true) { // the topmost view with that id; one on a later page of a pager is reached by swiping on
            v = null;
            ViewPager pager = null;
            for (View w : shown()) if (w.getId() == id) v = w; else if (w instanceof ViewPager) pager = (ViewPager) w;
            if (v != null) break;
            if (pager == null || pager.getCurrentItem() == pager.getAdapter().getCount() - 1)
                throw new AssertionError("no view " + name + " on show");
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (typed != null) ((TextView) v).setText(typed);
        else v.performClick();
    }

    /** Prints the screen on show and writes it to target/appstart/NN-Activity.png. */
    private void shot() throws Exception {
        dirty = false;
        String name = String.format("%02d-%s", ++shots, top().getClass().getSimpleName());
        System.out.println("== " + name + " (" + top().getClass().getName() + ")");
        View d = top().getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        for (View v : shown()) {
            String id = v.getId() != View.NO_ID && v.getId() >>> 24 > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-";
            CharSequence text = v instanceof TextView ? ((TextView) v).getText() : "";
            if (!id.equals("-") || text.length() > 0)
                System.out.println("   " + id + " " + v.getClass().getSimpleName() + (text.length() > 0 ? " \"" + text + "\"" : ""));
            if (v.getParent() instanceof View) continue;
            // a window is placed as the window manager places it: by its gravity and offsets, dimming what is behind
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            Rect r = new Rect();
            Gravity.apply(lp.gravity, v.getWidth(), v.getHeight(), new Rect(0, 0, bm.getWidth(), bm.getHeight()), lp.x, lp.y, r);
            canvas.translate(r.left, r.top);
            v.draw(canvas);
            canvas.translate(-r.left, -r.top);
        }
        System.out.println("   last toast: " + ShadowToast.getTextOfLatestToast());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
