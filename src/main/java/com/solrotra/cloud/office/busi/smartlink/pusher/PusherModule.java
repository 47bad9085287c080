/*
 * Exposes to JavaScript, under the name PusherModule, the binding of PusherService and the calls
 * forwarded to it through the IPusherService binder. startService binds with the user's JSON as an
 * extra, and the ServiceConnection stores the binder proxy once connected. notifyMessage,
 * readMessage and syncBadger forward only while a bind is recorded and the proxy is present;
 * otherwise they show a toast. extractCurrConversationId hands over the conversation id held in
 * NotificationIntentReceiver's static field.
 */
package com.solrotra.cloud.office.busi.smartlink.pusher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PusherModule extends ReactContextBaseJavaModule {

    private static final String LOG_TAG = "PusherModule";

    /**
     * Static and set only by the first constructed instance; later instances leave it unchanged,
     * so getReactContext keeps returning the first context.
     */
    private static ReactContext mReactContext;
    private IPusherService pusherService;
    private boolean isBound = false;

    /**
     * Callbacks arrive after bindService returns. onServiceDisconnected runs when the connection
     * to the service is lost, and isBound then stays true until stopService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            pusherService = IPusherService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            pusherService = null;
        }
    };

    public PusherModule(ReactApplicationContext reactContext) {
        super(reactContext);
        if (mReactContext == null)
            mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "PusherModule";
    }

    @ReactMethod
    public void extractCurrConversationId(Callback callback) {
        Toast.makeText(getReactApplicationContext(), "conversationId=" + NotificationIntentReceiver.g_conversationId, Toast.LENGTH_LONG).show();
        callback.invoke(NotificationIntentReceiver.g_conversationId);
        NotificationIntentReceiver.g_conversationId = null;
    }

    @ReactMethod
    public void startService(String userInfo) {
        // isBound only records that a bind was requested. pusherService stays null until
        // onServiceConnected and is null again after a disconnect; the calls below answer as unbound then.
        if (!isBound) {
            Intent intent = new Intent(getReactApplicationContext(), PusherService.class);
            // PusherService reads this extra only on its first onBind; later binds keep the first
            // user even if userInfo differs.
            intent.putExtra("userInfo", userInfo);
            getReactApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            isBound = true;
        }
    }

    @ReactMethod
    public void stopService() {
        // unbindService is called only for a recorded bind, because unbinding an unregistered
        // connection throws IllegalArgumentException. isBound is cleared in every case.
        if (isBound) {
            getReactApplicationContext().unbindService(serviceConnection);
        }
        isBound = false;
    }

    @ReactMethod
    public void notifyMessage(String message) {
        // stopService sets isBound false without clearing pusherService, so the proxy alone cannot
        // show that the binding is live.
        if (!isBound || pusherService == null) {
            Toast.makeText(getReactApplicationContext(), "未绑定消息推送服务", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // A RemoteException, raised when the binder's process is gone, is logged and not
            // passed back to JavaScript.
            pusherService.notifyMessage(message);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "notifyMessage error!", e);
        }
    }

    @ReactMethod
    public void readMessage(String conversationId, int count) {
        if (!isBound || pusherService == null) {
            Toast.makeText(getReactApplicationContext(), "未绑定消息推送服务", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            pusherService.readMessage(conversationId, count);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "readMessage error!", e);
        }
    }

    @ReactMethod
    public void syncBadger(int badgeCount) {
        if (!isBound || pusherService == null) {
            Toast.makeText(getReactApplicationContext(), "未绑定消息推送服务", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            pusherService.syncBadger(badgeCount);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "syncBadger error!", e);
        }
    }

    public static ReactContext getReactContext() {
        return mReactContext;
    }
}
