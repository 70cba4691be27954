// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.WXAPIFactory). The stand-in is the installed
// WeChat: the user of this phone allows every login at once. sendReq starts the app's own
// <package>.wxapi.WXEntryActivity with the answer (a new one-time code, ERR_OK), and handleIntent gives
// that answer to onResp as a SendAuth.Resp.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

/**
 * Gives the app an IWXAPI that never reaches WeChat: sendReq and handleIntent hand the login
 * answer to each other through Intent extras.
 */
public class WXAPIFactory {

    /**
     * The appId and checkSignature arguments are ignored.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context);
    }

    private static class Api implements IWXAPI {
        private final Context context;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            // This always returns true, while the real SDK reports whether WeChat is installed.
            return true;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof SendAuth.Req)) {
                return false;
            }
            Intent intent = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
                    .putExtra("wx_type", req.getType())
                    .putExtra("wx_errcode", BaseResp.ErrCode.ERR_OK)
                    .putExtra("wx_code", UUID.randomUUID().toString().replace("-", ""))
                    .putExtra("wx_state", ((SendAuth.Req) req).state);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || intent.getIntExtra("wx_type", 0) != SendAuth.TYPE) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra("wx_errcode", BaseResp.ErrCode.ERR_SENT_FAILED);
            resp.code = intent.getStringExtra("wx_code");
            resp.state = intent.getStringExtra("wx_state");
            handler.onResp(resp);
            return true;
        }
    }
}
