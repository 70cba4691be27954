/*
 * Drives incoming push messages through SGTIntentService and PushpayloadService, then checks the
 * results in the message table, the posted notifications, the "config" preferences and the
 * MyActivity and MsgActivity screens. push wraps a JSON payload in an Intent with action 10001 and
 * starts it on the service as the system would. awaitMsgs waits on the table's row count, so the
 * tests never assume a message is stored by the time push returns. inFront sets the process
 * importance that the receiving code reads, so it has to be called before push for the
 * notification case under test. The last test drives MsgAdapter and MsgSwipeAdapter directly and
 * watches AsyncImgLoader's static cache by reflection.
 */
package com.fenterio.baoerji.getui;

import static com.fenterio.baoerji.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenterio.baoerji.BrowserActivity;
import com.fenterio.baoerji.Device;
import com.fenterio.baoerji.MainActivity;
import com.fenterio.baoerji.R;
import com.fenterio.baoerji.adapter.MsgAdapter;
import com.fenterio.baoerji.adapter.MsgSwipeAdapter;
import com.fenterio.baoerji.config.UserConfig;
import com.fenterio.baoerji.db.BJsqlDBmanager;
import com.fenterio.baoerji.entity.MsgEntity;
import com.fenterio.baoerji.my.MsgActivity;
import com.fenterio.baoerji.my.MyActivity;
import com.fenterio.baoerji.utils.AsyncImgLoader;
import com.fenterio.baoerji.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;

    @Before
    public void setUp() {
        Device.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The JSON is built by plain concatenation, so id and content go in unescaped. The id also
     * forms the picture path and the day of ctime: id "3" gives "/img/3.png" and "2024-05-03
     * 10:00:00", which the list screen is expected to show as "2024-05-03". The id must be a
     * single digit for ctime to stay a valid date. A null content leaves the key out entirely,
     * which payloadWithoutContentIsDropped relies on.
     */
    private static String payload(String id, int type, String content) {
        return "{\"id\":\"" + id + "\",\"module\":1,\"type\":" + type + (content == null ? "" : ",\"content\":\"" + content + "\"")
                + ",\"picture\":\"/img/" + id + ".png\",\"ctime\":\"2024-05-0" + id + " 10:00:00\"}";
    }

    /** What the push SDK does with a message: it hands the registered service an Intent (action 10001). */
    private void push(String json) {
        // The payload extra is a byte array made with the platform default charset, next to the
        // task and message ids the service also receives.
        Intent intent = new Intent(app, SGTIntentService.class).putExtra("action", 10001)
                .putExtra("taskid", "t1").putExtra("messageid", "m1").putExtra("payload", json.getBytes());
        // create followed by startCommand(flags 0, startId 1) delivers the intent in the same
        // order the system uses for a started service.
        Robolectric.buildService(SGTIntentService.class, intent).create().startCommand(0, 1);
    }

    /**
     * This waits until at least n rows exist and then asserts exactly n. An extra stored copy of a
     * message therefore fails the test instead of being waited past.
     */
    private ArrayList<MsgEntity> awaitMsgs(int n) {
        waitFor(() -> BJsqlDBmanager.getIntance(app).queryAllmsg(app).size() >= n);
        ArrayList<MsgEntity> list = BJsqlDBmanager.getIntance(app).queryAllmsg(app);
        assertEquals(n, list.size());
        return list;
    }

    /** The device's state: the app's process is in front or in the background. */
    private void inFront(boolean front) {
        // The process list holds one entry for this pid and package. IMPORTANCE_FOREGROUND or
        // IMPORTANCE_CACHED is what tells the receiving code whether the app is in front.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.processName = app.getPackageName();
        info.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // setProcesses replaces the whole list that the shadow ActivityManager reports, so a later
        // call switches the state instead of adding a second entry.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * A fresh row is bound on each call because convertView is null. This reads what the adapter
     * binds for pos without depending on the ListView having laid out any children.
     */
    private TextView rowText(ListView lv, int pos, int id) {
        return (TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id);
    }

    @Test
    public void messagePushedAfterStartIsStoredNotifiedAndListedUnderMyMessages() throws Exception {
        // setup runs MainActivity through create, start and resume. It may start other services
        // too, so the loop drains started services until one targets SGTIntentService, or none is
        // left and register is null.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent register = shadowOf(app).getNextStartedService();
        while (register != null && !SGTIntentService.class.getName().equals(register.getComponent().getClassName())) {
            register = shadowOf(app).getNextStartedService();
        }
        assertNotNull("MainActivity registers SGTIntentService with the push SDK", register);
        String cid = register.getStringExtra("clientid");
        // Running the registration intent hands the client id to the service. The assert after the
        // push compares UserConfig.clientid with this value.
        Robolectric.buildService(SGTIntentService.class, register).create().startCommand(0, 1);

        // The app is put in the background so that the incoming message posts a notification.
        inFront(false);
        push(payload("3", 1, "新品上架"));
        MsgEntity stored = awaitMsgs(1).get(0);
        assertEquals(3, stored.getId());
        assertEquals(cid, UserConfig.clientid);
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        assertEquals("新品上架", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The PUSH flag in "config" turns true once a notification has been posted.
        // inFrontOrWithNoticeshowOffNoNotificationButStored checks that it stays false when none
        // is posted.
        assertTrue(PreferenceHelper.readBoolean(app, "config", "PUSH", false));

        MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        GridView gv = my.findViewById(R.id.Gv);
        // Grid position 3 of the personal centre opens MsgActivity. PersonalTest's screens array
        // gives the same mapping.
        gv.performItemClick(gv.getAdapter().getView(3, null, gv), 3, 3);
        Intent open = shadowOf(my).getNextStartedActivity();
        assertEquals(MsgActivity.class.getName(), open.getComponent().getClassName());
        MsgActivity msg = Robolectric.buildActivity(MsgActivity.class, open).setup().get();
        ListView lv = msg.findViewById(R.id.lvmsg);
        assertEquals(1, lv.getAdapter().getCount());
        assertTrue(rowText(lv, 0, R.id.msgcontent).getText().toString().endsWith("新品上架"));
        assertEquals("2024-05-03", rowText(lv, 0, R.id.tvtime).getText().toString());
    }

    @Test
    public void inFrontOrWithNoticeshowOffNoNotificationButStored() throws Exception {
        // The first message arrives in front and the second arrives in the background with
        // noticeshow turned off. Both are stored, and the single count of zero notifications
        // covers both cases.
        inFront(true);
        push(payload("1", 1, "前台消息"));
        awaitMsgs(1);
        inFront(false);
        PreferenceHelper.write(app, "config", "noticeshow", false);
        push(payload("2", 1, "关闭通知"));
        awaitMsgs(2);
        assertEquals(0, notifications().size());
        assertFalse(PreferenceHelper.readBoolean(app, "config", "PUSH", false));
    }

    @Test
    public void payloadWithoutContentIsDropped() throws Exception {
        inFront(false);
        push(payload("1", 1, null));
        // This client-id intent (action 10002) follows the content-less payload. Waiting for its
        // value to land gives the service time to handle the earlier payload before the empty
        // table is asserted.
        Intent cid = new Intent(app, SGTIntentService.class).putExtra("action", 10002).putExtra("clientid", "after");
        Robolectric.buildService(SGTIntentService.class, cid).create().startCommand(0, 1);
        waitFor(() -> "after".equals(UserConfig.clientid));
        assertEquals(0, BJsqlDBmanager.getIntance(app).queryAllmsg(app).size());
        assertEquals(0, notifications().size());
    }

    @Test
    public void legacyBroadcastIsStoredAndSetsClientId() throws Exception {
        // Both broadcasts are addressed to the legacy receiver by component. The main looper is
        // then idled so both are delivered before the table is read.
        ComponentName receiver = new ComponentName(app, PushpayloadService.class);
        app.sendBroadcast(new Intent().setComponent(receiver).putExtra("action", 10001)
                .putExtra("payload", payload("5", 2, "旧版广播").getBytes()));
        app.sendBroadcast(new Intent().setComponent(receiver).putExtra("action", 10002).putExtra("clientid", "cid-legacy"));
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<MsgEntity> list = awaitMsgs(1);
        assertEquals("旧版广播", list.get(0).getContent());
        assertEquals(2, list.get(0).getType());
        assertEquals("cid-legacy", UserConfig.clientid);
    }

    @Test
    public void typeTwoOpensDetailPageAndClearAllEmptiesAfterConfirm() throws Exception {
        push(payload("6", 1, "文字消息"));
        awaitMsgs(1);
        push(payload("7", 2, "详情消息"));
        awaitMsgs(2);
        MsgActivity msg = Robolectric.buildActivity(MsgActivity.class).setup().get();
        ListView lv = msg.findViewById(R.id.lvmsg);
        // The list shows newest first, so message 7 is at position 0 and message 6 at position 1.
        assertEquals("详情消息", rowText(lv, 0, R.id.msgcontent).getText().toString());

        // Clicking the type 1 row starts nothing. Clicking the type 2 row opens BrowserActivity
        // with a detail URL that ends in the message id.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        assertNull(shadowOf(msg).getNextStartedActivity());
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent detail = shadowOf(msg).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("http://www.app-host.example/m/notify/detail?id=7", detail.getStringExtra("URL"));

        // deleteall opens a confirm dialog. Cancelling leaves both rows, and confirming empties
        // both the adapter and the table.
        msg.findViewById(R.id.deleteall).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否确定清空消息？", ((TextView) dialog.findViewById(R.id.tvshow)).getText().toString());
        dialog.findViewById(R.id.tvaddcancel).performClick();
        assertEquals(2, lv.getAdapter().getCount());
        msg.findViewById(R.id.deleteall).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvaddok).performClick();
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(0, BJsqlDBmanager.getIntance(app).queryAllmsg(app).size());
    }

    /** Idles until the picture at path has come and the downloads have ended, and what they bring is shown. */
    private static void downloaded(String path) throws Exception {
        // The private static field "cache" is read by reflection. Its keys are full picture URLs,
        // formed from the media host plus the message's path.
        Field f = AsyncImgLoader.class.getDeclaredField("cache");
        f.setAccessible(true);
        Map<?, ?> cache = (Map<?, ?>) f.get(null);
        waitFor(() -> {
            // The map is locked while it is checked, since loader threads may be writing to it at
            // the same time.
            synchronized (cache) {
                if (!cache.containsKey("http://www.media-host.example" + path)) return false;
            }
            // Next, this waits until no live thread has a stack frame in AsyncImgLoader or its
            // nested classes (prefix match). That way every pending download has ended, not just
            // the one for path.
            return Thread.getAllStackTraces().values().stream().noneMatch(st -> Arrays.stream(st)
                    .anyMatch(e -> e.getClassName().startsWith(AsyncImgLoader.class.getName())));
        });
        // Idling the main looper delivers the results the loader posted to the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRowScrolledToAnotherMessageShowsItsPicture() throws Exception {
        // p takes the values 1 and 3, so the pictures are 1 to 3 for MsgAdapter and 3 to 5 for
        // MsgSwipeAdapter. Rows 0 and 1 are type 2 with an icon, and row 2 is type 1.
        ListView lv = new ListView(app);
        for (int p = 1; p <= 3; p += 2) { // the list screen's adapter, then the older swipe list's
            ArrayList<MsgEntity> list = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                MsgEntity m = new MsgEntity();
                m.setType(i < 2 ? 2 : 1);
                m.setPicture("/upload/menu/" + (p + i) + ".png");
                m.setCtime("2024-05-01 10:00:00");
                list.add(m);
            }
            BaseAdapter a = p == 1 ? new MsgAdapter(app, list) : new MsgSwipeAdapter(app, 0, list);
            // The same row is passed back as convertView for positions 0, 1 and 2, the way a
            // scrolling ListView recycles it.
            View row = a.getView(1, null, lv);
            ImageView icon = row.findViewById(R.id.ivmsg);
            downloaded(list.get(1).getPicture());
            // This is message 1's bitmap, which the recycled row has to keep showing.
            Object second = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            a.getView(0, row, lv); // its picture is still on the way when the row shows message 1 again
            a.getView(1, row, lv);
            // Message 0's download, started when the row briefly showed it, ends only now. The
            // assertSame below proves that this late result did not replace message 1's picture.
            downloaded(list.get(0).getPicture());
            assertEquals(View.VISIBLE, icon.getVisibility());
            assertSame(second, ((BitmapDrawable) icon.getDrawable()).getBitmap());
            // A type 1 message hides the icon and shows the tag view instead.
            a.getView(2, row, lv);
            assertEquals(View.GONE, icon.getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.tvtag).getVisibility());
        }
    }
}
