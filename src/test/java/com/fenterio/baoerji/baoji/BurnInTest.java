/*
 * Runs burn-in under Robolectric: adding an earphone from the burn-in home, starting and pausing
 * its sound, timed sessions, rename and delete, unplugging the headset, and the my-earphones list.
 * The app counts with java.util.Timers in real time, so tick() finds a ring's scheduled TimerTasks
 * in the JVM's timer threads by reflection, runs each once and idles the main looper by the same
 * period, moving both clocks together. State lives in the earphone database, preferences, static
 * fields and the music service that Device.start() returns. setUp and tearDown put the static
 * parts back between tests. Most tests open screens in order: home, then an earphone's progress
 * screen, then its session screen.
 */
package com.fenterio.baoerji.baoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenterio.baoerji.Device;
import com.fenterio.baoerji.MainActivity;
import com.fenterio.baoerji.R;
import com.fenterio.baoerji.config.UserConfig;
import com.fenterio.baoerji.db.BJsqlDBmanager;
import com.fenterio.baoerji.entity.ErjiEntity;
import com.fenterio.baoerji.my.ErjiActivity;
import com.fenterio.baoerji.my.MyActivity;
import com.fenterio.baoerji.utils.AcManager;
import com.fenterio.baoerji.utils.BaojiUtils;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.utils.music.MusicService;
import com.fenterio.baoerji.utils.music.MusicplayManager;
import com.fenterio.baoerji.views.CicleView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.TimerTask;

/** Burn-in: home, an earphone's progress screen, a session, my earphones. */
@RunWith(RobolectricTestRunner.class)
public class BurnInTest {
    /**
     * Prefix of a raw resource URI; adding a resource id gives the data source the service sets
     * for that sound.
     */
    private static final String AUDIO = "android.resource://com.fenterio.baoerji/";
    /**
     * The main looper's shadow, used by every test to run posted work and advance its clock.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private Application app;
    /**
     * The music service from Device.start(); tests read its private player by reflection.
     */
    private MusicService service;

