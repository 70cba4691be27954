/*
 * Receives callbacks from the push SDK's intent service and turns each transmitted JSON payload
 * into a stored message. onReceiveMessageData acknowledges the message, parses the payload, then
 * either vibrates (when SystemTool reports the app running) or posts a notification gated by the
 * "noticeshow" preference, and finally saves a MsgEntity through BJsqlDBmanager. The client id is
 * shared through the static UserConfig.clientid, set both when the SDK reports it and when a
 * payload arrives. Command results are routed by action code to setTagResult or feedbackResult,
 * which only log.
 */
package com.fenterio.baoerji.getui;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;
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

public class SGTIntentService extends GTIntentService {
    private static final String TAG = "SGTIntentService";

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Log.d(TAG, "onReceiveServicePid -> " + pid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtmsg) {
        String appid = gtmsg.getAppid();
        String taskid = gtmsg.getTaskId();
        String messageid = gtmsg.getMessageId();
        byte[] payload = gtmsg.getPayload();
        String pkg = gtmsg.getPkgName();
        String cid = gtmsg.getClientId();


        // 第三方回执调用接口
        boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
        // The feedback is sent for every message, before the payload is checked, so even a message
        // with a null payload is acknowledged.
        Log.d(TAG, "call sendFeedbackMessage = " + (result ? "success" : "failed"));

        Log.d(TAG, "onReceiveMessageData -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid + "\npkg = " + pkg
                + "\ncid = " + cid);

        // A null payload is only logged; nothing is shown or stored.
        if (payload == null) {
            Log.e(TAG, "receiver payload = null");
        } else {
            // The id carried by the message overwrites the value set in onReceiveClientId, so
            // readers of UserConfig.clientid see the most recent one.
            UserConfig.clientid = cid;
            String data = new String(payload);
            Log.d(TAG, "==" + data + "==");
            try {
                // All six keys are read with getX methods, so a missing key or wrong type throws
                // JSONException, which the catch below absorbs, skipping both the alert and the
                // database insert.
                JSONObject jsonObject = new JSONObject(data);
                String id = jsonObject.getString("id");
                int module = jsonObject.getInt("module");
                int type = jsonObject.getInt("type");
                String content = jsonObject.getString("content");
                String picture = jsonObject.getString("picture");
                String ctime = jsonObject.getString("ctime");

                boolean is_running = SystemTool.isRunning(context);
                NotificationUtils notificationUtils = new NotificationUtils(context);
                // A running app only gets a vibration; otherwise a system notification is posted
                // that opens MainActivity.
                if (is_running) {
                    notificationUtils.showVibrator();
                } else {
                    // Notifications default to on when "noticeshow" has never been written; when
                    // one is shown, the "PUSH" flag in the same "config" preferences is set to
                    // true and is not cleared here.
                    if (PreferenceHelper.readBoolean(context, "config", "noticeshow", true)) {
                        notificationUtils.showNotify(context.getResources().getString(R.string.app_name), content,
                                "收到一条消息", MainActivity.class);
                        PreferenceHelper.write(context, "config", "PUSH", true);
                    }
                }

                MsgEntity msg = new MsgEntity();
                // The id arrives as a JSON string but MsgEntity keeps an int, so "42" becomes 42.
                int id1 = Integer.parseInt(id);
                Log.d(TAG, "==" + id + "=" + id1 + "=");
                msg.setId(id1);
                msg.setContent(content);
                msg.setCtime(ctime);
                msg.setModule(module);
                msg.setType(type);
                msg.setPicture(picture);
                // The message is saved whether or not a notification was shown, so switching
                // notices off still keeps the record.
                BJsqlDBmanager.getIntance(context).addMsg(context, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "----------------------------------------------------------------------------------------------");
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.e(TAG, "onReceiveClientId -> " + "clientid = " + clientid);
        // Stores the SDK-assigned id in the shared static field; a later message may replace it
        // with its own client id.
        UserConfig.clientid = clientid;
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.d(TAG, "onReceiveOnlineState -> " + (online ? "online" : "offline"));
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Log.d(TAG, "onReceiveCommandResult -> " + cmdMessage);

        int action = cmdMessage.getAction();

        // The action code decides which subclass the message is cast to; any other code is only
        // logged above.
        if (action == 10009) {
            setTagResult((SetTagCmdMessage) cmdMessage);
        } else if (action == 10006) {
            feedbackResult((FeedbackCmdMessage) cmdMessage);
        }
    }

    /**
     * The code string is parsed to an int to pick a log text, e.g. "20003" selects that case; text
     * starts as the fallback so unlisted codes such as 20007 keep it through the default branch.
     */
    private void setTagResult(SetTagCmdMessage setTagCmdMsg) {
        String sn = setTagCmdMsg.getSn();
        String code = setTagCmdMsg.getCode();

        String text = "\u8bbe\u7f6e\u6807\u7b7e\u5931\u8d25, \u672a\u77e5\u5f02\u5e38";
        switch (Integer.valueOf(code)) {
            case 0:
                text = "\u8bbe\u7f6e\u6807\u7b7e\u6210\u529f";
                break;

            case 20001:
                text = "\u8bbe\u7f6e\u6807\u7b7e\u5931\u8d25, tag\u6570\u91cf\u8fc7\u5927, \u6700\u5927\u4e0d\u80fd\u8d85\u8fc7200\u4e2a";
                break;

            case 20002:
                text = "\u8bbe\u7f6e\u6807\u7b7e\u5931\u8d25, \u9891\u7387\u8fc7\u5feb, \u4e24\u6b21\u95f4\u9694\u5e94\u5927\u4e8e1s\u4e14\u4e00\u5929\u53ea\u80fd\u6210\u529f\u8c03\u7528\u4e00\u6b21";
                break;

            case 20003:
                text = "\u8bbe\u7f6e\u6807\u7b7e\u5931\u8d25, \u6807\u7b7e\u91cd\u590d";
                break;

            case 20004:
                text = "\u8bbe\u7f6e\u6807\u7b7e\u5931\u8d25, \u670d\u52a1\u672a\u521d\u59cb\u5316\u6210\u529f";
                break;

            case 20005:
                text = "\u8bbe\u7f6e\u6807\u7b7e\u5931\u8d25, \u672a\u77e5\u5f02\u5e38";
                break;

            case 20006:
                text = "\u8bbe\u7f6e\u6807\u7b7e\u5931\u8d25, tag \u4e3a\u7a7a";
                break;

            case 20008:
                text = "\u8fd8\u672a\u767b\u9646\u6210\u529f";
                break;

            case 20009:
                text = "\u8be5\u5e94\u7528\u5df2\u7ecf\u5728\u9ed1\u540d\u5355\u4e2d,\u8bf7\u8054\u7cfb\u552e\u540e\u652f\u6301!";
                break;
            case 20010:
                text = "\u5df2\u5b58 tag \u8d85\u8fc7\u9650\u5236";
                break;

            default:
                break;
        }

        Log.d(TAG, "settag result sn = " + sn + ", code = " + code + ", text = " + text);
    }

    /**
     * Only logs the feedback fields; nothing is stored or acted on.
     */
    private void feedbackResult(FeedbackCmdMessage feedbackCmdMsg) {
        String appid = feedbackCmdMsg.getAppid();
        String taskid = feedbackCmdMsg.getTaskId();
        String actionid = feedbackCmdMsg.getActionId();
        String result = feedbackCmdMsg.getResult();
        long timestamp = feedbackCmdMsg.getTimeStamp();
        String cid = feedbackCmdMsg.getClientId();

        Log.d(TAG, "onReceiveCommandResult -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nactionid = " + actionid + "\nresult = " + result
                + "\ncid = " + cid + "\ntimestamp = " + timestamp);
    }
}
