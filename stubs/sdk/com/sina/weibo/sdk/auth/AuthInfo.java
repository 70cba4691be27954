// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk.auth.AuthInfo): the app key, redirect address
// and scope of a Weibo login (the stand-in login needs none of them).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
