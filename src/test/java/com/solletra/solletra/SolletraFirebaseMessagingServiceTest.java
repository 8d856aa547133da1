/*
 * Tests the push-message service. push hands the service a RemoteMessage with title, message,
 * f_type and an optional userInfo JSON, then drains the main looper. The tests show four outcomes:
 * a chat push for the open conversation becomes a new row in it with no notification; other pushes
 * become a notification whose tap opens login; later chat pushes replace one notification, and an
 * smssend push posts nothing; and opening the admin screens clears notifications. The last test
 * checks that login sends the device token to the backend.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.solletra.solletra.admin.AdminActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SolletraFirebaseMessagingServiceTest {

    /**
     * This is kept from fresh so deviceToken can be read from the same backend instance the app
     * talks to.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.fresh();
    }

    /** The push service's part: hands the app's service a message with this data. */
    private static void push(String title, String message, String fType, String userInfo) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("message", message);
        data.put("f_type", fType);
        // userInfo is put into the data only when given, so the service sees a message with no
        // such key.
        if (userInfo != null) {
            data.put("userInfo", userInfo);
        }
        Robolectric.setupService(SolletraFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("device").setData(data).build());
        // The service's work reaches screens and the notification manager through the main looper.
        // Idling it lets each assertion see the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void chatMessageForTheOpenChatShowsInItsThread() throws Exception {
        TestBackend.logInThroughForm(TestBackend.FIELD_EMAIL, TestBackend.FIELD_PASSWORD);
        // As ChatListUserFragment opens the office conversation ("0" becomes the user's own id).
        Intent chat = new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class)
                .putExtra("f_messages_start", "2000-01-01").putExtra("f_messages_end", "2100-01-01")
                .putExtra("c_mode_admin", false).putExtra("f_title", "Scheduler Office")
                .putExtra("uid_receive", "0");
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, chat).setup().get();
        View list = messages.findViewById(R.id.f_messages_list);
        TestBackend.waitUntil("conversation loaded", () -> list.getVisibility() == View.VISIBLE);

        ListView thread = messages.findViewById(R.id.f_messages_listview);
        // Rows are counted after the load, so the +1 below counts only the row the push added.
        int before = thread.getAdapter().getCount();
        push("Scheduler Office", "Running late, start at ten", "chat", "{\"data\":\"102\",\"module\":\"chat\"}");

        assertEquals(before + 1, thread.getAdapter().getCount());
        assertEquals("Running late, start at ten", ((Message) thread.getAdapter().getItem(before)).getText());
        assertEquals(0, notifications().size());
    }

    @Test
    public void messageWithNoOpenScreenPostsNotificationThatOpensLogin() throws Exception {
        push("Alice Admin", "New appointment at 3pm", "appointment", null);

        assertEquals(1, notifications().size());
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("Alice Admin", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New appointment at 3pm", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_solletra_logo, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        // The channel id equals the application id.
        assertEquals(BuildConfig.APPLICATION_ID, n.getChannelId());

        PendingIntent tap = n.contentIntent;
        // The tap intent is immutable and, when sent, starts LoginActivity instead of a screen
        // inside the app.
        assertTrue(tap.isImmutable());
        tap.send();
        Application app = RuntimeEnvironment.getApplication();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void chatPushesShareOneNotificationAndSmssendIsDropped() {
        push("Office", "first", "chat", null);
        push("Office", "second", "chat", null);
        push("Client", "sms", "sms", "{\"data\":\"202\",\"module\":\"smssend\"}");

        assertEquals(1, notifications().size());
        // Both chat pushes share id 24, so the second replaces the first's text. The smssend push
        // adds nothing, leaving one notification in total.
        assertEquals("second", notifications().getNotification(24).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void openingTheAdminScreensDismissesTheNotifications() throws Exception {
        push("Frank Field", "Done at Main Street", "chat", null);
        assertEquals(1, notifications().size());

        Intent home = TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        // Only setup of AdminActivity happens between the two counts, so building it is what
        // clears the notification.
        Robolectric.buildActivity(AdminActivity.class, home).setup();
        assertEquals(0, notifications().size());
    }

    @Test
    public void deviceTokenReachesTheBackendAtLogin() throws Exception {
        // Before login the backend holds an empty token for this user, and after login it holds
        // the instance token.
        assertEquals("", backend.deviceToken(TestBackend.FIELD_EMAIL));
        TestBackend.logInThroughForm(TestBackend.FIELD_EMAIL, TestBackend.FIELD_PASSWORD);
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, backend.deviceToken(TestBackend.FIELD_EMAIL));
    }
}
