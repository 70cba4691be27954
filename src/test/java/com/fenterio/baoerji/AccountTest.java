/*
 * Drives the account screens under Robolectric by typing into fields and clicking views, while the
 * app's requests go to StandInServer on worker threads. The tests then check two things: the
 * userId stored in the config_user preferences, and the members and request records the server
 * holds. setUp starts the device and logs out before each test, so a login seen in a test was made
 * by that test. Each test takes a fresh phone number from a shared counter, so members made in one
 * test never collide with those made in another.
 */
package com.fenterio.baoerji;

import static com.fenterio.baoerji.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenterio.baoerji.config.Config;
import com.fenterio.baoerji.config.UserConfig;
import com.fenterio.baoerji.my.BindnotActivity;
import com.fenterio.baoerji.my.ChangepwActivity;
import com.fenterio.baoerji.my.MyActivity;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.wxapi.WXEntryActivity;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Accounts: phone, QQ, WeChat and Weibo login, register, password and phone binding, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The start is the current time modulo 90,000,000, so each run begins at a different
     * eight-digit suffix and still leaves the field room to count up.
     */
    private static final AtomicLong PHONES = new AtomicLong(System.currentTimeMillis() % 90000000);
    private Application app;

    @Before
    public void setUp() {
        // Device.start reads the stored member back from preferences, so the logout below has to
        // come after it.
        Device.start();
        app = RuntimeEnvironment.getApplication();
        UserConfig.exit(app); // a new process: no one in memory
    }

    @Test
    public void phoneLoginFromMainMenuOpensMyActivityAndIsKeptAfterRestart() throws IOException {
        String phone = newPhone();
        register(phone, "pw1234");
        MainActivity main = loginFromMain(l -> {
            type(l, R.id.et_user, phone);
            type(l, R.id.et_pw, "pw1234");
            click(l, R.id.btn_login);
        });
        // Once the result reaches the main screen, it goes on to MyActivity.
        assertEquals(MyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(memberId("telephone", phone), loggedIn());

        // A fresh main screen over the same preferences shows that the login survives a restart:
        // 我的 now opens MyActivity directly instead of the login screen.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(restarted, 4);
        assertEquals(MyActivity.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginRefusesAnEmptyPhoneAndAWrongPassword() throws IOException {
        String phone = newPhone();
        register(phone, "right1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.shuruphone), ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_user, phone);
        type(login, R.id.et_pw, "wrong1");
        click(login, R.id.btn_login);
        // The login request runs off the main thread, so the test polls until the server's refusal
        // reaches the toast.
        waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // loggedIn reads 0 when no userId is stored, so a refused login leaves nobody logged in.
        assertEquals(0, loggedIn());
    }

    @Test
    public void aFailedRequestClosesTheDialogAndSaysSo() {
        String phone = newPhone();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.et_user, "小红");
        type(reg, R.id.et_pw, "secret");
        smsCode(reg, phone);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_user, phone);
        type(login, R.id.et_pw, "secret");
        // Each pair is {activity, view id}: registering, phone login, QQ login and Weibo login,
        // each tried with the network down.
        for (Object[] tap : new Object[][]{{reg, R.id.btn_ok}, {login, R.id.btn_login}, {login, R.id.re_tlqq},
                {login, R.id.re_tlsnweibo}}) {
            Device.failsOffline(() -> click((Activity) tap[0], (Integer) tap[1]), app.getString(R.string.neterror));
            assertFalse(((Activity) tap[0]).isFinishing());
        }
        assertEquals(0, loggedIn());
    }

    @Test
    public void qqLoginLogsInAsTheMemberMadeForTheOpenid() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.re_tlqq);
        waitFor(login::isFinishing);
        // LoginAct is the result code the login screen hands back when a login succeeds.
        assertEquals(Config.LoginAct, shadowOf(login).getResultCode());
        // The openid the app sent to qq-login must belong to the member the server made for it.
        assertEquals(memberId("openid", last("/api/member/qq-login").get("openid")), loggedIn());
    }

    @Test
    public void weChatLoginAnswersThroughWXEntryActivity() {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        click(c.get(), R.id.re_tlwechat);
        Intent wx = shadowOf(c.get()).getNextStartedActivity();
        // The login screen pauses while WXEntryActivity takes the intent and finishes itself;
        // resuming the login screen lets it pick up the outcome and finish.
        c.pause();
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, wx).setup().get().isFinishing());
        c.resume();
        waitFor(c.get()::isFinishing);
        assertEquals(memberId("wxcode", last("/api/member/wx-login").get("code")), loggedIn());
    }

    @Test
    public void weiboLoginFetchesTheProfileAndLogsInAsTheMemberMadeForTheUid() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.re_tlsnweibo);
        waitFor(login::isFinishing);
        Map<String, String> sent = last("/api/member/xl-login");
        // The Weibo profile must have been fetched for the same uid that was then sent to
        // xl-login.
        assertEquals(sent.get("uid"), last("/2/users/show.json").get("uid"));
        assertEquals(memberId("uid", sent.get("uid")), loggedIn());
    }

    @Test
    public void registerWithTheSmsCodeMakesAMemberThatCanLogInAndRefusesAWrongCode() {
        String phone = newPhone();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_register);
        ShadowActivity.IntentForResult req = shadowOf(login).getNextStartedActivityForResult();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, req.intent).setup().get();
        type(reg, R.id.et_user, "小明");
        type(reg, R.id.et_pw, "secret");
        smsCode(reg, phone);

        String code = StandInServer.smsCode(phone);
        // This picks whichever of 000000 and 111111 differs from the real code, so the code typed
        // is always wrong.
        type(reg, R.id.et_keyword, code.equals("000000") ? "111111" : "000000");
        click(reg, R.id.btn_ok);
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code must not create a member.
        assertNull(StandInServer.member("telephone", phone));

        type(reg, R.id.et_keyword, code);
        click(reg, R.id.btn_ok);
        waitFor(reg::isFinishing);
        assertEquals("小明", StandInServer.member("telephone", phone).get("nickname"));
        // The registration screen's result code goes back to the login screen, as the system would
        // deliver it.
        shadowOf(login).receiveResult(req.intent, shadowOf(reg).getResultCode(), null);
        assertEquals(Config.LoginAct, shadowOf(login).getResultCode());
        assertEquals(memberId("telephone", phone), loggedIn());

        // Logging out and then logging in with the password shows the new member can log in by
        // phone.
        UserConfig.exit(app);
        assertEquals(memberId("telephone", phone), login(phone, "secret"));
    }

    @Test
    public void forgottenPasswordIsChangedWithTheSmsCodeAndTheNewOneLogsIn() throws IOException {
        String phone = newPhone();
        register(phone, "old111");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_forgetpw);
        ChangepwActivity pw = Robolectric.buildActivity(ChangepwActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        type(pw, R.id.et_npw, "new222");
        type(pw, R.id.et_npw2, "new222");
        smsCode(pw, phone);
        click(pw, R.id.btn_ok);
        waitFor(pw::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(memberId("telephone", phone), login(phone, "new222"));
    }

    @Test
    public void bindAPhoneThenUnbindItClosingTheScreenAndTheDialog() {
        // A Weibo login needs no phone, so this member has no phone bound yet and the bind screen
        // offers 绑定.
        loginFromMain(l -> click(l, R.id.re_tlsnweibo));
        int id = loggedIn();
        String phone = newPhone();
        BindnotActivity bind = bindScreen("绑定");
        smsCode(bind, phone);
        click(bind, R.id.btn_ok);
        waitFor(bind::isFinishing);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(phone, StandInServer.member("userId", "" + id).get("telephone"));

        // Unbinding with a phone this member never bound is refused; both the dialog and the
        // screen stay in place.
        BindnotActivity other = bindScreen("解绑");
        smsCode(other, newPhone());
        click(other, R.id.btn_ok);
        waitFor(() -> "该手机号未绑定".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || other.isFinishing());

        BindnotActivity unbind = bindScreen("解绑");
        smsCode(unbind, phone);
        click(unbind, R.id.btn_ok);
        waitFor(unbind::isFinishing);
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After unbinding, the member's telephone is empty, and the next bind screen offers 绑定
        // again.
        assertEquals("", StandInServer.member("userId", "" + id).get("telephone"));
        bindScreen("绑定");
    }

    /** Taps 我的 on a new main screen, lets the login screen it opens do `how`, and hands the result back. */
    private MainActivity loginFromMain(Consumer<LoginActivity> how) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        menu(main.get(), 4);
        ShadowActivity.IntentForResult req = shadowOf(main.get()).getNextStartedActivityForResult();
        // The main screen is paused and stopped while the login screen is on top, then restarted,
        // given the result and resumed, in the same order the system uses.
        main.pause().stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, req.intent).setup().get();
        how.accept(login);
        waitFor(login::isFinishing);
        // The count of member/index requests is taken before the result is handed back, so the
        // wait below only passes on a request made after the result arrived.
        int asked = StandInServer.records("/api/member/index").size();
        main.restart();
        shadowOf(main.get()).receiveResult(req.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        main.resume();
        waitFor(() -> StandInServer.records("/api/member/index").size() > asked);
        return main.get();
    }

    /** Logs in on a new login screen; returns the stored user id. */
    private int login(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_user, phone);
        type(login, R.id.et_pw, password);
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        return loggedIn();
    }

    private static BindnotActivity bindScreen(String offers) {
        BindnotActivity b = Robolectric.buildActivity(BindnotActivity.class).setup().get();
        // The button's text shows whether the screen offers to bind or to unbind.
        assertEquals(offers, ((TextView) b.findViewById(R.id.btn_ok)).getText().toString());
        return b;
    }

    /** Asks for an SMS code for the phone and types the code the phone got. */
    private static void smsCode(Activity a, String phone) {
        // Counting the SMS requests beforehand keeps an earlier request from satisfying the wait.
        int sent = StandInServer.records("/api/member/sms").size();
        type(a, R.id.et_phone, phone);
        click(a, R.id.btn_yanzheng);
        waitFor(() -> StandInServer.records("/api/member/sms").size() > sent);
        // StandInServer holds the code it generated for that phone, which stands in for reading
        // the text message.
        type(a, R.id.et_keyword, StandInServer.smsCode(phone));
    }

    private static void register(String phone, String password) throws IOException {
        // Registers over HTTP without any screen: the SMS request comes first so the server has a
        // code, and the register form then sends that code.
        OkHttpClient http = new OkHttpClient();
        http.newCall(new Request.Builder().url("http://www.app-host.example/api/member/sms")
                .post(new FormBody.Builder().add("telephone", phone).build()).build()).execute().close();
        // The nickname uses the digits from index 7 onward; 13912345679 gives 用户5679.
        FormBody form = new FormBody.Builder().add("nickname", "用户" + phone.substring(7)).add("telephone", phone)
                .add("password", password).add("verity_code", StandInServer.smsCode(phone)).build();
        http.newCall(new Request.Builder().url("https://www.app-host.example/api/member/register")
                .post(form).build()).execute().close();
    }

    private static String newPhone() {
        // The counter is padded to eight digits after 139; for example, 1234 gives 13900001234.
        return String.format("139%08d", PHONES.incrementAndGet());
    }

    private int loggedIn() {
        // The userId is read from the config_user preferences, with 0 when none is stored.
        return Integer.parseInt(PreferenceHelper.readString(app, "config_user", "userId", "0"));
    }

    private static int memberId(String field, String value) {
        // The member is looked up by one field, for example telephone or openid, and its userId is
        // parsed.
        return Integer.parseInt(StandInServer.member(field, value).get("userId"));
    }

    private static Map<String, String> last(String path) {
        List<Map<String, String>> r = StandInServer.records(path);
        // The last record is the newest request made to that path.
        return r.get(r.size() - 1);
    }

    private static void menu(MainActivity main, int item) {
        ((ViewGroup) main.findViewById(R.id.ciclemenu)).getChildAt(item).performClick();
        // Idling runs what the click posted to the main thread before the test goes on.
        idle();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // This runs only the tasks already queued on the main looper; work on worker threads needs
        // waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
