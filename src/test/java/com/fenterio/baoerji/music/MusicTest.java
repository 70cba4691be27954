/*
 * Exercises the music screens against the phone's media library, set through Device.songs, and
 * against the MusicService returned by Device.start. Scanning from MusicActivity fills the song
 * table and uploads the list, PlayActivity lists and plays local songs, MusicSpnowActivity shows
 * the song now playing, and MusicplastActivity shows the recent list. Main-looper time moves
 * forward through idle and later, so the elapsed time and song ends follow the seconds passed to
 * later. Results are read from view texts, toasts, BJsqlDBmanager queries, StandInServer's
 * recorded requests and the service's own state.
 */
package com.fenterio.baoerji.music;

import static com.fenterio.baoerji.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenterio.baoerji.Device;
import com.fenterio.baoerji.R;
import com.fenterio.baoerji.db.BJsqlDBmanager;
import com.fenterio.baoerji.utils.music.Audio;
import com.fenterio.baoerji.utils.music.MediaUtils;
import com.fenterio.baoerji.utils.music.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Music: scan, local songs, recent list, now playing and the playback service. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /** The phone's songs, in its media library's own order: title, artist, length in ms. */
    private static final String[][] SONGS = {
            {"Grape", "Gina", "200000"}, {"月亮", "<unknown>", "240000"}, {"Apple", "Ann", "180000"},
            {"7 Days", "Seven", "120000"}, {"Cherry", "Carl", "150000"}, {"Banana", "Bob", "170000"},
            {"Quince", "Quinn", "100000"}, {"Avocado", "Ava", "9000"}, {"Hazel", "Hank", "110000"},
            {"Kiwi", "Kim", "130000"}, {"Lemon", "Leo", "140000"}, {"Mango", "Max", "160000"},
            {"Orange", "Olga", "190000"}, {"Peach", "Pam", "210000"}};
    /**
     * Play state is asserted on this instance rather than through the UI.
     */
    private MusicService service;
    private Application app;

    @Before
    public void setUp() {
        service = Device.start();
        app = RuntimeEnvironment.getApplication();
        // Each test starts with an empty library, so a scan finds nothing until the test calls
        // Device.songs.
        Device.songs(new String[0][]);
    }

    /** Songs already scanned into the song table (sorted by name, as a scan stores them). */
    private void songsScanned() {
        // This skips the scan UI: getAudioList with order "NAME" feeds addAll directly. Screens
        // opened afterwards start with the 14 songs stored in name order (7 Days, Apple, Avocado,
        // ...).
        Device.songs(SONGS);
        BJsqlDBmanager.getIntance(app).addAll(app, MediaUtils.getAudioList(app, "NAME"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward and runs whatever comes due. For example, later(10)
     * passes the 9000 ms end of Avocado.
     */
    private static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String titles(List<Audio> list) {
        StringBuilder b = new StringBuilder();
        for (Audio a : list) {
            b.append(a.getTitle()).append(',');
        }
        return b.toString();
    }

    /**
     * Titles are read from the adapter's items, not from the views, and joined with a trailing
     * comma like titles.
     */
    private static String shown(ListView lv) {
        ArrayList<Audio> list = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) {
            list.add((Audio) lv.getItemAtPosition(i));
        }
        return titles(list);
    }

    /** A tap on the row at position, as the list view reports it. */
    private static void tap(ListView lv, int position) {
        // performItemClick needs the child view, and getChildAt counts from the first visible row,
        // hence the subtraction. The idle lets the work the click posts run.
        lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, position);
        idle();
    }

    /** Opens the screen's playlist popup and removes its song at position there. */
    private void unlist(Activity a, int position) {
        a.findViewById(R.id.iv_splist).performClick();
        ListView pl = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lvspnow);
        View remove = pl.getAdapter().getView(position, null, pl).findViewById(R.id.spdelete);
        // The remove control reacts to a single ACTION_UP touch rather than a click, so only that
        // event is dispatched.
        remove.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Scans, as the home's button does: the dialog shows while the scan runs, and closes after it. */
    private static void scan(Activity home) {
        home.findViewById(R.id.re_loadmu).performClick();
        // The dialog is checked as showing right after the click, and the test then waits for it
        // to close. The scan therefore has to leave the main thread free while it runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The next started Intent must target cls. The screen is built from that Intent, and the
        // looper is idled so its loading finishes.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    @Test
    public void scanStoresCountsAndUploadsSongsOrSaysNoneFound() {
        // The first scan runs on the empty library and reports no songs with a count of 0.
        MusicActivity home = Robolectric.buildActivity(MusicActivity.class).setup().get();
        scan(home);
        assertEquals("未扫描到歌曲", ShadowToast.getTextOfLatestToast());
        assertEquals("本地歌曲（0）", text(home, R.id.tv_munum));

        Device.songs(SONGS);
        // The number of earlier upload records is kept, so get(uploads) below picks the first
        // upload made by this scan.
        int uploads = StandInServer.records("/api/member/song").size();
        scan(home);
        assertEquals("共扫描出14首歌曲", ShadowToast.getTextOfLatestToast());
        assertEquals("本地歌曲（14）", text(home, R.id.tv_munum));
        // Stored order is string order: the digit title first, Latin titles next, the Chinese
        // title last.
        String byName = "7 Days,Apple,Avocado,Banana,Cherry,Grape,Hazel,Kiwi,Lemon,Mango,Orange,Peach,Quince,月亮,";
        assertEquals(byName, titles(BJsqlDBmanager.getIntance(app).queryAll(app)));

        waitFor(() -> StandInServer.records("/api/member/song").size() > uploads);
        // The upload's "song" field holds the titles separated by newlines. They are turned into
        // commas with a trailing comma to match byName.
        assertEquals(byName, StandInServer.records("/api/member/song").get(uploads).get("song").replace('\n', ',') + ",");
    }

    @Test
    public void scanThenLocalSongsPlayAndNowPlayingShowsItSeeksAndUnplugPauses() {
        Device.songs(SONGS);
        MusicActivity home = Robolectric.buildActivity(MusicActivity.class).setup().get();
        scan(home);
        home.findViewById(R.id.re_bdmusic).performClick();
        PlayActivity play = next(home, PlayActivity.class);

        // A-Z by first letter (pinyin for Chinese), a heading on each letter's first song, others last under "#".
        ListView lv = (ListView) play.findViewById(R.id.lv_music);
        // Each row is bound fresh, and its heading is appended in brackets only where the heading
        // view is visible.
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < lv.getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            TextView heading = (TextView) row.findViewById(R.id.tv_index);
            if (heading.getVisibility() == View.VISIBLE) {
                seen.append('[').append(heading.getText()).append(']');
            }
            seen.append(((TextView) row.findViewById(R.id.tv_muname)).getText()).append(',');
        }
        // Unlike the table's order, the Chinese title files under Y and "7 Days" comes last under
        // #.
        assertEquals("[A]Apple,Avocado,[B]Banana,[C]Cherry,[G]Grape,[H]Hazel,[K]Kiwi,[L]Lemon,[M]Mango,"
                + "[O]Orange,[P]Peach,[Q]Quince,[Y]月亮,[#]7 Days,", seen.toString());

        // No song starts with "D": the index bar scrolls on to the "G" songs.
        tap((ListView) play.findViewById(R.id.lv_indexm), 3);
        // Index entry 3 is D, and no song starts with it. The list therefore jumps to the G group
        // at position 4 (Apple 0, Avocado 1, Banana 2, Cherry 3, Grape 4).
        assertEquals(4, lv.getFirstVisiblePosition());

        tap(lv, 4);
        assertTrue(service.isplaying());
        assertEquals("Grape", text(play, R.id.tv_sname));
        assertEquals("Gina", text(play, R.id.tv_sartist));
        play.findViewById(R.id.iv_spstsp).performClick(); // pause, and play on
        play.findViewById(R.id.iv_spstsp).performClick();
        assertTrue(service.isplaying());

        // Five seconds pass, so the elapsed time reads 0:05. Grape's 200000 ms length shows as
        // 3:20.
        later(5);
        play.findViewById(R.id.iv_spic).performClick();
        MusicSpnowActivity now = next(play, MusicSpnowActivity.class);
        assertEquals("Grape", text(now, R.id.songtitle));
        assertEquals("3:20", text(now, R.id.tvtend));
        assertEquals("0:05", text(now, R.id.tvtstart));

        SeekBar bar = (SeekBar) now.findViewById(R.id.spseekgress);
        // A down and an up at the bar's centre, with the same timestamps, seek to about half way.
        long t = SystemClock.uptimeMillis();
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // Grape is 200 s long, so each percent of the 0 to 100 progress is 2 s. For example, 50
        // gives 100 s, a position of 100000 ms and "1:40". The 40 to 60 window allows for rounding
        // of the touch point.
        int percent = bar.getProgress();
        assertTrue("" + percent, percent > 40 && percent < 60);
        int seconds = percent * 2;
        assertEquals(seconds * 1000, service.backcurention());
        assertEquals(seconds / 60 + ":" + String.format("%02d", seconds % 60), text(now, R.id.tvtstart));

        // Forward steps back to Cherry, the song before Grape in list order. Next then returns to
        // Grape, starting from 0:00.
        now.findViewById(R.id.iv_spforward).performClick();
        idle();
        assertEquals("Cherry", text(now, R.id.songtitle));
        now.findViewById(R.id.iv_spnext).performClick();
        idle();
        assertEquals("Grape", text(now, R.id.songtitle));
        assertEquals("0:00", text(now, R.id.tvtstart));
        now.findViewById(R.id.iv_spstsp).performClick();
        assertFalse(service.isplaying());
        now.findViewById(R.id.iv_spstsp).performClick();
        idle();
        assertTrue(service.isplaying());
        later(3); // the elapsed time counts one second a second
        assertEquals("0:03", text(now, R.id.tvtstart));
        // The first click on the mode button sets model 1 and shows its toast.
        now.findViewById(R.id.spmodel2).performClick();
        assertEquals("随机播放", ShadowToast.getTextOfLatestToast());
        assertEquals(1, service.getModel());

        // The unplug broadcast has to reach the service through the main looper before playback
        // stops.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(service.isplaying());

        // Apple, before Grape, leaves the playlist; another app takes the sound; play starts Grape again.
        unlist(now, 0);
        // The song shown stays Grape even though Apple, earlier in the playlist, was just removed.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        now.findViewById(R.id.iv_spstsp).performClick();
        idle();
        assertEquals("Grape", text(now, R.id.songtitle));
    }

    @Test
    public void localSongsSearchNarrowsAndManageDeletesFromListAndTable() {
        songsScanned();
        // PlayActivity is opened straight away, without a scan, and the idle lets its list load.
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        idle();
        ListView lv = (ListView) play.findViewById(R.id.lv_music);
        ListView found = (ListView) play.findViewById(R.id.lv_search);

        play.findViewById(R.id.mu_search).performClick();
        ((EditText) play.findViewById(R.id.et_search)).setText("an");
        idle();
        assertEquals(View.VISIBLE, found.getVisibility());
        assertEquals(View.GONE, lv.getVisibility());
        assertEquals("Banana,Mango,Orange,", shown(found));
        // Position 1 of the results is Mango.
        tap(found, 1);
        assertEquals("Mango", text(play, R.id.tv_sname));
        assertTrue(service.isplaying());
        // This click leaves search and shows the full list again with the manage label. The next
        // click enters manage mode.
        play.findViewById(R.id.btn_mugl).performClick();
        assertEquals(View.VISIBLE, lv.getVisibility());
        assertEquals("管理", text(play, R.id.btn_mugl));

        play.findViewById(R.id.btn_mugl).performClick();
        idle();
        tap(lv, 1);
        // Select all counts 14, and clearing counts 0, which also drops the row ticked by the
        // earlier tap. Taps on rows 0 and 2 then select Apple and Banana for deletion.
        play.findViewById(R.id.cb_selectall).performClick();
        assertEquals("已选14首", text(play, R.id.tv_mgseleted));
        play.findViewById(R.id.cb_selectall).performClick();
        assertEquals("已选0首", text(play, R.id.tv_mgseleted));
        idle();
        tap(lv, 0);
        tap(lv, 2);
        assertEquals("已选2首", text(play, R.id.tv_mgseleted));
        play.findViewById(R.id.ll_delete).performClick();
        idle();
        String left = "Avocado,Cherry,Grape,Hazel,Kiwi,Lemon,Mango,Orange,Peach,Quince,月亮,7 Days,";
        assertEquals(left, shown(lv));
        assertEquals(left, titles(BJsqlDBmanager.getIntance(app).queryAll(app)));
        // After deletion the screen leaves manage mode: the label is back and the selection count
        // is hidden.
        assertEquals("管理", text(play, R.id.btn_mugl));
        assertEquals(View.GONE, play.findViewById(R.id.tv_mgseleted).getVisibility());

        unlist(play, 0); // the list behind the playlist loses the song too
        // Avocado was at position 0 of the playlist popup, and the song list behind it starts from
        // Cherry now.
        assertEquals(left.substring("Avocado,".length()), shown(lv));
    }

    @Test
    public void miniPlayerPlaysPausesAndNextsItsPlaylistSetsModeAndRemoves() {
        songsScanned();
        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<MusicActivity> c = Robolectric.buildActivity(MusicActivity.class).setup();
        MusicActivity home = c.get();
        home.findViewById(R.id.iv_splist).performClick();
        idle();
        View pop = shadowOf(app).getLatestPopupWindow().getContentView();
        TextView count = (TextView) pop.findViewById(R.id.tvspnum);
        // The popup uses name order: 7 Days at 0, Apple at 1, Avocado at 2, so tapping position 2
        // plays Avocado.
        assertEquals("播放列表（14）", count.getText().toString());
        ListView lv = (ListView) pop.findViewById(R.id.lvspnow);
        tap(lv, 2);
        assertEquals("Avocado", text(home, R.id.tv_sname));
        assertTrue(service.isplaying());

        home.findViewById(R.id.iv_spstsp).performClick(); // the bar's button pauses and plays on
        assertFalse(service.isplaying());
        home.findViewById(R.id.iv_spstsp).performClick();
        idle();
        assertTrue(service.isplaying());
        c.pause().resume(); // back on the screen, the bar follows the songs

        View mode = pop.findViewById(R.id.spmodel);
        // Each click moves the mode on: model 1, then the single-repeat mode, then back to model
        // 0.
        mode.performClick();
        assertEquals("随机播放", ShadowToast.getTextOfLatestToast());
        assertEquals(1, service.getModel());
        mode.performClick();
        assertEquals("单曲循环", ShadowToast.getTextOfLatestToast());
        later(10); // Avocado (0:09) ends and starts again
        assertEquals("Avocado", text(home, R.id.tv_sname));
        assertTrue(service.isplaying());
        mode.performClick();
        assertEquals("顺序播放", ShadowToast.getTextOfLatestToast());
        assertEquals(0, service.getModel());
        later(10); // then the next song follows
        assertEquals("Banana", text(home, R.id.tv_sname));

        // Cherry, next after Banana, is removed from the playlist: next skips it.
        View remove = lv.getAdapter().getView(4, null, lv).findViewById(R.id.spdelete);
        // In name order, position 4 of the popup is Cherry. With it removed the count drops to 13,
        // and next from Banana goes straight to Grape.
        remove.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("播放列表（13）", count.getText().toString());
        home.findViewById(R.id.iv_spnext).performClick();
        idle();
        assertEquals("Grape", text(home, R.id.tv_sname));
        assertTrue(service.isplaying());

        // The recent list, all 14 songs, plays the song tapped in it.
        MusicplastActivity last = Robolectric.buildActivity(MusicplastActivity.class).setup().get();
        // The recent list keeps all 14 songs in name order, so position 4 is still Cherry.
        tap((ListView) last.findViewById(R.id.lv_splast), 4);
        assertEquals("Cherry", text(last, R.id.tv_sname));

        // onDestroy is called by hand, the way the system ends the service, and playing must be
        // false afterwards.
        service.onDestroy(); // the system ends the service: the player goes with it
        assertFalse(service.isplaying());
    }

    @Test
    public void recentListPlaysTheTappedSongAlsoFromSearch() {
        songsScanned();
        MusicplastActivity last = Robolectric.buildActivity(MusicplastActivity.class).setup().get();
        idle();
        assertEquals("共14首", text(last, R.id.splnow));
        // The recent list uses the same name order, so position 2 is Avocado.
        tap((ListView) last.findViewById(R.id.lv_splast), 2);
        assertEquals("Avocado", text(last, R.id.tv_sname));
        assertTrue(service.isplaying());

        last.findViewById(R.id.mu_search).performClick();
        ((EditText) last.findViewById(R.id.et_search)).setText("che");
        idle();
        ListView found = (ListView) last.findViewById(R.id.lv_splastsearch);
        assertEquals("Cherry,", shown(found));
        tap(found, 0);
        assertEquals("Cherry", text(last, R.id.tv_sname));
        assertEquals("Carl", text(last, R.id.tv_sartist));
        assertTrue(service.isplaying());

        // Another app takes the sound; play starts the song picked here, not the one saved when the screen opened.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        last.findViewById(R.id.iv_spstsp).performClick();
        idle();
        assertEquals("Cherry", text(last, R.id.tv_sname));
        assertTrue(service.isplaying());

        // Position 1 of the popup is Apple. After it leaves, the count and the list drop to 13. A
        // search for "app" then shows Apple in the results, yet tapping it keeps Cherry playing.
        unlist(last, 1); // Apple leaves the recent list too; found again, it is not played
        assertEquals("共13首", text(last, R.id.splnow));
        assertEquals(13, ((ListView) last.findViewById(R.id.lv_splast)).getCount());
        ((EditText) last.findViewById(R.id.et_search)).setText("app");
        idle();
        tap(found, 0);
        assertEquals("Cherry", text(last, R.id.tv_sname));

        // The mode button is read from the popup that unlist opened.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.spmodel).performClick();
        assertEquals("随机播放", ShadowToast.getTextOfLatestToast());
        assertEquals(1, service.getModel());
    }
}
