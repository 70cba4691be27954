/*
 * Runs the member features through the UI. loginFromMain registers a member by posting straight to
 * the server with OkHttp, then goes through MainActivity's circle menu, LoginActivity and the
 * activity result to reach MyActivity. Each test then works from the fields loginFromMain leaves
 * behind, and open builds the screen from the next started Intent. Results are checked against
 * UserConfig statics, the "config" and "config_user" preferences and StandInServer's member and
 * request records. Device.failsOffline wraps an action together with its expected failure message,
 * and the same action is then repeated online.
 */
package com.fenterio.baoerji.my;

import static com.fenterio.baoerji.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenterio.baoerji.BrowserActivity;
import com.fenterio.baoerji.Device;
import com.fenterio.baoerji.LoginActivity;
import com.fenterio.baoerji.MainActivity;
import com.fenterio.baoerji.R;
import com.fenterio.baoerji.config.Config;
import com.fenterio.baoerji.config.UserConfig;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.utils.picture.AlbumActivity;
import com.fenterio.baoerji.utils.picture.CutpicActivity;
import com.fenterio.baoerji.views.CircleMenuLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.StandInServer;

/** Personal centre, profile with address and avatar, settings: run from the main menu by a logged-in member. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalTest {
    /**
     * These are set by loginFromMain. The controllers are kept so the main menu and the personal
     * centre can be paused and resumed later.
     */
    private ActivityController<MainActivity> mainCtl;
    private MainActivity main;
    private ActivityController<MyActivity> myCtl;
    private MyActivity my;

    @Before
    public void setUp() {
        Device.start();
    }

    /**
     * kv holds alternating keys and values, so an odd count throws an index error. The call runs
     * synchronously, and the whole response body is parsed as a JSON object.
     */
    private static JSONObject post(String path, String... kv) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < kv.length; i += 2) form.add(kv[i], kv[i + 1]);
        Request req = new Request.Builder().url("https://www.app-host.example" + path).post(form.build()).build();
        return new JSONObject(new OkHttpClient().newCall(req).execute().body().string());
    }

    private static <T extends Activity> T open(Class<T> cls, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The screen must be built with the started Intent so it receives the same extras the app
        // passed.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Child 4 of the circle menu is the personal-centre entry. It starts LoginActivity for a
     * result until a member is logged in, and opens MyActivity after that.
     */
    private void clickMy() {
        ((CircleMenuLayout) main.findViewById(R.id.ciclemenu)).getChildAt(4).performClick();
    }

    /** Registers a member with the server, then logs in from the main menu's 我的, which opens MyActivity. */
    private void loginFromMain(String phone, String nickname, String brief) throws Exception {
        // The SMS request has to come first so that smsCode has a code for this phone. Register
        // answers "1000" on success with the userId, which update uses to set the signature shown
        // in the centre.
        post("/api/member/sms", "telephone", phone);
        JSONObject reg = post("/api/member/register", "nickname", nickname, "telephone", phone, "password", "secret1",
                "verity_code", StandInServer.smsCode(phone));
        assertEquals("1000", reg.getString("code"));
        post("/api/member/update", "userId", reg.getString("userId"), "brief", brief);

        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainCtl.get();
        clickMy();
        // The login screen finishes on its own after the server replies. Its result code is then
        // handed back to MainActivity with null data, and MainActivity reacts by starting
        // MyActivity.
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.et_user)).setText(phone);
        ((EditText) login.findViewById(R.id.et_pw)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        Intent myIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyActivity.class.getName(), myIntent.getComponent().getClassName());
        myCtl = Robolectric.buildActivity(MyActivity.class, myIntent).setup();
        my = myCtl.get();
    }

    private void clickGrid(int position) {
        GridView gv = my.findViewById(R.id.Gv);
        gv.performItemClick(gv.getAdapter().getView(position, null, gv), position, position);
    }

    @Test
    public void personalCentreShowsMemberAndOpensEachEntry() throws Exception {
        loginFromMain("13900060001", "小明", "爱听歌");
        assertEquals("小明", ((TextView) my.findViewById(R.id.tv_username)).getText().toString());
        assertEquals("爱听歌", ((TextView) my.findViewById(R.id.tv_usersign)).getText().toString());

        GridView gv = my.findViewById(R.id.Gv);
        // The grid has 7 entries, mapped in order to screens. Only entry 0 also carries a URL
        // extra, which the loop checks.
        assertEquals(7, gv.getAdapter().getCount());
        assertEquals("基本设置", ((TextView) gv.getAdapter().getView(6, null, gv).findViewById(R.id.tv_gvmy)).getText());
        Class<?>[] screens = {BrowserActivity.class, ErjiActivity.class, ChangepwActivity.class, MsgActivity.class,
                MyInfoActivity.class, BindnotActivity.class, SettingActivity.class};
        for (int i = 0; i < screens.length; i++) {
            clickGrid(i);
            Intent next = shadowOf(my).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i == 0) assertEquals("http://www.app-host.example/m/collection", next.getStringExtra("URL"));
        }
        my.findViewById(R.id.iv_usertx).performClick();
        MyInfoActivity info = open(MyInfoActivity.class, my);

        // 首页 on the profile closes it and the personal centre, back to the main menu.
        info.findViewById(R.id.iv_home).performClick();
        // The home button on the profile must finish both the profile and the personal centre,
        // while the main menu stays.
        assertTrue(info.isFinishing());
        assertTrue(my.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void profileSavesNameSignSexAndAddressPickedInSpinners() throws Exception {
        String phone = "13900060002";
        loginFromMain(phone, "阿强", "");
        clickGrid(4);
        MyInfoActivity info = open(MyInfoActivity.class, my);
        assertEquals("阿强", ((EditText) info.findViewById(R.id.et_name)).getText().toString());
        // A new member starts with the boy option checked.
        assertTrue(((RadioButton) info.findViewById(R.id.rb_boy)).isChecked());

        ((EditText) info.findViewById(R.id.et_name)).setText("强哥");
        ((EditText) info.findViewById(R.id.et_sign)).setText("天天煲机");
        ((RadioButton) info.findViewById(R.id.rb_girl)).setChecked(true);

        // Cancel keeps the address as it was.
        info.findViewById(R.id.re_address).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tvaddcancel).performClick();
        // The address field is still empty after the dialog is cancelled.
        assertEquals("", ((TextView) info.findViewById(R.id.et_address)).getText().toString());

        info.findViewById(R.id.re_address).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        Spinner sp1 = dialog.findViewById(R.id.sp1), sp2 = dialog.findViewById(R.id.sp2), sp3 = dialog.findViewById(R.id.sp3);
        // The spinners form a chain, and each selection reloads the next one once the looper is
        // idled. Province 1 offers its cities, city 1 its three districts, and district 2
        // completes the address, joined without separators.
        assertEquals(4, sp1.getCount());
        assertEquals("广东省", sp1.getItemAtPosition(0));
        assertEquals("天河区", sp3.getItemAtPosition(0));
        sp1.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("杭州市", sp2.getItemAtPosition(0));
        sp2.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("海曙区", "江北区", "鄞州区"),
                Arrays.asList(sp3.getItemAtPosition(0), sp3.getItemAtPosition(1), sp3.getItemAtPosition(2)));
        sp3.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.tvaddok).performClick();
        assertEquals("浙江省宁波市鄞州区", ((TextView) info.findViewById(R.id.et_address)).getText().toString());

        // Saving first fails offline with the update-failure message, and the repeated click
        // succeeds. Sex "2" stands for the girl option, and the sign goes to the server as "brief"
        // but is kept locally as "signature".
        Device.failsOffline(() -> info.findViewById(R.id.btn_ok).performClick(), "更新失败");
        info.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> "强哥".equals(UserConfig.nickname));
        Map<String, String> m = StandInServer.member("telephone", phone);
        String[] keys = {"nickname", "signature", "sex", "province", "city", "district"};
        String[] want = {"强哥", "天天煲机", "2", "浙江省", "宁波市", "鄞州区"};
        assertEquals(Arrays.asList(want), Arrays.asList(m.get("nickname"),
                m.get("brief"), m.get("sex"), m.get("province"), m.get("city"), m.get("district")));
        for (int i = 0; i < keys.length; i++) {
            assertEquals(want[i], PreferenceHelper.readString(info, "config_user", keys[i], null));
        }

        // Opened again, the address dialog starts at the stored address.
        MyInfoActivity again = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        // Confirming without touching the spinners must produce the stored address again.
        again.findViewById(R.id.re_address).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvaddok).performClick();
        assertEquals("浙江省宁波市鄞州区", ((TextView) again.findViewById(R.id.et_address)).getText().toString());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void avatarPickedInAlbumIsCroppedUploadedAndShown() throws Exception {
        // The phone's images: two albums, their rows interleaved in the media library.
        Device.pictures(new Object[][]{{"red.jpeg", Color.RED, "Camera"}, {"blue.jpeg", Color.BLUE, "Screenshots"},
                {"green.jpeg", Color.GREEN, "Camera"}});

        String phone = "13900060003";
        loginFromMain(phone, "阿花", "");
        clickGrid(4);
        MyInfoActivity info = open(MyInfoActivity.class, my);
        // Leaving the album with nothing cropped uploads nothing.
        info.findViewById(R.id.re_tx).performClick();
        // The album is opened for a result, and a cancelled result must not start an upload
        // progress dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_selefpic).performClick();
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        info.findViewById(R.id.re_tx).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_selefpic).performClick();
        Intent albumIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Grouped by album: Camera's red and green, then Screenshots' blue.
        GridView grid = album.findViewById(R.id.myGrid);
        assertEquals(3, grid.getAdapter().getCount());
        // Red, left with the back key, then unticked: no crop. Blue, left with the back key. Then green.
        ToggleButton red = grid.getChildAt(0).findViewById(R.id.tb_album), blue = grid.getChildAt(2).findViewById(R.id.tb_album);
        // The grid is grouped by album: red at 0, green at 1, blue at 2. Ticking a picture starts
        // CutpicActivity, and clearNextStartedActivities makes sure the assertNull below sees only
        // what unticking starts.
        red.performClick();
        Robolectric.buildActivity(CutpicActivity.class, shadowOf(album).getNextStartedActivityForResult().intent).setup().get().onBackPressed();
        shadowOf(album).clearNextStartedActivities();
        red.performClick();
        assertNull(shadowOf(album).getNextStartedActivityForResult());
        blue.performClick();
        Robolectric.buildActivity(CutpicActivity.class, shadowOf(album).getNextStartedActivityForResult().intent).setup().get().onBackPressed();
        ((ToggleButton) grid.getChildAt(1).findViewById(R.id.tb_album)).performClick();
        Intent cutIntent = shadowOf(album).getNextStartedActivityForResult().intent;
        CutpicActivity cut = Robolectric.buildActivity(CutpicActivity.class, cutIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        cut.findViewById(R.id.ok).performClick();
        // The cut screen returns Config.CutpicAct. That result is handed to the album by hand,
        // which makes the album finish with its own result for the profile.
        assertEquals(Config.CutpicAct, shadowOf(cut).getResultCode());
        shadowOf(album).receiveResult(cutIntent, Config.CutpicAct, shadowOf(cut).getResultIntent());
        assertTrue(album.isFinishing());
        // The album result first reaches the profile offline, where the upload fails with its
        // message. It is then delivered again so the upload runs.
        Device.failsOffline(() -> shadowOf(info).receiveResult(albumIntent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent()), "上传失败");
        shadowOf(info).receiveResult(albumIntent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());

        // The thumb starts as "" and, once the upload succeeds, matches the value the server
        // stored for the member.
        waitFor(() -> !"".equals(UserConfig.userHeaderThumb));
        assertEquals(StandInServer.member("telephone", phone).get("userHeaderThumb"), UserConfig.userHeaderThumb);

        // Back in the personal centre the avatar comes from the server: the green square cut from the picture.
        info.finish();
        // Resuming the centre reloads the avatar. The decoded bitmap has to be square, with a
        // mostly green centre pixel, to show that the green picture was cropped and uploaded.
        myCtl.pause().resume();
        ImageView avatar = my.findViewById(R.id.iv_usertx);
        waitFor(() -> {
            Bitmap b = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
            int p = b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            return b != null && b.getWidth() == b.getHeight() && Color.green(p) > 200 && Color.red(p) < 60 && Color.blue(p) < 60;
        });
    }

    @Test
    public void settingsStorePushToggleOpenPagesAndSignOut() throws Exception {
        loginFromMain("13900060004", "老王", "");
        clickGrid(6);
        SettingActivity set = open(SettingActivity.class, my);
        ToggleButton tb = set.findViewById(R.id.tb_ts);
        // Notices start on. Each toggle writes noticeshow in "config", the flag PushTest uses to
        // suppress notifications, and a fresh SettingActivity reads it back.
        assertTrue(tb.isChecked());
        tb.performClick();
        assertFalse(PreferenceHelper.readBoolean(set, "config", "noticeshow", true));
        // Opened again, the toggle shows the stored state.
        assertFalse(((ToggleButton) Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.tb_ts)).isChecked());
        tb.performClick();
        assertTrue(PreferenceHelper.readBoolean(set, "config", "noticeshow", false));

        int[] rows = {R.id.re_shiyongbz, R.id.re_yijianback, R.id.re_aboutcom};
        String[] pages = {"help", "feedback", "about"};
        for (int i = 0; i < rows.length; i++) {
            set.findViewById(rows[i]).performClick();
            // Each of the three rows opens BrowserActivity with a URL ending in its page name.
            assertEquals("http://www.app-host.example/m/" + pages[i], shadowOf(set).getNextStartedActivity().getStringExtra("URL"));
        }

        // Earlier sign-out records are counted first so the wait below detects this request, which
        // arrives after the screens have closed.
        int signouts = StandInServer.records("/api/member/signout").size();
        set.findViewById(R.id.btn_ok).performClick();
        assertTrue(set.isFinishing());
        assertTrue(my.isFinishing());
        // Signing out clears the user id both in UserConfig and in the "config_user" preferences,
        // then closes the settings and the personal centre.
        assertEquals(0, UserConfig.userId);
        assertEquals("0", PreferenceHelper.readString(set, "config_user", "userId", "0"));
        waitFor(() -> StandInServer.records("/api/member/signout").size() > signouts);

        // Back on the main menu, 我的 now asks for a login.
        mainCtl.pause().resume();
        clickMy();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
