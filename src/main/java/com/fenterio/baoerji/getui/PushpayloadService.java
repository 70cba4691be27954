/*
 * Broadcast receiver that branches on the integer "action" extra. For 10001 it parses the payload
 * bytes as a JSON message. It then calls showVibrator if SystemTool.isRunning is true, and
 * otherwise shows a notification when the "noticeshow" preference allows it (default true).
 * Finally it stores the message in the local database through a MsgEntity. For 10002 it copies the
 * client id into the static UserConfig.clientid, and other actions are ignored.
 */
package com.fenterio.baoerji.getui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fenterio.baoerji.MainActivity;
import com.fenterio.baoerji.R;
import com.fenterio.baoerji.config.UserConfig;
import com.fenterio.baoerji.db.BJsqlDBmanager;
import com.fenterio.baoerji.entity.MsgEntity;
import com.fenterio.baoerji.utils.NotificationUtils;
import com.fenterio.baoerji.utils.PreferenceHelper;
import com.fenterio.baoerji.utils.SystemTool;

import org.json.JSONException;
import org.json.JSONObject;

/*
处理个推消息
 */
public class PushpayloadService extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, Intent intent) {
    Bundle bundle = intent.getExtras();
    // A missing "action" key reads as 0 and falls through to default.
    switch (bundle.getInt("action")) {
      // 获取payload数据
      case 10001:
        byte[] payload = bundle.getByteArray("payload");
        if (payload != null) {
          String data = new String(payload);
          Log.e("MSG", "==" + data + "==");
          try {
            // All six fields are read with get methods that throw JSONException when a key is
            // missing. So a message lacking any field is logged and dropped before any alert is
            // raised or anything is stored.
            JSONObject json = new JSONObject(data);
            String id = json.getString("id");
            int id_m = json.getInt("module");
            int id_t = json.getInt("type");
            String content = json.getString("content");
            String picture = json.getString("picture");
            String ct = json.getString("ctime");
            boolean is_running = SystemTool.isRunning(context);
            NotificationUtils notifyUtils = new NotificationUtils(context);
            if (is_running) {
              notifyUtils.showVibrator();
            } else {
              if (PreferenceHelper.readBoolean(context, "config", "noticeshow", true)) {
                notifyUtils.showNotify(context.getResources().getString(R.string.app_name),content,"收到一条消息",MainActivity.class);
                // The PUSH flag is written only in the branch where a notification was actually
                // shown.
                PreferenceHelper.write(context, "config", "PUSH", true);
              }
            }
            MsgEntity me = new MsgEntity();
            // The id arrives as a JSON string and must hold a decimal integer to become the
            // entity's int id.
            int id_s = Integer.parseInt(id);
            Log.e("MSG", "==" + id + "=" + id_s + "=");
            me.setId(id_s);
            me.setContent(content);
            me.setCtime(ct);
            me.setModule(id_m);
            me.setType(id_t);
            me.setPicture(picture);
            BJsqlDBmanager.getIntance(context).addMsg(context, me);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        break;
      // cid设置
      case 10002:
        String cid = bundle.getString("clientid");
        UserConfig.clientid = cid;
        break;
      default:
        break;
    }
  }
}
