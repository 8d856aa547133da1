/*
 * Tests the SMS thread with a client, reached through the admin chat tab's customer list. Every
 * test opens Dave Dawson's thread through daveThread. That helper calls open, which attaches a
 * data-set observer before start and waits for the refresh spinner to disappear. The tests then
 * cover the loaded history, a sent text and a sent picture (each reread from the server), a failed
 * reload, and live broadcasts. The private row and message helpers read the adapter directly, so a
 * check does not depend on which rows a ListView has laid out.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solletra.solletra.admin.AdminActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** SMS with a client (SMSActivity), opened from the admin chat tab's customer list. */
@RunWith(RobolectricTestRunner.class)
public class SMSActivityTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
    }

    @Test
    public void threadShowsItsHistoryOldestFirst() throws Exception {
        SMSActivity a = daveThread();
        ListView list = a.findViewById(R.id.f_messages_listview);
        // the list is told of the loaded rows (a ListView must be notified of every change)
        assertTrue(listNotified);
        assertEquals(2, list.getCount());
        assertEquals("Your hedge trimming is booked for tomorrow at 11:00.", MessagesActivityTest.body(row(list, 0)));
        // The info line is "sender - date time". The office row is dated two days before today,
        // and the client's row is dated one day before and shows the client's number instead of a
        // name.
        assertEquals("Scheduler Office - " + LocalDate.now().minusDays(2) + " 09:00", MessagesActivityTest.info(row(list, 0)));
        assertTrue(message(list, 0).f_local_user());
        assertEquals("Can you come a bit earlier tomorrow?", MessagesActivityTest.body(row(list, 1)));
        assertEquals("+15551230002 - " + LocalDate.now().minusDays(1) + " 17:45", MessagesActivityTest.info(row(list, 1)));
        assertFalse(message(list, 1).f_local_user());
    }

    @Test
    public void sentTextIsAppendedAndKeptByTheServer() throws Exception {
        SMSActivity a = daveThread();
        ListView list = a.findViewById(R.id.f_messages_listview);
        ((TextView) a.findViewById(R.id.f_msg)).setText("Yes, we can be there at 10:30.");
        a.findViewById(R.id.f_send_button).performClick();
        TestBackend.waitUntil("sent", () -> list.getCount() == 3);
        assertEquals("Yes, we can be there at 10:30.", MessagesActivityTest.body(row(list, 2)));
        assertTrue(message(list, 2).f_local_user());

        // A second screen is built from the same intent, so three rows prove the text was stored
        // by the backend and not only appended in memory.
        SMSActivity again = open(a.getIntent());
        ListView reloaded = again.findViewById(R.id.f_messages_listview);
        assertEquals(3, reloaded.getCount());
        assertEquals("Yes, we can be there at 10:30.", MessagesActivityTest.body(row(reloaded, 2)));
    }

    @Test
    public void pickedPictureIsSentAndTheThreadReloadsWithIt() throws Exception {
        SMSActivity a = daveThread();
        ListView list = a.findViewById(R.id.f_messages_listview);
        MessagesActivityTest.pickPhoto(a, R.id.sms_action_camera_btn);
        TestBackend.waitUntil("picture in thread", () -> list.getCount() == 3);
        assertTrue(message(list, 2).f_local_user());
        // The photo helper's provider names the file, so the stored image path ends in its name.
        assertTrue(message(list, 2).getImages().getString(0).endsWith("/receipt.jpg"));
        assertEquals(1, MessagesActivityTest.images(row(list, 2)).getChildCount());

        // a name shorter than three characters is sent too
        MessagesActivityTest.pickPhoto(a, R.id.sms_action_camera_btn, MessagesActivityTest.PhotoProvider.SHORT);
        TestBackend.waitUntil("second picture", () -> list.getCount() == 4);
        assertTrue(message(list, 3).getImages().getString(0).endsWith("/ab.jpg"));
        // the row of the first picture, reused for the second, shows the second alone
        assertEquals(1, MessagesActivityTest.images(list.getAdapter().getView(3, row(list, 2), list)).getChildCount());
    }

    @Test
    public void failedLoadHidesTheSpinner() throws Exception {
        SMSActivity a = daveThread();
        // The backend goes down only after the first thread has loaded, so only the reopened
        // screen sees the failure.
        TestBackend.serverUnreachable();
        SMSActivity again = open(a.getIntent());
        assertEquals("There was a error reading the data. Please try again.", ShadowToast.getTextOfLatestToast());
        // Even after the error toast, the messages list is left visible, which shows the loading
        // state has ended.
        assertEquals(View.VISIBLE, again.findViewById(R.id.f_messages_list).getVisibility());
    }

    @Test
    public void liveMessageFromTheClientAppearsAndOwnTestBroadcastIsDropped() throws Exception {
        SMSActivity a = daveThread();
        ListView list = a.findViewById(R.id.f_messages_listview);
        // A broadcast from Dave Dawson to Dave Dawson's open thread is added as a client row and
        // also shown as "name: text" in a toast.
        MessagesActivityTest.broadcast("Dave Dawson", "I'm home now.", "Dave Dawson");
        assertEquals(3, list.getCount());
        assertEquals("I'm home now.", MessagesActivityTest.body(row(list, 2)));
        assertFalse(message(list, 2).f_local_user());
        assertEquals("Dave Dawson: I'm home now.", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.f_test_button).performClick();
        // The test button's work is posted to the main looper, so the looper is idled first.
        // Otherwise the unchanged count of three would prove nothing.
        shadowOf(a.getMainLooper()).idle();
        assertEquals(3, list.getCount());
    }

    // ------------------------------------------------------------------ helpers

    private boolean listNotified;

    /** Dave Dawson's thread, opened from the admin's customer (SMS) list. */
    private SMSActivity daveThread() throws Exception {
        // The admin's SMS threads list puts Dave Dawson first, and tapping that row starts
        // SMSActivity with the thread's extras.
        AdminActivity admin = ChatListTest.adminChatTab();
        ListView threads = ChatListTest.smsThreads(admin);
        ChatListTest.row(threads, 0).performClick();
        return open(shadowOf(admin).getNextStartedActivity());
    }

    private SMSActivity open(Intent intent) {
        // Only create runs here, so the observer below can be attached before start lets the
        // loaded rows reach the adapter.
        ActivityController<SMSActivity> screen = Robolectric.buildActivity(SMSActivity.class, intent).create();
        // watched from onCreate on, before the main looper can hand over the thread's answer
        ((ListView) screen.get().findViewById(R.id.f_messages_listview)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                listNotified = true;
            }
        });
        // The rest of the lifecycle runs after the observer is in place. The wait then ends when
        // the refresh spinner is GONE, which happens on both success and failure.
        SMSActivity a = screen.start().postCreate(null).resume().visible().get();
        TestBackend.waitUntil("thread", () -> a.findViewById(R.id.f_refresh_progress).getVisibility() == View.GONE);
        return a;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row, so every check sees one
        // position's own content.
        return list.getAdapter().getView(position, null, list);
    }

    private static Message message(ListView list, int position) {
        // The adapter's items are Message objects, which hold the sender flag and image list that
        // the rows are built from.
        return (Message) list.getAdapter().getItem(position);
    }
}
