/*
 * A bound service that turns chat messages into one status-bar notification per conversation and
 * keeps the launcher badge count. The first onBind parses the user JSON, opens an
 * ImNotificationStorage for that user and moves the service to the foreground; every later bind
 * returns the same stub without reading the intent. Calls through the stub then run notifyMessage,
 * readMessage or syncBadger, which need the storage that onBind created. Stored records hold each
 * conversation's running count, latest text and notification id. The static badgeCount is raised
 * per message, lowered per read and overwritten by syncBadger.
 */
package com.solrotra.cloud.office.busi.smartlink.pusher;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solrotra.cloud.office.busi.smartlink.R;
import com.google.gson.Gson;

import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.lang3.StringUtils;

public class PusherService extends Service {

    private static final String LOG_TAG = "PusherService";
    /**
     * The pusher channel carries the persistent foreground notification, and the chat channel
     * carries each conversation's message notification.
     */
    private static final String CHANNEL_ID_PUSHER = "smartLink_pusher";
    private static final String CHANNEL_NAME_PUSHER = "推送服务";
    private static final String CHANNEL_ID_CHAT = "smartLink_chat";
    private static final String CHANNEL_NAME_CHAT = "消息通知";
    /**
     * Id of the foreground notification; chat notifications are posted under the ids in their
     * stored records instead.
     */
    private static final int PUSHER_NOTIFICATION_ID = Integer.MAX_VALUE;

    /**
     * Static, so it is shared by all instances in the process and survives the service being
     * destroyed and recreated, but starts at 0 in a new process. It is only written to the
     * launcher icon, never read back from it.
     */
    private static int badgeCount = 0;

