/*
 * Receives WeChat SDK callbacks: onCreate hands the launching intent to the IWXAPI, which calls
 * back onReq or onResp on this activity. A type 1 response stores the returned code and state in
 * static fields that remain readable after the activity finishes. A type 2 response only toasts
 * denial, failure or cancellation. Both of these paths finish the activity, while other types
 * leave it open.
 */
package com.fenterio.baoerji.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.fenterio.baoerji.utils.ViewInject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	/**
	 * Both are reset to empty at the start of each successful auth and set only when the response
	 * carries a non-null code.
	 */
	public static String code = "";
	public static String state = "";
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("WXCHAT", "=========WXEntryActivity======");
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.e("WXCHAT", "=========onReq======");
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e("WXCHAT", "===" + resp.getType() + "======" + resp.errCode + "=====" + resp.errStr + "======");
		switch (resp.getType()) {
		case 1:// 授权
			Log.e("WXCHAT", "=========验证===========");
			authgetcode(resp);
			break;
		case 2: // 分享
			Log.e("WXCHAT", "=========分享===========");
			dosharewx(resp);
			break;
		default:
			break;
		}
	}


	private void dosharewx(BaseResp resp) {
		switch (resp.errCode) {
		// ERR_OK and other codes show no toast, but the activity still finishes.
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			ViewInject.toast(getBaseContext(), "分享被拒绝");
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			ViewInject.toast(getBaseContext(), "分享失败");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			ViewInject.toast(getBaseContext(), "分享取消");
			break;
		}
		finish();
	}

	private void authgetcode(BaseResp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			ViewInject.toast(getBaseContext(), "授权被拒绝");
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			ViewInject.toast(getBaseContext(), "授权失败");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			ViewInject.toast(getBaseContext(), "授权取消");
			break;
		case BaseResp.ErrCode.ERR_OK:
			code = "";
			state = "";
			try {
				// This local shadows the static field, so the class-qualified names below are what
				// store the values. A response that is not a SendAuth.Resp throws on the cast, and
				// the catch shows that exception's message.
				String code = ((SendAuth.Resp) resp).code;
				if (code != null) {
					String state = ((SendAuth.Resp) resp).state;
					WXEntryActivity.code = code;
					WXEntryActivity.state = state;
				}
			} catch (Exception e) {
				ViewInject.toast(getBaseContext(), e.getMessage().toString());
			}
			break;
		}
		finish();
	}

}
