// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk.auth.sso.SsoHandler). No Weibo service is
// reached: the Weibo user of this phone (one uid for the app while it runs) authorises every login at
// once with a new access token, given to the listener on the UI thread.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.Random;
import java.util.UUID;

public class SsoHandler {
    private static final String UID = String.valueOf(1000000000L + new Random().nextInt(1000000000));

    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    public void authorize(final WeiboAuthListener listener) {
        final Bundle bundle = new Bundle();
        bundle.putString("uid", UID);
        bundle.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        bundle.putString("expires_in", "157679999");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(bundle);
            }
        });
    }

    /** The login answers its listener itself, so no Weibo screen hands a result back here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