    /**
     * Non-null once the first bind has set up the service; onBind uses it to tell a first bind
     * from a later one.
     */
    private ImUserInfo imUserInfo;
    private ImNotificationStorage imNotificationStorage;

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
        // The storage exists only after a bind, hence the null check. stopForeground(true) also
        // removes the pusher notification.
        if (imNotificationStorage != null) {
            imNotificationStorage.close();
        }
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "onBind");
        // Later binds return the existing stub and ignore the intent, including a different
        // userInfo.
        if (imUserInfo != null) {
            return stub;
        }

        String userInfo = intent.getStringExtra("userInfo");

        imUserInfo = new Gson().fromJson(userInfo, ImUserInfo.class);
        // Storage is opened for this user's id and must exist before any stub call, since
        // notifyMessage, readMessage and getNotifyId use it without a null check.
        imNotificationStorage = new ImNotificationStorage(getApplicationContext(), imUserInfo.getUserId());
        initService();
        return stub;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(LOG_TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    private void initService() {
        initSocketIO();
        // 通知状态栏服务已启动
        notifyServiceStart();
    }

    private void initSocketIO() {
    }

    /**
     * On API 26 and later a notification is not shown unless its channel exists, so the channel is
     * created first. startForeground keeps the service at foreground priority while this
     * notification is posted.
     */
    private void notifyServiceStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(CHANNEL_ID_PUSHER, CHANNEL_NAME_PUSHER, NotificationManager.IMPORTANCE_MAX);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID_PUSHER)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("系统服务")
                .setContentText("消息推送服务已启动")
                .setAutoCancel(false)
                .build();
        startForeground(PUSHER_NOTIFICATION_ID, notification);
    }

    /**
     * Each message is folded into its conversation's stored record: a first message creates it
     * with count 1, and later ones add 1 and replace the shown text. For a conversation already
     * stored, the record's notifyId is reused, so its notification is replaced rather than
     * duplicated.
     */
    private void notifyMessage(String message) {
        ChatMessage chatMessage = new Gson().fromJson(message, ChatMessage.class);
        // 推送通知
        ImNotification imNotification = imNotificationStorage.selectByConversationId(chatMessage.getConversationId());
        if (imNotification == null) {
            imNotification = toImNotification(chatMessage);
            imNotificationStorage.insert(imNotification);
        } else {
            mergeImNotification(imNotification, chatMessage);
            imNotificationStorage.updateByConversationId(imNotification);
        }

        int notifyId = imNotification.getNotifyId();
        String conversationId = imNotification.getConversationId();

        Intent intent = new Intent(this.getApplicationContext(), NotificationIntentReceiver.class);
        intent.putExtra("conversationId", conversationId);
        // notifyId as request code keeps each conversation's PendingIntent distinct. Intents that
        // differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT would overwrite one
        // conversation's id with another's.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel id again keeps its importance and only updates its
            // name, so this per-message call does not reset the channel's settings.
            createChannel(CHANNEL_ID_CHAT, CHANNEL_NAME_CHAT, NotificationManager.IMPORTANCE_HIGH);
        }
        // With conversation name Team and totalCount 3 the title reads Team  [3条新消息]; the content
        // text is the sender-prefixed line built by getMessageText.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID_CHAT)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.user_header_man))
                .setTicker(imNotification.getConversationName() + "：" + imNotification.getMessageText())
                .setContentTitle(imNotification.getConversationName() + "  [" + imNotification.getTotalCount() + "条新消息]")
                .setContentText(imNotification.getMessageText())
                .setWhen(imNotification.getLastMessageTime())
                .setContentIntent(pendingIntent)
                .build();

        getNotificationManager().notify(notifyId, notification);

        // The badge rises by one per message in any conversation; only readMessage and syncBadger
        // lower or replace it.
        badgeCount++;
        ShortcutBadger.applyCount(this, badgeCount);
    }

    /**
     * Conversation id, name, avatars and gmtCreate stay as first stored. Sender, text, last
     * message id and time are replaced, and the count rises by one.
     */
    private void mergeImNotification(ImNotification imNotification, ChatMessage chatMessage) {
        imNotification.setTotalCount(imNotification.getTotalCount() + 1);
        imNotification.setMessageFrom(chatMessage.getMessageFrom());
        imNotification.setMessageFromName(chatMessage.getMessageFromName());
        imNotification.setMessageText(getMessageText(chatMessage));
        imNotification.setLastMessageId(chatMessage.getMessageSeq());
        imNotification.setLastMessageTime(chatMessage.getMessageTime());
        imNotification.setGmtModify(new Date().getTime());
    }

    /**
     * Builds a record from a conversation's first message, with totalCount 1 and creation and
     * modification times both set to now; no notifyId is set here.
     */
    private ImNotification toImNotification(ChatMessage chatMessage) {
        ImNotification imNotification = new ImNotification();
        // 会话对象
        imNotification.setConversationId(chatMessage.getConversationId());
        imNotification.setConversationName(chatMessage.getConversationName());
        imNotification.setConversationAvatars(chatMessage.getConversationAvatars());
        // 消息内容
        imNotification.setTotalCount(1);
        imNotification.setMessageFrom(chatMessage.getMessageFrom());
        imNotification.setMessageFromName(chatMessage.getMessageFromName());
        imNotification.setMessageText(getMessageText(chatMessage));
        imNotification.setLastMessageId(chatMessage.getMessageSeq());
        imNotification.setLastMessageTime(chatMessage.getMessageTime());
        // 元数据
        imNotification.setGmtCreate(new Date().getTime());
        imNotification.setGmtModify(new Date().getTime());

        return imNotification;
    }

    /**
     * Media types map to fixed bracketed labels; any other type, including null, uses the
     * payload's toString cut to its first 255 characters. The sender name and a full-width colon
     * are added after the cut, so the result can pass 255: a 300-character text from a sender with
     * a 4-character name yields 4 + 1 + 255 = 260 characters.
     */
    private String getMessageText(ChatMessage chatMessage) {
        String messageText;
        String messageType = chatMessage.getMessageType();
        if (StringUtils.equals(messageType, ChatMessageTypeEnum.file.getCode())) {
            messageText = "[文件消息]";
        } else if (StringUtils.equals(messageType, ChatMessageTypeEnum.picture.getCode())) {
            messageText = "[图片消息]";
        } else if (StringUtils.equals(messageType, ChatMessageTypeEnum.voice.getCode())) {
            messageText = "[语音消息]";
        } else if (StringUtils.equals(messageType, ChatMessageTypeEnum.video.getCode())) {
            messageText = "[视频消息]";
        } else if (StringUtils.equals(messageType, ChatMessageTypeEnum.expression.getCode())) {
            messageText = "[表情消息]";
        } else {
            messageText = chatMessage.getPayload().toString();
            if (messageText.length() > 255) {
                messageText = messageText.substring(0, 255);
            }
        }
        messageText = chatMessage.getMessageFromName() + "：" + messageText;
        return messageText;
    }

    /**
     * Returned by onBind to every client; each method only delegates to the private method of the
     * same name on this service.
     */
    private final IPusherService.Stub stub = new IPusherService.Stub() {
        @Override
        public void notifyMessage(String message) throws RemoteException {
            PusherService.this.notifyMessage(message);
        }

        @Override
        public void readMessage(String conversationId, int unread) throws RemoteException {
            PusherService.this.readMessage(conversationId, unread);
        }

        @Override
        public void syncBadger(int badge) throws RemoteException {
            PusherService.this.syncBadger(badge);
        }
    };

    /**
     * Replaces the count with the caller's value instead of adjusting it, then pushes it to the
     * launcher icon.
     */
    private void syncBadger(int badge) {
        badgeCount = badge;
        ShortcutBadger.applyCount(this, badgeCount);
    }

    /**
     * getNotifyId must run before the delete because it reads the stored record; with no record it
     * returns 0, and id 0 is cancelled. The badge drops by unread but not below 0: 5 with unread 2
     * gives 3, and 5 with unread 8 gives 0.
     */
    private void readMessage(String conversationId, int unread) {
        getNotificationManager().cancel(getNotifyId(conversationId));

        imNotificationStorage.deleteByConversationId(conversationId);

        badgeCount = badgeCount - unread < 0 ? 0 : badgeCount - unread;
        ShortcutBadger.applyCount(this, badgeCount);
    }

    private int getNotifyId(String conversationId) {
        ImNotification imNotification = imNotificationStorage.selectByConversationId(conversationId);
        if (imNotification == null) {
            return 0;
        } else {
            return imNotification.getNotifyId();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(String id, String name, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        getNotificationManager().createNotificationChannel(channel);
    }

    /**
     * Throws instead of returning null, so callers need no null check.
     */
    private NotificationManager getNotificationManager() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            throw new RuntimeException("getSystemService notificationManager is null");
        }
        return notificationManager;
    }

}
