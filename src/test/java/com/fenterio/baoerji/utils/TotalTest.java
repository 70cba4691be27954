package com.fenterio.baoerji.utils;

import static com.fenterio.baoerji.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenterio.baoerji.Device;
import com.fenterio.baoerji.R;
import com.fenterio.baoerji.baoji.BjpaceActivity;
import com.fenterio.baoerji.baoji.SchedulActivity;
import com.fenterio.baoerji.config.UserConfig;
import com.fenterio.baoerji.db.BJsqlDBmanager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

import standin.StandInServer;

/** Usage statistics: page shows, page times and burn-in time reach the server. */
@RunWith(RobolectricTestRunner.class)
public class TotalTest {

    @Before
    public void setUp() {
        Device.start();
    }

    /** The first request at that path whose field has that value, waited for. */
    private static Map<String, String> posted(String path, String field, String value) {
        // The wait only signals that a matching record exists, so the records are filtered again
        // to fetch it. The distinct user ids keep another test's records from matching.
        waitFor(() -> StandInServer.records(path).stream().anyMatch(r -> value.equals(r.get(field))));
        return StandInServer.records(path).stream().filter(r -> value.equals(r.get(field))).findFirst().get();
    }

    @Test
    public void openingAndLeavingAScreenPostsItsShowAndTime() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The id is written to preferences before UserConfig.read, and the requests this screen
        // posts are then found by that id.
        PreferenceHelper.write(ctx, "config_user", "userId", "4321");
        UserConfig.read(ctx);

        ActivityController<BjpaceActivity> page = Robolectric.buildActivity(BjpaceActivity.class).setup();
        Map<String, String> pv = posted("/api/statistics/pv", "userId", "4321");
        assertEquals("2", pv.get("module"));
        assertEquals("1", pv.get("wpage"));

        // This moves the main looper clock forward 3 seconds, which is the time on the screen that
        // the "stime" check below expects as "3".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The time record is expected only after the screen is left by back and then paused,
        // stopped and destroyed.
        page.get().findViewById(R.id.iv_back).performClick();
        page.pause().stop().destroy();
        Map<String, String> time = posted("/api/statistics/time", "userId", "4321");
        assertEquals("2", time.get("module"));
        assertEquals("1", time.get("wpage"));
        assertEquals("3", time.get("stime"));
    }

    @Test
    public void leavingAnEarphoneAfterBurningPostsTheBurnInTime() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceHelper.write(ctx, "config_user", "userId", "4322");
        UserConfig.read(ctx);
        BJsqlDBmanager db = BJsqlDBmanager.getIntance(ctx);
        db.addErji("T1");
        ContentValues burnt = new ContentValues();
        // With "90" stored, the expected "stime" of 5400 equals 90 × 60.
        burnt.put("bjtime", "90");
        db.updataeErji(db.queryfrDBerji(ctx, "T1"), burnt);

        Intent intent = new Intent(ctx, SchedulActivity.class).putExtra("ERJINAME", "T1");
        // Only setup and pause are driven, so the time record must already be posted by the pause.
        Robolectric.buildActivity(SchedulActivity.class, intent).setup().pause();
        Map<String, String> time = posted("/api/statistics/time", "userId", "4322");
        assertEquals("2", time.get("module"));
        // Both screens post module "2"; this one is page "2", while BjpaceActivity is page "1".
        assertEquals("2", time.get("wpage"));
        assertEquals("5400", time.get("stime"));
    }
}
