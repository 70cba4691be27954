/*
 * Signs a user in either with phone number and password or through QQ, WeChat or Weibo
 * authorization, and on success finishes with result Config.LoginAct. Each server call runs on a
 * new worker thread that posts a handlerKey ordinal to handler, which closes the shared
 * progressDialog and then finishes or toasts on the main thread. The third-party flows end in
 * thridlogin, which posts the shared params map plus clientid to a platform-specific endpoint; the
 * step before it fills params, so it must finish first. A registration returning
 * Config.RegisterAct also counts as logged in.
 */
package com.fenterio.baoerji;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.fenterio.baoerji.config.Config;
import com.fenterio.baoerji.config.UserConfig;
import com.fenterio.baoerji.my.ChangepwActivity;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.utils.SystemTool;
import com.fenterio.baoerji.utils.ViewInject;
import com.fenterio.baoerji.utils.XHttp;
import com.fenterio.baoerji.wxapi.WXEntryActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = "LoginActivity";
    private Button mregister, mlogin, mforgetpw;
    private ImageView mback;
    //手机账号密码
    private EditText musername, mpassword;
    //第三方平台登录
    private RelativeLayout qqlogin, wechatlogin, snweibologin;
    private ProgressDialog progressDialog;
    /**
     * Built on the main thread with the activity, so handleMessage runs there although messages
     * come from worker threads. msg.what must be a handlerKey ordinal that values() maps back,
     * e.g. 1 becomes ERROR, whose obj is toasted; WEIBO arrives only after params holds the Weibo
     * profile.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Each flow shows the dialog before its request, so closing it here covers every
            // outcome; the WEIBO case reopens it inside thridlogin.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            switch (handlerKey.values()[msg.what]) {
                case LOGIN:
                    loginSuccess();
                    break;
                case ERROR:
                    ViewInject.toast(LoginActivity.this, msg.obj.toString());
                    break;
                case WEIBO:
                    thridlogin("SNWB");
                    break;
            }




            super.handleMessage(msg);
        }
    };
    /**
     * Set by QQuilistener and read later by QQloginListener when it builds the QQ login
     * parameters.
     */
    private String openid;
    private Tencent mtencent;
    /**
     * One request body reused by every login call; each flow clears or adds to it on the main
     * thread, except Weibo, which fills it on a worker thread before posting WEIBO.
     */
    private  Map<String ,String> params;
    private QQuilistener qqloginlistener;
    private IWXAPI iwapi;
    /**
     * Holds whether the last WeChat auth request was handed off; onResume uses it to decide
     * whether to read WXEntryActivity's result.
     */
    private boolean iswx;
    /** 微博 Web 授权类，提供登录等功能  */
    private SsoHandler mSsoHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViews();
        initViews();
    }

    private void findViews() {
        mregister = (Button) findViewById(R.id.btn_register);
        mlogin = (Button) findViewById(R.id.btn_login);
        mforgetpw = (Button) findViewById(R.id.btn_forgetpw);
        mback = ( ImageView ) findViewById(R.id.iv_back);
        musername = (EditText) findViewById(R.id.et_user);
        mpassword = (EditText) findViewById(R.id.et_pw);
        qqlogin = (RelativeLayout) findViewById(R.id.re_tlqq);
        wechatlogin = (RelativeLayout) findViewById(R.id.re_tlwechat);
        snweibologin = (RelativeLayout) findViewById(R.id.re_tlsnweibo);
    }

    private void initViews() {
        mlogin.setOnClickListener(this);
        mregister.setOnClickListener(this);
        mforgetpw.setOnClickListener(this);
        mback.setOnClickListener(this);
        qqlogin.setOnClickListener(this);
        wechatlogin.setOnClickListener(this);
        snweibologin.setOnClickListener(this);

        //请求进度条
        progressDialog = new ProgressDialog(this);
        params = new HashMap<>();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_forgetpw:
                Intent intent = new Intent(this, ChangepwActivity.class);
                intent.putExtra("PWTITLE", "忘记密码");
                startActivity(intent);
                break;
            case R.id.btn_login:
                login();
                break;
            case R.id.btn_register:
                // The outcome comes back through onActivityResult, where a RegisterAct result code
                // is treated as a completed login.
                startActivityForResult(new Intent(this, RegisterActivity.class), Config.LoginAct);
                break;
            case R.id.re_tlqq:
                requestQQ();
                break;
            case R.id.re_tlwechat:
                requestWX();
                break;
            case R.id.re_tlsnweibo:
                requestWEIBO();
                break;
        }

    }

        /**
         * The SsoHandler is kept in a field because onActivityResult has to pass the returning
         * result to the same instance; WEIBOAuthListener receives the outcome and closes the
         * dialog.
         */
        private void requestWEIBO() {

            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);

            AuthInfo mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "users/show");
        mSsoHandler = new SsoHandler(this,mAuthInfo);
            mSsoHandler.authorize(new WEIBOAuthListener());
        }

        //QQ登录请求
    private void requestQQ() {
        // A new listener per attempt; onActivityResult hands this same object to the Tencent SDK
        // when the QQ result returns.
        qqloginlistener =new QQuilistener();
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);

        mtencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        // Without a valid session this starts an "all"-scope login answered in QQuilistener; with
        // a valid session the tap instead hides the dialog and logs out, so the next tap logs in
        // again.
        if (!mtencent.isSessionValid()) {
                 mtencent.login(this, "all",qqloginlistener);

        } else {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }


            mtencent.logout(this);

        }
    }

        //微信登录请求
        private void requestWX() {
            iwapi = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",false);
            iwapi.registerApp("YOUR_WECHAT_APP_ID");
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);

            // Both an installed WeChat client and API support are required; otherwise the dialog
            // is closed, a toast explains why, and iswx keeps its previous value.
            if (!iwapi.isWXAppInstalled() || !iwapi.isWXAppSupportAPI()) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ViewInject.toast(getBaseContext(),"您还没安装微信或版本过低，不能使用微信登录");
            }
            else {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "login";
                // sendReq reports whether the request was handed to WeChat; the reply reaches
                // WXEntryActivity and is picked up in onResume.
                iswx =  iwapi.sendReq(req);
            }


        }


        //账号登录的方法
        private void login() {

            // Checks run in order: empty phone, format via SystemTool.isPhone, empty password;
            // only the first failure is shown, e.g. an empty phone with an empty password only
            // asks for the phone.
            final String phone = musername.getText().toString().trim();
            final String password = mpassword.getText().toString().trim();
            if ("".equals(phone)) {
                ViewInject.toast(this, getString(R.string.shuruphone));
            } else if (!SystemTool.isPhone(phone)) {
                ViewInject.toast(this, getString(R.string.shuruokphone));
            } else if ("".equals(password)) {
                ViewInject.toast(this, getString(R.string.shurupassword));
            } else {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);

                // Cleared first so values left by an earlier third-party attempt are not sent with
                // the phone login.
                params.clear();
                params.put("telephone",phone);
                params.put("password",password);
                params.put("clientid", UserConfig.clientid);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = XHttp.postJson("https://www.app-server.example/api/member/login",params);
                            Message msg = new Message();

                            // Server code "1000" means success and the response is stored with
                            // UserConfig.write before LOGIN is posted; any other code posts ERROR
                            // with the server's message, and if that field is missing getString
                            // throws and the catch sends the network error text instead.
                            if ("1000".equals(jsonObject.getString("code"))) {
                                UserConfig.write(LoginActivity.this,jsonObject);
                                Log.e(TAG, "=========" );
                                msg.what = handlerKey.LOGIN.ordinal();
                                handler.sendMessage(msg);
                            } else{
                                msg.what = handlerKey.ERROR.ordinal();
                                msg.obj = jsonObject.getString("message");
                                handler.sendMessage(msg);
                            }



                        } catch (Exception e) {
                            e.printStackTrace();
                            // obtainMessage(what, obj) carries the toast text as obj, the shape
                            // the ERROR case reads.
                            handler.sendMessage(handler.obtainMessage(handlerKey.ERROR.ordinal(), getString(R.string.neterror)));
                        }
                    }
                }).start();

            }
        }

        //登录成功的方法
        private void loginSuccess() {
            // The calling screen receives Config.LoginAct as the result code, with no Intent data.
            setResult(Config.LoginAct);
            finish();


        }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a registration started from this screen and ending with RegisterAct counts as a
        // login; other results fall through to the SDK forwarding below.
        if(requestCode==Config.LoginAct){
            switch (resultCode) {
                case Config.RegisterAct:
                    loginSuccess();
                    break;
            }

        }
    //qq登录返回数据
    if (requestCode == 11101) {
        // Hands the result to the Tencent SDK, which reports it to qqloginlistener.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqloginlistener);
    }
    // SSO 授权回调
        if (mSsoHandler != null) {
            // Runs for every returning result once a Weibo login has been started, not only Weibo
            // ones.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

   }
