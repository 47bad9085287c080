package com.solrotra.cloud.office.busi.smartlink.pusher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrotra.cloud.office.busi.smartlink.MainActivity;

/**
 * Receives the tap on a conversation's notification (PusherService's PendingIntent): keeps the
 * conversation id for PusherModule.extractCurrConversationId and brings the app to the front.
 */
public class NotificationIntentReceiver extends BroadcastReceiver {

    public static String g_conversationId;

    @Override
    public void onReceive(Context context, Intent intent) {
        g_conversationId = intent.getStringExtra("conversationId");
        // The launcher's own intent: an existing task comes to the front as it was.
        Intent activity = new Intent(context, MainActivity.class);
        activity.setAction(Intent.ACTION_MAIN);
        activity.addCategory(Intent.CATEGORY_LAUNCHER);
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(activity);
    }
}
