/*
 * Robolectric tests for the conversation lists, covering the field user's ChatListUserActivity and
 * the admin's chat tab with its SMS threads, search and read marks. fieldUserChats and
 * adminChatTab reach each list the way the app does, through the login form and the bottom bar,
 * and wait for the list's adapter to appear. Several checks wait for list.getAdapter() to return a
 * different object than before, which is how a completed reload is recognised. Rows are bound
 * through the adapter by row, and their state is read from text views and from the colour of each
 * cell's background, with colorAccent marking unread, colorSelected marking a row picked in mark
 * mode and transparent marking read.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solletra.solletra.admin.AdminActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Map;

/**
 * The conversation lists: the field user's (home → action_bottom_messages → ChatListUserActivity)
 * and the admin's chat tab (chats and SMS threads, search, marks).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    /**
     * The title shown for the field user's conversation with the office, whose receiver uid is
     * "0".
     */
    static final String OFFICE = "Scheduler Office";
    static final String FIELD_EMAIL = TestBackend.FIELD_EMAIL;

    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
    }

    @Test
    public void fieldUserSeesConversationsAndOpensOne() throws Exception {
        ChatListUserActivity chats = fieldUserChats();
        ListView list = chats.findViewById(R.id.f_chat_listview);
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals(OFFICE, text(row, R.id.f_name));
        // LocalDate.toString gives the ISO year-month-day form, followed by the message's time.
        assertEquals(LocalDate.now().minusDays(1) + " 16:20", text(row, R.id.f_date));
        assertEquals("Thanks Frank, see you tomorrow.", text(row, R.id.f_snippet));
        // The accent background marks a conversation with an unread last message.
        assertEquals(color(R.color.colorAccent), background(row));
        assertEquals(View.INVISIBLE, chats.findViewById(R.id.f_no_chat_list_text).getVisibility());

        row.performClick();
        Intent chat = shadowOf(chats).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), chat.getComponent().getClassName());
        assertFalse(chat.getBooleanExtra("c_mode_admin", true));
        assertEquals("0", chat.getStringExtra("uid_receive"));
        assertEquals(OFFICE, chat.getStringExtra("f_title"));
        // The chat opens on a window from 30 days back through today, both dates in ISO form.
        assertEquals(LocalDate.now().minusDays(30).toString(), chat.getStringExtra("f_messages_start"));
        assertEquals(LocalDate.now().toString(), chat.getStringExtra("f_messages_end"));
    }

    @Test
    public void reusedRowShowsOnlyItsConversationsPicture() throws Exception {
        // a second conversation: the admin, as a user, writes to the field user
        TestBackend.adminCall("ios.messages.php", "php_send_message_ios", "uid_receive", "102",
                "c_mode_chat_list", "true", "f_message", "Hi Frank, Alice here.");
        ChatListUserActivity chats = fieldUserChats();
        ListView list = chats.findViewById(R.id.f_chat_listview);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            row(list, i).performClick();
            MessagesActivity chat = MessagesActivityTest.open(shadowOf(chats).getNextStartedActivity());
            ListView messages = chat.findViewById(R.id.f_messages_listview);
            // Each photo adds exactly one message, so the wait is for the count before sending
            // plus one.
            int sent = messages.getCount() + 1;
            MessagesActivityTest.pickPhoto(chat, R.id.action_camera_btn);
            TestBackend.waitUntil("picture sent", () -> messages.getCount() == sent);
        }

        // A new activity built from the same intent loads the list again, now with a picture in
        // each conversation.
        ChatListUserActivity again = Robolectric.buildActivity(ChatListUserActivity.class, chats.getIntent()).setup().get();
        ListView pictures = again.findViewById(R.id.f_chat_listview);
        TestBackend.waitUntil("conversations", () -> pictures.getAdapter() != null);
        // Binding row 1 into row 0's view, as the list does when it recycles, must leave only row
        // 1's picture in the image holder and not add it to row 0's.
        ViewGroup images = pictures.getAdapter().getView(1, row(pictures, 0), pictures).findViewById(R.id.f_image_holder);
        assertEquals(1, images.getChildCount());
        // The single image's tag must carry the image_url of row 1's own f_image_data entry.
        assertEquals(((Map<?, ?>) pictures.getAdapter().getItem(1)).get("f_image_data"), ((ImageTag) images.getChildAt(0).getTag()).image_url);
    }

    @Test
    public void failedReloadHidesTheSpinner() throws Exception {
        ChatListUserActivity chats = fieldUserChats();
        // The server is made unreachable before the activity is rebuilt, so its first load is the
        // one that fails.
        TestBackend.serverUnreachable();
        ChatListUserActivity again = Robolectric.buildActivity(ChatListUserActivity.class, chats.getIntent()).setup().get();
        TestBackend.waitUntil("failure", () -> "There was an error reading the data. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, again.findViewById(R.id.f_chat_refresh_progress).getVisibility());
        // After a failure the spinner is gone and the list stays visible instead of being hidden.
        assertEquals(View.VISIBLE, again.findViewById(R.id.f_chat_listview).getVisibility());
    }

    @Test
    public void userWithoutConversationsSeesNoMessages() throws Exception {
        // The admin's own (user mode) list, started as AppointmentListActivity starts it
        Intent admin = TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatListUserActivity.class)
                .putExtra("JSON_DATA", admin.getStringExtra("JSON_DATA"));
        ChatListUserActivity chats = Robolectric.buildActivity(ChatListUserActivity.class, intent).setup().get();
        TextView none = chats.findViewById(R.id.f_no_chat_list_text);
        // The admin has no conversations in user mode, so the empty text appears once loading
        // finishes.
        TestBackend.waitUntil("empty list", () -> none.getVisibility() == View.VISIBLE);
        assertEquals("You have no messages.", none.getText().toString());
    }

    @Test
    public void adminChatTabListsChatsAndOpensOne() throws Exception {
        AdminActivity admin = adminChatTab();
        ListView list = admin.findViewById(R.id.f_chat_listview);
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        // In the admin's chat list the field user is named by email.
        assertEquals(FIELD_EMAIL, text(row, R.id.f_name));
        assertEquals("Thanks Frank, see you tomorrow.", text(row, R.id.f_snippet));
        // the field user's last message to the office is unread
        assertEquals(color(R.color.colorAccent), background(row));

        row.performClick();
        Intent chat = shadowOf(admin).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), chat.getComponent().getClassName());
        // The admin side opens the chat in admin mode, addressed to the field user's uid 102.
        assertTrue(chat.getBooleanExtra("c_mode_admin", false));
        assertEquals("102", chat.getStringExtra("uid_receive"));
        assertEquals(FIELD_EMAIL, chat.getStringExtra("f_title"));
    }

    @Test
    public void adminSmsThreadsMarkUnreadOnesAndOpenSms() throws Exception {
        AdminActivity admin = adminChatTab();
        ListView list = smsThreads(admin);
        // Two SMS threads are expected, Dave's first; his unread message gives his row the accent
        // background, while Carol's read thread is transparent.
        assertEquals(2, list.getAdapter().getCount());
        View dave = row(list, 0);
        assertEquals("Dave Dawson", text(dave, R.id.f_name));
        assertEquals("Can you come a bit earlier tomorrow?", text(dave, R.id.f_snippet));
        assertEquals(color(R.color.colorAccent), background(dave));
        View carol = row(list, 1);
        assertEquals("Carol Client", text(carol, R.id.f_name));
        assertEquals(color(android.R.color.transparent), background(carol));

        dave.performClick();
        Intent sms = shadowOf(admin).getNextStartedActivity();
        assertEquals(SMSActivity.class.getName(), sms.getComponent().getClassName());
        // The SMS screen receives the thread id, the client's name and the phone number.
        assertEquals("202", sms.getStringExtra("f_id"));
        assertEquals("Dave Dawson", sms.getStringExtra("f_title"));
        assertEquals("+15551230002", sms.getStringExtra("phonenumber"));
    }

    @Test
    public void adminSearchNarrowsTheSmsThreads() throws Exception {
        AdminActivity admin = adminChatTab();
        ListView list = smsThreads(admin);
        // A search replaces the adapter, so waiting for a different instance detects the new
        // result.
        Object before = list.getAdapter();
        search(admin, "gate");
        TestBackend.waitUntil("search result", () -> list.getAdapter() != before);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Carol Client", text(row(list, 0), R.id.f_name));
    }

    /** A search that finds no chat shows the no-messages text instead of the last list's rows. */
    @Test
    public void adminSearchWithoutResultsShowsNoMessages() throws Exception {
        AdminActivity admin = adminChatTab();
        ListView list = admin.findViewById(R.id.f_chat_listview);
        TextView none = admin.findViewById(R.id.f_no_chat_list_text);
        search(admin, "nobody");
        TestBackend.waitUntil("no messages", () -> none.getVisibility() == View.VISIBLE);
        assertEquals("You have no messages.", none.getText().toString());
        // Either the list is hidden or it is left with no rows; both mean none of the earlier
        // list's rows are still shown.
        assertTrue(list.getVisibility() != View.VISIBLE || list.getCount() == 0);
    }

    /** The network is down: the failed load takes the spinner down again and says so. */
    @Test
    public void adminChatTabLoadFailureEndsTheSpinner() throws Exception {
        Intent intent = TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, intent).setup().get();
        // The backend is cut off after the admin screen is built but before the chat tab is
        // opened, so it is the tab's own load that fails.
        TestBackend.serverUnreachable();
        ((BottomNavigationView) admin.findViewById(R.id.admin_bottom_nav_view)).setSelectedItemId(R.id.navigation_chat);
        TestBackend.waitUntil("error", () -> "There was an error reading the data. Please try again."
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, admin.findViewById(R.id.f_chat_refresh_progress).getVisibility());
        assertEquals(View.VISIBLE, admin.findViewById(R.id.f_chat_listview).getVisibility());
    }

    @Test
    public void adminMarksAChatReadAndSavesTheMark() throws Exception {
        AdminActivity admin = adminChatTab();
        ListView list = admin.findViewById(R.id.f_chat_listview);
        // In mark mode a tap selects the row for marking instead of opening the chat.
        shadowOf(admin).clickMenuItem(R.id.action_mark_mode_btn);
        View row = row(list, 0);
        row.performClick();
        assertEquals(color(R.color.colorSelected), background(row));
        Object before = list.getAdapter();
        // Saving the marks reloads the list, after which the row's background is transparent,
        // meaning read.
        shadowOf(admin).clickMenuItem(R.id.action_save_contact);
        TestBackend.waitUntil("reload", () -> list.getAdapter() != before);
        assertEquals(color(android.R.color.transparent), background(row(list, 0)));
        // out of mark mode a tap opens the chat again
        row(list, 0).performClick();
        assertEquals(MessagesActivity.class.getName(), shadowOf(admin).getNextStartedActivity().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in as the field user and opens the conversations from the home screen's bottom bar. */
    static ChatListUserActivity fieldUserChats() throws Exception {
        // The home intent is built into AppointmentListActivity, and the messages button there
        // must start ChatListUserActivity.
        Intent home = TestBackend.logInThroughForm(TestBackend.FIELD_EMAIL, TestBackend.FIELD_PASSWORD);
        AppointmentListActivity list = Robolectric.buildActivity(AppointmentListActivity.class, home).setup().get();
        ((BottomNavigationView) list.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_bottom_messages);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatListUserActivity.class.getName(), intent.getComponent().getClassName());
        ChatListUserActivity chats = Robolectric.buildActivity(ChatListUserActivity.class, intent).setup().get();
        ListView rows = chats.findViewById(R.id.f_chat_listview);
        // The conversations load asynchronously; the adapter is set once they have arrived.
        TestBackend.waitUntil("conversations", () -> rows.getAdapter() != null);
        return chats;
    }

    /** Logs in as the admin and opens the chat tab, its chat list loaded. */
    static AdminActivity adminChatTab() throws Exception {
        Intent intent = TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, intent).setup().get();
        ((BottomNavigationView) admin.findViewById(R.id.admin_bottom_nav_view)).setSelectedItemId(R.id.navigation_chat);
        // The chat fragment's views may not exist right after the tab switch, so the list is first
        // checked for null before its adapter.
        TestBackend.waitUntil("chat tab", () -> admin.findViewById(R.id.f_chat_listview) != null
                && ((ListView) admin.findViewById(R.id.f_chat_listview)).getAdapter() != null);
        return admin;
    }

    /** Searches the shown list through the menu's search dialog. */
    static void search(AdminActivity admin, String text) {
        shadowOf(admin).clickMenuItem(R.id.action_message_search);
        // The search dialog is the latest alert dialog; setting the text and pressing the positive
        // button runs the search on whichever list is shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_search)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static ListView smsThreads(AdminActivity admin) {
        ListView list = admin.findViewById(R.id.f_chat_listview);
        // The current chat adapter is kept so the wait can tell when the customers button has
        // loaded the SMS threads into the same ListView.
        Object chats = list.getAdapter();
        admin.findViewById(R.id.btn_customers).performClick();
        TestBackend.waitUntil("sms threads", () -> list.getAdapter() != chats);
        return list;
    }

    /** A row as the list's adapter binds it. */
    static View row(ListView list, int position) {
        // Binds a fresh view with nothing to recycle, so it reflects the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int background(View row) {
        // Each cell's background is expected to be a plain ColorDrawable, whose ARGB value is
        // compared with the resource colours.
        return ((ColorDrawable) row.findViewById(R.id.f_chat_list_cell).getBackground()).getColor();
    }

    private static int color(int id) {
        // Resolves a colour resource to its ARGB int so it can be compared with the drawable's
        // colour.
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }
}
