/*
 * Stand-in for the Getui push SDK's PushManager (com.igexin.sdk). There is no push network here:
 * the device gets a generated client id, and a push message reaches the registered service as an
 * Intent with "action" 10001 and the "payload" bytes.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    private static PushManager instance;
    Class<? extends GTIntentService> service;
    String clientid;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /** Gives this device its client id. */
    public void initialize(Context context) {
        if (clientid == null) {
            clientid = UUID.randomUUID().toString().replace("-", "");
        }
    }

    /** The registered service gets this device's client id (action 10002). */
    public void registerPushIntentService(Context context, Class<? extends GTIntentService> cls) {
        service = cls;
        initialize(context);
        context.startService(new Intent(context, cls).putExtra("action", 10002).putExtra("clientid", clientid));
    }

    /** Reports the action for a received message; the result comes back to the service as action 10006. */
    public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        if (service == null || taskid == null || messageid == null) {
            return false;
        }
        context.startService(new Intent(context, service).putExtra("action", 10006).putExtra("taskid", taskid)
                .putExtra("actionid", String.valueOf(actionid)).putExtra("result", "ok")
                .putExtra("timestamp", System.currentTimeMillis()));
        return true;
    }
}
