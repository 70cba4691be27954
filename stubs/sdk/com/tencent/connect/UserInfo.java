// Stand-in for the Tencent QQ Open SDK (com.tencent.connect.UserInfo): the profile of the QQ user of
// the session, made from its openid (no QQ service is reached), given to the listener on the UI thread.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private static final String[][] PLACES = {{"广东", "深圳"}, {"北京", "北京"}, {"浙江", "杭州"}, {"四川", "成都"}};
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        String openid = token.getOpenId();
        int n = openid.hashCode() & 0xff;
        final JSONObject json = new JSONObject();
        try {
            json.put("nickname", "QQ" + openid.substring(0, 6));
            json.put("figureurl_qq_2", "http://qq.example/avatar/" + token.getAppId() + "/" + openid + "/100");
            json.put("province", PLACES[n % PLACES.length][0]);
            json.put("city", PLACES[n % PLACES.length][1]);
            json.put("gender", n % 2 == 0 ? "男" : "女");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(json);
            }
        });
    }
}
