/*
 * Stand-in for the Getui push SDK's GTIntentService (com.igexin.sdk): a Service that hands each
 * Intent it gets, on one push thread, to the callbacks: "action" 10001 + "payload" bytes (+ "taskid",
 * "messageid", "appid") -> onReceiveMessageData, 10002 + "clientid" -> onReceiveClientId and
 * onReceiveOnlineState, 10006 -> onReceiveCommandResult; its process id goes to onReceiveServicePid.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {
    private static Handler pushHandler;

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    private static synchronized Handler pushHandler() {
        if (pushHandler == null) {
            HandlerThread thread = new HandlerThread("push");
            thread.start();
            pushHandler = new Handler(thread.getLooper());
        }
        return pushHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pushHandler().post(new Runnable() {
            @Override
            public void run() {
                onReceiveServicePid(GTIntentService.this, Process.myPid());
            }
        });
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        pushHandler().post(new Runnable() {
            @Override
            public void run() {
                if (intent != null) {
                    handle(intent);
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        switch (intent.getIntExtra("action", 0)) {
            case 10001:
                onReceiveMessageData(this, new GTTransmitMessage(intent.getStringExtra("appid"),
                        intent.getStringExtra("taskid"), intent.getStringExtra("messageid"),
                        intent.getByteArrayExtra("payload"), getPackageName(), PushManager.getInstance().clientid));
                break;
            case 10002:
                onReceiveClientId(this, intent.getStringExtra("clientid"));
                onReceiveOnlineState(this, true);
                break;
            case 10006:
                onReceiveCommandResult(this, new FeedbackCmdMessage(intent.getStringExtra("appid"),
                        intent.getStringExtra("taskid"), intent.getStringExtra("actionid"), intent.getStringExtra("result"),
                        intent.getLongExtra("timestamp", 0), PushManager.getInstance().clientid));
                break;
            default:
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