//微信请求数据回来后的反馈
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs when the user comes back from WeChat; the dialog is closed, and only
        // a stored WXEntryActivity state of "login" starts the server login with its code.
        if(iswx){
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        if("login".equals(WXEntryActivity.state))
            thridlogin("WX");
          }

    }

    //获取所有的第三方登录授权
private void thridlogin(final String thridt){
    // Picks the endpoint from thridt; WX resets params to the WeChat code, while QQ and SNWB reuse
    // the params filled by QQloginListener or the Weibo thread. clientid is added in every case,
    // and success stores the response with UserConfig.writethrid instead of UserConfig.write.
    String urltype = null;
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.show();
    progressDialog.setCanceledOnTouchOutside(false);
    if("QQ".equals(thridt)){
        urltype="http://www.app-server.example/api/member/qq-login";
    }else if("WX".equals(thridt)){
        params.clear();
        params.put("code", WXEntryActivity.code);
        urltype="http://www.app-server.example/api/member/wx-login";
    }else if("SNWB".equals(thridt)){
        urltype="http://www.app-server.example/api/member/xl-login";
    }

    params.put("clientid", UserConfig.clientid);
    final String url=urltype;
    new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject jsonObject = XHttp.postJson(url, params);
                Message msg = new Message();
                if ("1000".equals(jsonObject.getString("code"))) {
                    UserConfig.writethrid(LoginActivity.this,jsonObject);
                    msg.what = handlerKey.LOGIN.ordinal();
                    handler.sendMessage(msg);
                } else{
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
    /**
     * Handler消息枚举
     */
    private enum handlerKey {
        /**
         * Messages carry ordinal() values, so the handler's values() lookup depends on this order;
         * adding a constant at the end keeps the existing numbers.
         */
        LOGIN, ERROR,WEIBO
    }


    /**
     * First QQ step: reads openid, access_token and expires_in from the login result, gives them
     * to mtencent, and requests the user profile, which QQloginListener answers. A JSONException
     * here ends the flow with the dialog closed and no message.
     */
    private class QQuilistener implements IUiListener {
        @Override
        public void onComplete(Object o) {
            if (o != null) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                JSONObject jsonobject = (JSONObject) o;
                try {
                     openid = jsonobject.getString("openid");
                    String token = jsonobject.getString("access_token");
                    String expires = jsonobject.getString("expires_in");

                    PreferenceHelper.write(getBaseContext(),"config","THRIDLOGIN","NO");

                    mtencent.setAccessToken(token, expires);
                    mtencent.setOpenId(openid);
                    UserInfo info = new UserInfo(getBaseContext(), mtencent.getQQToken());
                    info.getUserInfo(new QQloginListener());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ViewInject.toast(getBaseContext(),"QQ登录失败");

            }

        }

        @Override
        public void onError(UiError uiError) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            ViewInject.toast(getBaseContext(), "msg:" + uiError.errorMessage + ", detail:" + uiError.errorDetail);
        }

        @Override
        public void onCancel() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            ViewInject.toast(getBaseContext(),"QQ授权登录取消");


        }

    }

    /**
     * Second QQ step: copies avatar, nickname, city, province and gender with the saved openid
     * into params, then calls thridlogin("QQ"), which adds clientid and posts them.
     */
    private class QQloginListener implements IUiListener{


        @Override
        public void onError(UiError uiError) {


            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }ViewInject.toast(getBaseContext(), "msg:" + uiError.errorMessage + ", detail:" + uiError.errorDetail);


        }


        @Override
        public void onCancel() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            ViewInject.toast(getBaseContext(),"QQ授权登录取消");

        }

        @Override
        public void onComplete(Object o) {
            if(o != null){


                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                JSONObject result = (JSONObject) o;
                try {
                    // Each getString throws JSONException for an absent field, in which case
                    // nothing is sent to the server.
                    String figureurl_qq_2 = result.getString("figureurl_qq_2");
                    String nickname = result.getString("nickname");
                    String city = result.getString("city");
                    String province = result.getString("province");
                    String gender = result.getString("gender");


                    params.clear();
                    params.put("openid", openid);
                    params.put("head",figureurl_qq_2 );
                    params.put("nickname",nickname );
                    params.put("city", city);
                    params.put("province",province);
                    params.put("gender",gender );

                    thridlogin("QQ");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }



    }

    //微博请求监听
    private class WEIBOAuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle bundle) {
            // 从 Bundle 中解析 Token
            Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(bundle);
            // With a valid token, uid and access_token come from the same bundle and the
            // users/show request runs on a worker thread because it is network I/O.
            if (mAccessToken.isSessionValid()) {
                final String uid = bundle.getString("uid");
                final String access_token = bundle.getString("access_token");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = XHttp.getJson("https://api.weibo.com/2/users/show.json",access_token,uid);
                            XHttp.getJson("https://api.weibo.com/2/users/show.json",access_token,uid);
                            jsonObject.getString("id");
                            String screen_name =jsonObject.getString("screen_name");
                            String location =jsonObject.getString("location");
                            String profile_image_url= jsonObject.getString("profile_image_url");
                            String gender=jsonObject.getString("gender");

                            // Filled on this worker thread before WEIBO is posted, so thridlogin
                            // on the main thread finds the complete map.
                            params.clear();
                            params.put("uid", uid);
                            params.put("screen_name", screen_name);
                            params.put("location", location);
                            params.put("profile_image_url", profile_image_url);
                            params.put("gender", gender);

                            Message msg = handler.obtainMessage();
                            msg.what = handlerKey.WEIBO.ordinal();
                            handler.sendMessage(msg);

                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendMessage(handler.obtainMessage(handlerKey.ERROR.ordinal(), getString(R.string.neterror)));
                        }
                    }
                }).start();


            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // For an invalid token the bundle's code value becomes the toast text.
                String code = bundle.getString("code");
                ViewInject.toast(getBaseContext(),code);

            }


        }

        @Override
        public void onWeiboException(WeiboException e) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }    ViewInject.toast(getBaseContext(),e.getMessage().toString());

        }

        @Override
        public void onCancel() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }   ViewInject.toast(getBaseContext(),"授权取消");
        }
    }




}
