/*
 * Binds or unbinds the user's phone number in two steps. sendSms posts the typed number to the SMS
 * endpoint and starts a 60-second resend countdown, then koBind posts the number and the received
 * code to the bind or unbind endpoint. initOper picks the mode from the stored telephone
 * preference and sets isbind, which koBind and the handler both read. Network calls run on plain
 * background threads and report back only through handler messages whose what is a handlerKey
 * ordinal, so widgets are changed only on the main thread. The phone field remembers where the
 * code went so koBind can reject a changed number.
 */
package com.fenterio.baoerji.my;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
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

public class BindnotActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView iv_back;
    private EditText et_phone, et_keyword;
    private TextView toptitle;
    private Button sendmsm, kobind;
    /**
     * Shared request body; sendSms and koBind each clear it before putting their own fields.
     */
    private Map<String, String> params;
    /**
     * Countdown label format; %d receives the whole seconds left from onTick.
     */
    private String codeFormat = "已发送 %d";
    /**
     * Number the last code was requested for, set by sendSms and compared with the typed number in
     * koBind.
     */
    private String phone;
    /**
     * True when the saved telephone is empty, so the screen binds; false means it unbinds.
     */
    private boolean isbind;

    /**
     * Runs on the thread that created the activity, so the worker threads only post messages here
     * and never touch views themselves.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed first for every outcome, because koBind shows the dialog before its
            // request; after an SMS result it is usually not showing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Decodes what back into the enum; the sender must have used ordinal() of this same
            // enum.
            handlerKey key = handlerKey.values()[msg.what];
            switch (key) {
                case ERROR:
                    ViewInject.toast(BindnotActivity.this, msg.obj.toString());
                    break;
                // The SMS request failed, so stop the countdown and re-enable the send button for
                // an immediate retry.
                case ERRORSEND:
                    downTimer.cancel();
                    sendmsm.setText("重新发送");
                    sendmsm.setClickable(true);
                    ViewInject.toast(BindnotActivity.this, msg.obj.toString());
                    break;
                case SUSCESS:
                    if (isbind) {
                        ViewInject.toast(BindnotActivity.this, "绑定成功");
                    } else {
                        ViewInject.toast(BindnotActivity.this, "解绑成功");
                    }
                    // Mirrors the server change locally: the bound number is stored on bind and an
                    // empty string on unbind, so initOper shows bind mode next time.
                    UserConfig.updateone(getBaseContext(), "telephone", isbind ? phone : "");
                    finish();
                    break;
            }
        }
    };
    private ProgressDialog progressDialog;

    private enum handlerKey {
        ERROR, ERRORSEND, SUSCESS,
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindnot);
        findViews();
        initViews();
        initOper();
        Total.uploadPageshow("5", "1", "", "", "", "");
    }

    /**
     * This local phone shadows the field; it holds the saved number, not the typed one.
     */
    private void initOper() {
        String phone = PreferenceHelper.readString(getBaseContext(), "config_user", "telephone", "");
        // An empty saved number, for example when none was ever bound, means bind mode.
        if ("".equals(phone)) {
            toptitle.setText("绑定手机");
            kobind.setText("绑定");
            isbind = true;
        } else {
            toptitle.setText("解绑手机");
            kobind.setText("解绑");
            isbind = false;
        }
    }


    /**
     * 60000 ms total with 1000 ms ticks; for example, 42300 ms left shows "已发送 42" because the
     * division truncates.
     */
    private CountDownTimer downTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            sendmsm.setText(String.format(codeFormat, millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            sendmsm.setText("重新发送");
            sendmsm.setClickable(true);
        }
    };

    private void initViews() {
        iv_back.setOnClickListener(this);
        sendmsm.setOnClickListener(this);
        kobind.setOnClickListener(this);
        // Created here, before any click can reach koBind or the handler, since both use it.
        progressDialog = new ProgressDialog(this);
        params = new HashMap<>();
    }

    private void findViews() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_keyword = (EditText) findViewById(R.id.et_keyword);
        toptitle = (TextView) findViewById(R.id.toptitle);
        sendmsm = (Button) findViewById(R.id.btn_yanzheng);
        kobind = (Button) findViewById(R.id.btn_ok);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_yanzheng:
                sendSms();
                break;
            case R.id.btn_ok:
                koBind();
                break;
        }
    }

    /**
     * Validates the typed number, then starts the countdown and disables the button before the
     * request, so repeated taps cannot start more requests.
     */
    private void sendSms() {
        phone = et_phone.getText().toString().trim();
        if ("".equals(phone)) {
            ViewInject.toast(this, getString(R.string.shuruphone));
        } else if (!SystemTool.isPhone(phone)) {
            ViewInject.toast(this, getString(R.string.shuruokphone));
        } else {
            downTimer.start();
            sendmsm.setClickable(false);
            params.clear();
            params.put("telephone", phone);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = XHttp.postJson("http://www.app-host.example/api/member/sms", params);
                        // Only a code other than "1000" is reported; on success no message is
                        // posted and the countdown keeps running.
                        if (!"1000".equals(jsonObject.getString("code"))) {//验证码由服务器校验
                            Message msg = new Message();
                            msg.what = handlerKey.ERRORSEND.ordinal();
                            msg.obj = jsonObject.getString("message");
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Network or JSON errors are handled like a rejected send, with the
                        // neterror string as the toast text.
                        handler.sendMessage(handler.obtainMessage(handlerKey.ERRORSEND.ordinal(), getString(R.string.neterror)));
                    }
                }
            }).start();
        }
    }

    /**
     * The checks run in order: code present, number present, the number stored by sendSms is a
     * valid phone and it equals the typed one. Editing the field after requesting a code is
     * therefore refused.
     */
    private void koBind() {
        String keycode = et_keyword.getText().toString().trim();
        String telephone = et_phone.getText().toString().trim();
        if ("".equals(keycode)) {
            ViewInject.toast(this, getString(R.string.shurukeyword));
        } else if ("".equals(telephone)) {
            ViewInject.toast(this, getString(R.string.shuruphone));
        } else if (!SystemTool.isPhone(phone)) {
            ViewInject.toast(this, getString(R.string.shuruokphone));
        } else if (!phone.equals(telephone)) {
            ViewInject.toast(this, "接收验证码的手机和现在的手机不一样");
        } else {
            // The handler later stores phone as the bound number.
            phone = telephone;
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            params.clear();
            params.put("telephone", telephone);
            params.put("verity_code", keycode);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject;
                        // isbind chooses the endpoint; either one receives the same telephone and
                        // verity_code body.
                        if (isbind) {
                            jsonObject = XHttp.postJson("http://www.app-host.example/api/member/bind", params);
                        } else {
                            jsonObject = XHttp.postJson("http://www.app-host.example/api/member/unbind", params);
                        }
                        Message msg = new Message();
                        if ("1000".equals(jsonObject.getString("code"))){
                            // UserConfig.write runs on this worker thread before the success
                            // message is posted.
                            UserConfig.write(BindnotActivity.this);
                            msg.what = handlerKey.SUSCESS.ordinal();
                            handler.sendMessage(msg);
                        } else {
                            msg.what = handlerKey.ERROR.ordinal();
                            msg.obj = jsonObject.getString("message");
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendMessage(handler.obtainMessage(handlerKey.ERROR.ordinal(), getString(R.string.neterror)));
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any countdown that sendSms started.
        downTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with Total.uploadPagetime in onPause, which uses the same arguments as the
        // uploadPageshow call in onCreate.
        Total.startTime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Total.uploadPagetime("5", "1", "", "", "", "");
    }

}
