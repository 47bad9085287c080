/*
 * Tests PusherModule with Robolectric binding its service for real. Calls made before the service
 * connects each show NOT_BOUND and post no notification. After startService and a main-looper
 * idle, the service posts its own notification at Integer.MAX_VALUE. Each conversation then gets
 * one notification, whose id ImNotificationStorage keeps per user. readMessage cancels that
 * notification, deletes the record and lowers the badge, while syncBadger sets the badge directly.
 * Badge counts are read back from the broadcasts that ShortcutBadger sends to a fake launcher
 * receiver.
 */
package com.solrotra.cloud.office.busi.smartlink.pusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.solrotra.cloud.office.busi.smartlink.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PusherModuleTest {
    /**
     * The exact toast text the module shows when it has no bound service.
     */
    private static final String NOT_BOUND = "未绑定消息推送服务";

    private Application app;
    private PusherModule module;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // The host binds the service for real: creates it, calls onBind with the module's intent, connects.
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        module = new PusherModule(new ReactApplicationContext(app));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // A launcher that takes ShortcutBadger's badge broadcast, so the badge can be read from it.
        ComponentName launcher = new ComponentName("org.example.launcher", "org.example.launcher.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    @After
    public void tearDown() {
        // Clearing the property keeps real service binding from carrying over into other tests in
        // the same JVM.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void callsBeforeTheServiceConnectsShowTheNotBoundToast() {
        module.notifyMessage(message("c1", "text", "hi"));
        module.readMessage("c1", 1);
        module.syncBadger(3);
        // One toast per call, three calls.
        assertEquals(3, ShadowToast.shownToastCount());
        module.startService("{\"userId\":\"u1\"}"); // the bind is asked; the service connects on the main looper
        module.notifyMessage(message("c1", "text", "hi"));
        module.readMessage("c1", 1);
        module.syncBadger(3);
        // The connection is delivered on the main looper, which this test never idles, so the
        // second three calls still find no service: six toasts and no notifications.
        assertEquals(6, ShadowToast.shownToastCount());
        assertEquals(NOT_BOUND, ShadowToast.getTextOfLatestToast());
        assertEquals(0, notifications.size());
    }

    @Test
    public void messagesNotifyPerConversationAndReadingClearsThem() throws Exception {
        module.startService("{\"userId\":\"u1\"}");
        // Idling delivers the connection; the service then posts its notification at
        // Integer.MAX_VALUE.
        idle();
        assertEquals("消息推送服务已启动", text(notifications.getNotification(Integer.MAX_VALUE)));
        module.syncBadger(0);
        assertEquals(0, badge());

        module.notifyMessage(message("c1", "text", "hello"));
        module.notifyMessage(message("c1", "text", "again"));
        module.notifyMessage(message("c2", "file", "{\"name\":\"a.doc\"}"));
        // The status notification, c1 and c2 make three; c1's second message updates its existing
        // notification, while the badge counts all three messages.
        assertEquals(3, notifications.size());
        assertEquals(3, badge());
        ImNotification c1 = new ImNotificationStorage(app, "u1").selectByConversationId("c1");
        int c2 = new ImNotificationStorage(app, "u1").selectByConversationId("c2").getNotifyId();
        assertNotEquals(c1.getNotifyId(), c2);
        Notification first = notifications.getNotification(c1.getNotifyId());
        // The title is the conversation name plus c1's unread count, 2; the text is the sender
        // name and the latest message, and a file message shows a placeholder instead of its
        // payload.
        assertEquals("Chat c1  [2条新消息]", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob：again", text(first));
        assertEquals("Bob：[文件消息]", text(notifications.getNotification(c2)));

        // A tap on c1's notification: the id is answered once, and the app comes to the front.
        first.contentIntent.send(app, 0, null, null, null);
        // Idling delivers the tapped PendingIntent, which records c1 and brings MainActivity up.
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        List<Object> answers = new ArrayList<>();
        module.extractCurrConversationId(args -> answers.add(args[0]));
        module.extractCurrConversationId(args -> answers.add(args[0]));
        assertEquals("c1", answers.get(0));
        // The first call took the id, so the second answers null.
        assertNull(answers.get(1));

        // Reading c1's 2 messages cancels its notification, deletes its record and brings the
        // badge from 3 to 1.
        module.readMessage("c1", 2);
        assertNull(notifications.getNotification(c1.getNotifyId()));
        assertNull(new ImNotificationStorage(app, "u1").selectByConversationId("c1"));
        assertEquals(1, badge());
        // Reading 5 messages when c2 has 1 leaves the badge at 0, not below it.
        module.readMessage("c2", 5);
        assertEquals(0, badge());
        module.syncBadger(7);
        assertEquals(7, badge());

        module.stopService();
        idle();
        // stopService unbinds the one connection; after that syncBadger is refused with NOT_BOUND.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        module.syncBadger(1);
        assertEquals(NOT_BOUND, ShadowToast.getTextOfLatestToast());
    }

    private static String message(String conversationId, String type, String payload) {
        // Quotes in the payload are escaped, so a file payload such as {"name":"a.doc"} stays a
        // JSON string.
        return "{\"conversationId\":\"" + conversationId + "\",\"conversationName\":\"Chat " + conversationId
                + "\",\"messageFrom\":\"u2\",\"messageFromName\":\"Bob\",\"messageSeq\":1,\"messageTime\":1000,"
                + "\"messageType\":\"" + type + "\",\"payload\":\"" + payload.replace("\"", "\\\"") + "\"}";
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The count of the last badge broadcast. */
    private int badge() {
        // Searches from the newest broadcast backwards; -1 means no broadcast carried badge_count.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).hasExtra("badge_count")) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
