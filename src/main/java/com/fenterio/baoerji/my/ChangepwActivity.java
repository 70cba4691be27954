/*
 * Changes or resets the account password after SMS verification. sendSMS requests a code for the
 * typed number and starts a 60-second resend countdown. operaPW then validates the number, the
 * code and two password fields before posting them to the modify endpoint. The number field is
 * prefilled from the saved telephone preference, and an optional PWTITLE extra sets the header and
 * decides which userId is sent. Worker threads report results only through handler messages whose
 * what is a handlerKey ordinal.
 */
package com.fenterio.baoerji.my;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenterio.baoerji.R;
import com.fenterio.baoerji.config.UserConfig;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.utils.SystemTool;
import com.fenterio.baoerji.utils.Total;
import com.fenterio.baoerji.utils.ViewInject;
import com.fenterio.baoerji.utils.XHttp;
import com.fenterio.baoerji.views.CountDownTimer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangepwActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView iv_back;
    private Button sendsms, koupdate;
    private EditText phonenum, keyword, fpw, spw;
    /**
     * Number the last code was requested for; set by sendSMS and checked in operaPW.
     */
    private String phone;
    private Map<String, String> params = new HashMap<>();
    private String TAG = "ChangepwActivity";
    /**
     * PWTITLE extra, null when the caller sets none; operaPW compares it to choose the userId.
     */
    private String title;
    /**
     * Saved telephone, used only to prefill the field; operaPW reads its own local copy from the
     * field.
     */
    private String telephone;
    private TextView toptitle;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Maps what back to the enum; here ERRORSEND is 0, so senders must use ordinal() of
            // this enum rather than literal numbers.
            handlerKey key = handlerKey.values()[msg.what];
            switch (key) {
                case ERROR:
                    ViewInject.toast(ChangepwActivity.this, msg.obj.toString());
                    break;
                // The code request failed, so stop the countdown and allow an immediate resend.
                case ERRORSEND:
                    downTimer.cancel();
                    sendsms.setText("重新发送");
                    sendsms.setClickable(true);
                    ViewInject.toast(ChangepwActivity.this, msg.obj.toString());
                    break;
                case SUSCESS:
                    // No preference is changed on success; the screen just closes.
                    ViewInject.toast(getBaseContext(), "修改成功");
                    finish();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private enum handlerKey {
        ERRORSEND, SUSCESS, ERROR,
    }

    private CountDownTimer downTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Shows the whole seconds left; for example, 59800 ms gives 59 through integer
            // division.
            sendsms.setText(String.format("已发送 %d", millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            sendsms.setText("重新发送");
            sendsms.setClickable(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepw);
        findViews();
        initViews();
        Total.uploadPageshow("5", "1", "", "", "", "");
    }

    private void initViews() {
        iv_back.setOnClickListener(this);
        koupdate.setOnClickListener(this);
        sendsms.setOnClickListener(this);
        // Gives an empty string when no number is saved, which leaves the field blank for the user
        // to fill in.
        telephone = PreferenceHelper.readString(getBaseContext(), "config_user", "telephone", "");
        Log.e(TAG, "=======" + UserConfig.telephone + "====" + telephone + "=");
        phonenum.setText(telephone);
        title = getIntent().getStringExtra("PWTITLE");
        Log.e(TAG, "=======" + title + "====");
        // Without the extra, the layout's own title stays.
        if (title != null) {
            toptitle.setText(title);
        }
    }

    private void findViews() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        phonenum = (EditText) findViewById(R.id.et_phone);
        keyword = (EditText) findViewById(R.id.et_keyword);
        fpw = (EditText) findViewById(R.id.et_npw);
        spw = (EditText) findViewById(R.id.et_npw2);
        sendsms = (Button) findViewById(R.id.btn_yanzheng);
        koupdate = (Button) findViewById(R.id.btn_ok);
        toptitle = (TextView) findViewById(R.id.toptitle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_yanzheng:
                sendSMS();
                break;
            case R.id.btn_ok:
                operaPW();
                break;
        }
    }

    /**
     * Validation order: number present, the stored code number is a valid phone and equals the
     * typed one, code present, and both passwords present and identical. The first failing check
     * shows its toast and nothing is sent.
     */
    private void operaPW() {
        String telephone = phonenum.getText().toString().trim();
        String vcode = keyword.getText().toString().trim();
        if ("".equals(telephone)) {
            ViewInject.toast(this, getString(R.string.shuruphone));
        } else if (!SystemTool.isPhone(phone)) {
            ViewInject.toast(this, getString(R.string.shuruokphone));
        } else if (!phone.equals(telephone)) {
            ViewInject.toast(this, "接收验证码的手机和现在的手机不一样");
        } else if ("".equals(vcode)) {
            ViewInject.toast(this, getString(R.string.shurukeyword));
        } else {
            String pw1 = fpw.getText().toString().trim();
            String pw2 = spw.getText().toString().trim();
            // Passwords are trimmed, so leading and trailing spaces are dropped before they are
            // compared and sent.
            if ("".equals(pw1) || "".equals(pw2)) {
                ViewInject.toast(this, getString(R.string.shurupassword));
            } else if (!pw1.equals(pw2)) {
                ViewInject.toast(this, "两次输入的密码不一致");
            } else {
                params.clear();
                String url;
                // Both branches post to the same URL and differ only in userId: the logged-in
                // UserConfig.userId when the title is "忘记密码", otherwise "0".
                if ("忘记密码".equals(title)) {
                    params.put("userId", String.valueOf(UserConfig.userId));
                    url = "https://www.app-host.example/api/member/modify";
                } else {
                    params.put("userId", "0");
                    url = "https://www.app-host.example/api/member/modify";
                }
                params.put("telephone", telephone);
                params.put("password", pw1);
                params.put("verity_code", vcode);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // url is assigned exactly once on each branch, so it is effectively
                            // final and the Runnable can use it.
                            JSONObject jsonObject = XHttp.postJson(url, params);
                            Message msg = new Message();
                            // "1000" is the success code; any other code shows the server's
                            // message.
                            if ("1000".equals(jsonObject.getString("code"))) {
                                UserConfig.write(ChangepwActivity.this);
                                msg.what = handlerKey.SUSCESS.ordinal();
                                handler.sendMessage(msg);
                            } else {
                                msg.what = handlerKey.ERROR.ordinal();
                                msg.obj = jsonObject.getString("message");
                                handler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception, including a missing code or message key, becomes the
                            // generic network-error toast.
                            handler.sendMessage(handler.obtainMessage(handlerKey.ERROR.ordinal(), getString(R.string.neterror)));
                        }
                    }
                }).start();
            }
        }

    }

    /**
     * Validates the typed number, then disables the button and starts the countdown before a
     * worker thread sends the request.
     */
    private void sendSMS() {
        phone = phonenum.getText().toString().trim();
        if ("".equals(phone)) {
            ViewInject.toast(this, getString(R.string.shuruphone));
        } else if (!SystemTool.isPhone(phone)) {
            ViewInject.toast(this, getString(R.string.shuruokphone));
        } else {
            downTimer.start();
            sendsms.setClickable(false);
            params.clear();
            params.put("telephone", phone);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = XHttp.postJson("http://www.app-host.example/api/member/sms", params);
                        // A successful send posts nothing, so the countdown continues until
                        // onFinish re-enables the button.
                        if (!"1000".equals(jsonObject.getString("code"))) {//验证码由服务器校验
                            Message msg = new Message();
                            msg.what = handlerKey.ERRORSEND.ordinal();
                            msg.obj = jsonObject.getString("message");
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(handlerKey.ERRORSEND.ordinal(), getString(R.string.neterror)));
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any countdown that is still running.
        downTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with uploadPagetime in onPause, which uses the same arguments as the
        // uploadPageshow call in onCreate.
        Total.startTime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Total.uploadPagetime("5", "1", "", "", "", "");
    }

}