    @Before
    public void setUp() {
        service = Device.start();
        app = RuntimeEnvironment.getApplication();
        // Tests start with a headset in, since starting to burn in without one is refused.
        headset(true);
        for (int raw : new int[]{R.raw.audio1, R.raw.audio2}) {
            // Registers each raw sound as 600000 ms (ten minutes) long with no preparation delay,
            // so the shadow player can prepare and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO + raw), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        // A static list keeps its entries between tests, so it is emptied first.
        AcManager.list.clear();
    }

    @After
    public void tearDown() {
        // Static fields keep their values between tests, so the user id set by one test is put
        // back to 0.
        UserConfig.userId = 0;
        BaojiUtils.settag(false); // a count left going ends with the test
    }

    private void headset(boolean in) {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(in); // the shadow keeps it
    }

    /**
     * Takes the intent that from started, asserts it is for cls and builds that activity from it
     * through create, start and resume; nothing started gives a NullPointerException.
     */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types a name into the add/rename dialog the click opens and confirms it. */
    private static void dialog(View opener, String name) {
        // The dialog is the latest one shown; ok is clicked whatever the name, so checking the
        // name is left to the app.
        opener.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.eterjiname)).setText(name);
        d.findViewById(R.id.tvaddok).performClick();
    }

    /**
     * Adding an earphone opens its progress screen, which is returned already set up.
     */
    private static ActivityController<SchedulActivity> add(BaojiActivity baoji, String name) {
        dialog(baoji.findViewById(R.id.tv_adderji), name);
        return open(baoji, SchedulActivity.class);
    }

    private ErjiEntity stored(String name) {
        return BJsqlDBmanager.getIntance(app).queryfrDBerji(app, name);
    }

    private static int minutes(Activity s) {
        String t = text(s, R.id.tv_schedultime);
        // The time text ends in a two-character unit; "120分钟" gives 120.
        return Integer.parseInt(t.substring(0, t.length() - 2));
    }

    /**
     * One period of the device's clock for a ring. CicleView counts with java.util.Timers, in real time, and the
     * count reaches the screen through its listener's Handler on the main looper. So the ring's own timer tasks
     * are run once each, as their timers do once a period, and the main looper idles that period.
     */
    private void tick(CicleView ring, Duration period) throws Exception {
        // Only tasks whose enclosing instance is this ring count, so another ring's timers are
        // left alone.
        List<TimerTask> mine = timers(CicleView.class, ring);
        // one while the ring works (more would each add one a period), none once it stopped
        assertEquals("the ring's timers", ring.getIswork() ? 1 : 0, mine.size());
        // Run on the test thread, so each update is posted before the idle below drains it.
        for (TimerTask task : mine) task.run();
        main.idleFor(period);
    }

    /** The scheduled tasks of the java.util.Timers made in class `in` (by the object `of`, if given). */
    private static List<TimerTask> timers(Class<?> in, Object of) throws Exception {
        // Each java.util.Timer's thread holds its task queue in a private field; reading it gives
        // the tasks still queued.
        Field queue = Class.forName("java.util.TimerThread").getDeclaredField("queue"); // opened by the pom's argLine
        Field tasks = Class.forName("java.util.TaskQueue").getDeclaredField("queue");
        queue.setAccessible(true);
        tasks.setAccessible(true);
        List<TimerTask> mine = new ArrayList<>();
        // Every live thread is scanned, and only timer threads are kept.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!queue.getDeclaringClass().isInstance(t)) continue;
            // The queue's backing array has null slots besides the tasks, which are skipped.
            for (Object task : (Object[]) tasks.get(queue.get(t))) {
                // getEnclosingClass keeps tasks declared as inner or anonymous classes of in.
                if (task == null || task.getClass().getEnclosingClass() != in) continue;
                if (of != null) {
                    // this$0 holds an inner class's enclosing instance, so comparing it with of
                    // keeps that object's tasks; a task class without it throws
                    // NoSuchFieldException.
                    Field outer = task.getClass().getDeclaredField("this$0");
                    outer.setAccessible(true);
                    if (outer.get(task) != of) continue;
                }
                mine.add((TimerTask) task);
            }
        }
        return mine;
    }

    /** Taps the current earphone on the burn-in home, which comes back to front. */
    private static ActivityController<SchedulActivity> reopen(ActivityController<BaojiActivity> bc) {
        // Pause then resume brings the burn-in home back to front, so its resume runs before the
        // tap.
        bc.pause().resume();
        bc.get().findViewById(R.id.tv_curname).performClick();
        return open(bc.get(), SchedulActivity.class);
    }

    private static void leave(ActivityController<SchedulActivity> sc) {
        // Back finishes the screen; the controller then runs pause, stop and destroy, as a
        // finishing activity gets them.
        sc.get().findViewById(R.id.iv_back).performClick();
        sc.pause().stop().destroy();
    }

    @Test
    public void menuAddStartPauseAndComeBack() throws Exception {
        // Child 1 of the menu wheel opens the burn-in home.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.ciclemenu)).getChildAt(1).performClick();
        ActivityController<BaojiActivity> bc = open(home, BaojiActivity.class);
        ActivityController<SchedulActivity> sc = add(bc.get(), "X");
        SchedulActivity s = sc.get();
        assertEquals("X", text(s, R.id.tv_bjnamedetail));
        // A new earphone is stored with 0 minutes.
        assertEquals("0", stored("X").getBjtime());
        // The flag's default is false, so true shows that adding stored it.
        assertTrue(PreferenceHelper.readBoolean(app, "config", "DBNONULL2", false));

        // Start plays the first sound and swaps the start button for the pause/play button.
        s.findViewById(R.id.tv_bjstart).performClick();
        assertTrue(MusicplayManager.checkUI());
        // mplayer is private; its shadow tells which data source the service set.
        Field f = MusicService.class.getDeclaredField("mplayer");
        f.setAccessible(true);
        MediaPlayer first = (MediaPlayer) f.get(service);
        assertEquals(DataSource.toDataSource(AUDIO + R.raw.audio1), shadowOf(first).getDataSource());
        assertEquals(View.VISIBLE, s.findViewById(R.id.iv_bjop).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.tv_bjstart).getVisibility());

        CicleView ring = s.findViewById(R.id.bjprogress);
        // 120 one-minute periods; with each sound ten minutes long, the first player has ended by
        // now.
        for (int i = 0; i < 120; i++) tick(ring, Duration.ofMinutes(1));
        assertTrue(MusicplayManager.checkUI());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState()); // each sound's player goes when it ends
        int minutes = minutes(s);
        String percent = text(s, R.id.tv_percent);
        assertTrue(minutes >= 120);
        // The percentage is minutes out of 10800 in integer division; 120 minutes gives 120 × 100
        // / 10800 = 1.
        assertEquals(String.valueOf(minutes * 100 / 10800), percent);
        assertTrue(Integer.parseInt(percent) >= 1);

        // Pause stops the sound; a tick while paused leaves the minutes as they are and the shown
        // minutes are stored.
        s.findViewById(R.id.iv_bjop).performClick();
        assertFalse(MusicplayManager.checkUI());
        assertEquals("[暂停]", text(s, R.id.tv_bjcu));
        tick(ring, Duration.ofMinutes(1));
        assertEquals(minutes, minutes(s));
        assertEquals(String.valueOf(minutes), stored("X").getBjtime());
        // Away and back while paused, then a minute more: the stored minutes are not counted again.
        sc.pause().resume();
        s.findViewById(R.id.iv_bjop).performClick();
        tick(ring, Duration.ofMinutes(1));
        s.findViewById(R.id.iv_bjop).performClick();
        assertEquals(++minutes, minutes(s));

        s.findViewById(R.id.iv_back).performClick();
        assertTrue(s.isFinishing());
        sc.pause().stop().destroy();
        // Reopened from the home, the screen shows the stored minutes and the same percentage.
        SchedulActivity again = reopen(bc).get();
        assertEquals("X", text(bc.get(), R.id.tv_curname));
        assertEquals(minutes + "分钟", text(again, R.id.tv_schedultime));
        assertEquals(percent, text(again, R.id.tv_percent));
    }

    @Test
    public void emptyNameAndMissingHeadsetAreRefused() {
        BaojiActivity baoji = Robolectric.buildActivity(BaojiActivity.class).setup().get();
        // A name of spaces counts as empty: a toast shows, the dialog stays open, and nothing
        // opens or is stored.
        dialog(baoji.findViewById(R.id.tv_adderji), "  ");
        assertEquals("请输入耳机名称", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(baoji).getNextStartedActivity());
        assertTrue(BJsqlDBmanager.getIntance(app).queryAllerji(app).isEmpty());

        // With the headset out an earphone can still be added, but not started.
        headset(false);
        SchedulActivity s = add(baoji, "N").get();
        s.findViewById(R.id.tv_bjstart).performClick();
        assertEquals("当前未连接耳机", ShadowToast.getTextOfLatestToast());
        assertFalse(MusicplayManager.checkUI());
        assertEquals(View.VISIBLE, s.findViewById(R.id.tv_bjstart).getVisibility());
    }

    @Test
    public void renameAndDeleteFromThePopup() {
        BaojiActivity baoji = Robolectric.buildActivity(BaojiActivity.class).setup().get();
        ActivityController<SchedulActivity> sc = add(baoji, "X");
        SchedulActivity s = sc.get();
        s.findViewById(R.id.tv_bjstart).performClick();
        // Started and then paused, the earphone is the current one in preferences.
        s.findViewById(R.id.iv_bjop).performClick();
        assertEquals("X", PreferenceHelper.readString(app, "config", "CURBJNAME", ""));

        s.findViewById(R.id.iv_more).performClick();
        // The more button shows a popup whose rename row opens the same name dialog.
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        dialog(pop.getContentView().findViewById(R.id.llchangename), "Y");
        assertFalse(pop.isShowing());
        // Pause and resume let the screen show the new name.
        sc.pause().resume();
        assertEquals("Y", text(s, R.id.tv_bjnamedetail));
        assertNull(stored("X"));
        assertNotNull(stored("Y"));
        assertEquals("Y", PreferenceHelper.readString(app, "config", "CURBJNAME", ""));

        s.findViewById(R.id.iv_more).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lldelete).performClick();
        // Delete asks for confirmation through a dialog with the same ok button id.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvaddok).performClick();
        assertTrue(s.isFinishing());
        assertTrue(BJsqlDBmanager.getIntance(app).queryAllerji(app).isEmpty());
        // With no earphone left, the current name goes back to its default label.
        assertEquals("煲机进度名称", PreferenceHelper.readString(app, "config", "CURBJNAME", ""));
    }

    @Test
    public void sessionCountsFromGoStopsOnStopAndShowsTips() throws Exception {
        // A non-zero user id; tearDown sets it back.
        UserConfig.userId = 1;
        ActivityController<SchedulActivity> sc = add(Robolectric.buildActivity(BaojiActivity.class).setup().get(), "D");
        SchedulActivity s = sc.get();
        s.findViewById(R.id.tv_bjstart).performClick();
        s.findViewById(R.id.iv_bjop).performClick();
        // The detail button opens this earphone's session screen.
        s.findViewById(R.id.baojidetail).performClick();
        ActivityController<BjdetailActivity> dc = open(s, BjdetailActivity.class);
        BjdetailActivity d = dc.get();
        assertEquals("D", text(d, R.id.tv_name));

        JSONArray tips;
        // The screen loads the tips itself; the expected order is read here from the same source.
        try (Scanner in = new Scanner(new URL("http://www.tips-server.example/api/config/tips").openStream(), "UTF-8")) {
            tips = new JSONArray(in.useDelimiter("\\A").next());
        }
        // Until the first tip replaces the default text, polls for up to 20 s of real time, idling
        // 10 s of looper time each round, as the tips arrive later.
        long end = System.currentTimeMillis() + 20000;
        while ("煲机小贴士".equals(text(d, R.id.tv_show)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            main.idleFor(Duration.ofSeconds(10));
        }
        assertEquals(tips.getJSONObject(0).getString("name"), text(d, R.id.tv_show));
        // Ten more seconds of looper time shows the second tip.
        main.idleFor(Duration.ofSeconds(10));
        assertEquals(tips.getJSONObject(1).getString("name"), text(d, R.id.tv_show));

        // The session clock reads mm:ss and starts at zero.
        assertEquals("00:00", text(d, R.id.tv_time));
        d.findViewById(R.id.iv_bjgo).performClick();
        assertTrue(MusicplayManager.checkUI());
        Thread.sleep(1000); // the ring moves on its own thread: a session of 0 ms fills it at once and ends the count
        CicleView ring = d.findViewById(R.id.bjprogress);
        // Three one-second periods give at least 00:03; the pattern allows more, as real time also
        // passes.
        for (int i = 0; i < 3; i++) tick(ring, Duration.ofSeconds(1));
        String counted = text(d, R.id.tv_time);
        assertTrue(counted, counted.matches("00:\\d+") && Integer.parseInt(counted.substring(3)) >= 3);

        // Stop ends the sound; draining the looper lets the last update land before the time is
        // read.
        d.findViewById(R.id.iv_bjstop).performClick();
        assertFalse(MusicplayManager.checkUI());
        main.idle();
        String stopped = text(d, R.id.tv_time);
        // After stop the ring has no timer (tick checks this), so the clock must not move.
        tick(ring, Duration.ofSeconds(1));
        assertEquals(stopped, text(d, R.id.tv_time));
        // A session shorter than a minute stores nothing, so the stored minutes stay 0.
        assertEquals("0", stored("D").getBjtime());

        // Away and back during a session: its minute is stored once.
        d.findViewById(R.id.iv_bjgo).performClick();
        // Sixty one-second periods make one whole minute.
        for (int i = 0; i < 60; i++) tick(ring, Duration.ofSeconds(1));
        dc.pause().resume();
        d.findViewById(R.id.iv_bjstop).performClick();
        assertEquals("1", stored("D").getBjtime());

        // While a call holds the sound, go plays nothing; once it is free, go plays. The player refuses a call
        // its state does not allow, as a phone's does.
        Field f = MusicService.class.getDeclaredField("mplayer");
        f.setAccessible(true);
        shadowOf((MediaPlayer) f.get(service)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        ShadowAudioManager sound = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // The next focus request fails, so go must not play.
        sound.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        d.findViewById(R.id.iv_bjgo).performClick();
        assertFalse(MusicplayManager.checkUI());
        sound.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        d.findViewById(R.id.iv_bjgo).performClick();
        assertTrue(MusicplayManager.checkUI());

        // The help page; its 首页 closes it with the session and the earphone's screen, burning in on.
        d.findViewById(R.id.iv_ask).performClick();
        BjpaceActivity help = open(d, BjpaceActivity.class).get();
        help.findViewById(R.id.iv_home).performClick();
        assertTrue(help.isFinishing() && d.isFinishing() && s.isFinishing());
        dc.pause().stop().destroy();
        sc.pause().stop().destroy();
        // Searches all timer threads for tasks declared in BaojiUtils, of any instance.
        assertEquals(1, timers(BaojiUtils.class, null).size()); // one count goes on, once
    }

    @Test
    public void unplugWhileBurningInAfterLeavingTheScreenPausesAndKeepsTheTime() throws Exception {
        ActivityController<BaojiActivity> bc = Robolectric.buildActivity(BaojiActivity.class).setup();
        ActivityController<SchedulActivity> sc = add(bc.get(), "U");
        SchedulActivity s = sc.get();
        s.findViewById(R.id.tv_bjstart).performClick();
        CicleView ring = s.findViewById(R.id.bjprogress);
        // Thirty minutes on the screen, not yet stored, as the check after leaving shows.
        for (int i = 0; i < 30; i++) tick(ring, Duration.ofMinutes(1));
        leave(sc);
        assertTrue(MusicplayManager.checkUI());
        assertEquals("0", stored("U").getBjtime());
        // Leaving ends the ring's own timers while the sound plays on.
        assertTrue(timers(CicleView.class, ring).isEmpty());

        // Two minutes counted while away show when the screen is back.
        for (int i = 0; i < 2; i++) for (TimerTask task : timers(BaojiUtils.class, null)) task.run();
        sc = reopen(bc);
        assertEquals("32分钟", text(sc.get(), R.id.tv_schedultime));
        tick((CicleView) sc.get().findViewById(R.id.bjprogress), Duration.ofMinutes(1));
        int minutes = minutes(sc.get());
        leave(sc);

        headset(false);
        // The broadcast a device sends when sound is about to move off the headset; idling
        // delivers it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        main.idle();
        assertFalse(MusicplayManager.checkUI());
        int kept = Integer.parseInt(stored("U").getBjtime()); // one more if the count's 5 s first minute passed
        assertTrue(kept + " of " + minutes, kept == minutes || kept == minutes + 1);

        // Burnt in on the screen later, the time stays when the music home opens.
        headset(true);
        sc = reopen(bc);
        sc.get().findViewById(R.id.iv_bjop).performClick();
        tick((CicleView) sc.get().findViewById(R.id.bjprogress), Duration.ofMinutes(1));
        int shown = minutes(sc.get());
        sc.get().findViewById(R.id.iv_bjop).performClick();
        leave(sc);
        // Starting burn-in elsewhere must leave the stored minutes equal to those last shown.
        MusicplayManager.startBJ(false, app);
        assertEquals(String.valueOf(shown), stored("U").getBjtime());
    }

    @Test
    public void myEarphonesListsProgressAndOpensOne() {
        add(Robolectric.buildActivity(BaojiActivity.class).setup().get(), "A");
        ContentValues v = new ContentValues();
        // 1500 minutes shows as 50% in the list, so the list's full span is 3000 minutes.
        v.put("bjtime", "1500");
        BJsqlDBmanager.getIntance(app).updataeErji(stored("A"), v);

        MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        GridView grid = my.findViewById(R.id.Gv);
        // Grid item 1 opens the earphone list; no row view is needed, so null is passed.
        grid.performItemClick(null, 1, 1);
        ErjiActivity erji = open(my, ErjiActivity.class).get();
        // Idling lets the list lay out its rows before the first one is read.
        main.idle();
        ListView lv = erji.findViewById(R.id.lvbj);
        View row = lv.getChildAt(0);
        assertEquals("A", ((TextView) row.findViewById(R.id.baojiname)).getText().toString());
        assertEquals("50%", ((TextView) row.findViewById(R.id.tv_pbprocess)).getText().toString());
        assertEquals(50, ((ProgressBar) row.findViewById(R.id.pb)).getProgress());
        lv.performItemClick(row, 0, 0);
        SchedulActivity s = open(erji, SchedulActivity.class).get();
        assertEquals("A", text(s, R.id.tv_bjnamedetail));
        assertEquals("1500分钟", text(s, R.id.tv_schedultime));
    }
}
