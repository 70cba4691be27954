/*
 * Registration screen: the user requests an SMS code for a phone number, then submits a nickname,
 * phone, code and password. Both requests run on background threads and report back to handler,
 * using handlerKey ordinals as message codes; the handler closes the progress dialog and reacts.
 * The number the code was sent to is kept in phone, and submit only proceeds if the typed number
 * still equals it. On success the returned user id and details are saved in UserConfig, and the
 * activity finishes with result Config.RegisterAct.
 */
package com.fenterio.baoerji;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenterio.baoerji.config.Config;
import com.fenterio.baoerji.config.UserConfig;
import com.fenterio.baoerji.utils.SystemTool;
import com.fenterio.baoerji.utils.ViewInject;
import com.fenterio.baoerji.utils.XHttp;
import com.fenterio.baoerji.views.CountDownTimer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private Button msubmit, msendSms;
    private ImageView mback, meye;
    private EditText musername, mtelephone, mvcode, mpassword;
    private TextView tvwebview;
    private ProgressDialog progressDialog;
    /**
     * Set to the trimmed input on every tap of the send button, before validation. It stays empty
     * until the first tap, so submitting without requesting a code fails the phone check.
     */
    private String phone = "";

    private Map<String, String> params;

    /**
     * %d receives the remaining whole seconds; for example, 42000 ms left gives 42000 / 1000 = 42.
     */
    private String codeFormat = "已发送 %d";
    /**
     * 1 means the password is hidden and 0 means it is shown; passwordLaws flips it.
     */
    private int pwdLaws = 1;

    //W:60秒,T:1秒执行一次onTick
    private CountDownTimer downTimer = new CountDownTimer(60 * 1000, 1 * 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            msendSms.setText(String.format(codeFormat, millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            msendSms.setText("重新发送");
            msendSms.setClickable(true);
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs for every message, including SMS errors where the dialog was never shown, so it
            // is guarded by isShowing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // msg.what must be an ordinal of handlerKey; values()[what] maps it back to the
            // constant.
            switch (handlerKey.values()[msg.what]) {
                case REGISTER:          //注册成功
                    registerSuccess();
                    break;
                case ERROR:             //错误消息
                    ViewInject.toast(RegisterActivity.this, msg.obj.toString());
                    break;
                // Stops the countdown and re-enables the button, so after a failed send the user
                // can retry immediately instead of waiting out the 60 seconds.
                case ERRORSEND:         //发送验证码失败
                    downTimer.cancel();
                    msendSms.setText("重新发送");
                    msendSms.setClickable(true);
                    ViewInject.toast(RegisterActivity.this, msg.obj.toString());
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        findViews();
        initViews();
    }

    private void findViews() {
        msubmit = (Button) findViewById(R.id.btn_ok);
        msendSms = (Button) findViewById(R.id.btn_yanzheng);
        mback = (ImageView) findViewById(R.id.iv_back);
        meye = (ImageView) findViewById(R.id.iv_laws);
        musername = (EditText) findViewById(R.id.et_user);
        mtelephone = (EditText) findViewById(R.id.et_phone);
        mvcode = (EditText) findViewById(R.id.et_keyword);
        mpassword = (EditText) findViewById(R.id.et_pw);
        tvwebview = (TextView) findViewById(R.id.tv_webview);
    }

    private void initViews() {
        msubmit.setOnClickListener(this);
        mback.setOnClickListener(this);
        meye.setOnClickListener(this);
        msendSms.setOnClickListener(this);
        tvwebview.setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        params = new HashMap<>();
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
                submit();
                break;
            case R.id.iv_laws:
                passwordLaws();
                break;
            case R.id.tv_webview://阅读使用协议
                Intent intent = new Intent(this, BrowserActivity.class);
                intent.putExtra("URL", "http://www.app-host.example/m/protocol");
                startActivity(intent);
                break;
        }
    }

    /**
     * 发送验证码
     */
    private void sendSms() {
        phone = mtelephone.getText().toString().trim();
        if ("".equals(phone)) {
            ViewInject.toast(this, getString(R.string.shuruphone));
        } else if (!SystemTool.isPhone(phone)) {
            ViewInject.toast(this, getString(R.string.shuruokphone));
        } else {
            // The timer starts and the button is disabled before the request, so repeated taps
            // cannot send again; the ERRORSEND branch undoes both.
            downTimer.start();
            msendSms.setClickable(false);
            params.clear();
            params.put("telephone", phone);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = XHttp.postJson("http://www.app-host.example/api/member/sms", params);
                        // Only a code other than "1000" posts a message; on success the countdown
                        // just keeps running.
                        if (!"1000".equals(jsonObject.getString("code"))) {//验证码由服务器校验
                            Message msg = new Message();
                            msg.what = handlerKey.ERRORSEND.ordinal();
                            msg.obj = jsonObject.getString("message");
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A network error or a missing JSON key both report the generic
                        // network-error text through the same retry path.
                        handler.sendMessage(handler.obtainMessage(handlerKey.ERRORSEND.ordinal(), getString(R.string.neterror)));
                    }
                }
            }).start();
        }
    }

    /**
     * 提交
     */
    private void submit() {
        final String username = musername.getText().toString().trim();
        final String telephone = mtelephone.getText().toString().trim();
        final String vcode = mvcode.getText().toString().trim();
        final String password = mpassword.getText().toString().trim();
        // Checks run in order and only the first failure shows a toast. The phone checks validate
        // the number the code was sent to and require the typed number to equal it.
        if ("".equals(username)) {
            ViewInject.toast(this, getString(R.string.shuruuser));
        } else if ("".equals(telephone)) {
            ViewInject.toast(this, getString(R.string.shuruphone));
        } else if (!SystemTool.isPhone(phone)) {
            ViewInject.toast(this, getString(R.string.shuruokphone));
        } else if (!phone.equals(telephone)) {
            ViewInject.toast(this, "接收验证码的手机和现在的手机不一样");
        } else if ("".equals(vcode)) {
            ViewInject.toast(this, getString(R.string.shurukeyword));
        } else if ("".equals(password)) {
            ViewInject.toast(this, getString(R.string.shurupassword));
        } else {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            params.clear();
            params.put("nickname", username);
            params.put("telephone", telephone);
            params.put("password", password);
            params.put("verity_code", vcode);
            // UserConfig.clientid is sent as it is held at this moment.
            params.put("clientid", UserConfig.clientid);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = XHttp.postJson("https://www.app-host.example/api/member/register", params);
                        Message msg = new Message();
                        if ("1000".equals(jsonObject.getString("code"))) {//注册成功
                            // UserConfig is filled and written before the success message is
                            // posted, so the stored login exists by the time the screen finishes.
                            UserConfig.userId = jsonObject.getInt("userId");
                            UserConfig.nickname = username;
                            UserConfig.telephone = telephone;
                            UserConfig.write(RegisterActivity.this);
                            msg.what = handlerKey.REGISTER.ordinal();
                            handler.sendMessage(msg);
                        } else {//注册失败
                            msg.what = handlerKey.ERROR.ordinal();
                            msg.obj = jsonObject.getString("message");
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception, including a missing "userId" or "code" key, is reported
                        // as the generic network error.
                        handler.sendMessage(handler.obtainMessage(handlerKey.ERROR.ordinal(), getString(R.string.neterror)));
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks from updating the button after the screen is gone.
        downTimer.cancel();
    }

    /**
     * 注册成功
     */
    private void registerSuccess() {
        // The caller receives Config.RegisterAct as the result code.
        setResult(Config.RegisterAct);
        finish();
    }

    /**
     * 显示或隐藏密码
     */
    private void passwordLaws() {
        if (pwdLaws == 1) {
            meye.setImageResource(R.mipmap.eye);
            mpassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            pwdLaws = 0;
        } else {
            meye.setImageResource(R.mipmap.eye_off);
            mpassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            pwdLaws = 1;
        }
    }

    /**
     * handler消息标识
     */
    private enum handlerKey {
        /**
         * The ordinals of these constants are used as Message.what values between the worker
         * threads and handler.
         */
        REGISTER, ERROR, ERRORSEND
    }
}
