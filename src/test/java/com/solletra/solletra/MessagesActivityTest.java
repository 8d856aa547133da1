/*
 * Robolectric tests that drive the chat screen end to end against TestBackend. Each test resets
 * the backend, opens a conversation the way a tap in a conversation list does, and waits for the
 * refresh progress view to disappear before it reads any rows. Rows are read by inflating adapter
 * views fresh and checking whether the local or the remote cell id is present, so each assertion
 * holds whichever cell a message is drawn in. The tests cover sent text, photos returned by the
 * document picker, paging of older messages when the list is scrolled to the top, date range
 * changes, and live push broadcasts. PhotoProvider answers the picker's name and type queries,
 * while the resolver shadow supplies the photo bytes.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

/** The chat (MessagesActivity), opened from the field user's and the admin's conversation lists. */
@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from the seeded data, so fixed counts such as four messages and
        // twenty-two after eighteen sends hold.
        TestBackend.fresh();
    }

    @Test
    public void conversationShowsTheRangesMessagesOldestFirst() throws Exception {
        MessagesActivity a = fieldUserChat();
        ListView list = a.findViewById(R.id.f_messages_listview);
        // The seeded conversation in the default range holds exactly four messages.
        assertEquals(4, list.getCount());
        // The info line is the sender, " - ", the day in LocalDate's yyyy-MM-dd form, and the
        // time, so the expected days are computed relative to today.
        String threeDaysAgo = LocalDate.now().minusDays(3).toString();
        String yesterday = LocalDate.now().minusDays(1).toString();
        // The last argument marks the field user's own message, which must be drawn in the local
        // cell.
        assertRow(list, 0, "Morning, which job is first today?", "Frank Field - " + threeDaysAgo + " 08:30", true);
        assertRow(list, 1, "Start with the lawn on Main Street.", "Scheduler Office - " + threeDaysAgo + " 08:45", false);
        assertRow(list, 3, "Thanks Frank, see you tomorrow.", "Scheduler Office - " + yesterday + " 16:20", false);
    }

    @Test
    public void sentTextIsAppendedAndKeptByTheServer() throws Exception {
        MessagesActivity a = fieldUserChat();
        ListView list = a.findViewById(R.id.f_messages_listview);
        ((TextView) a.findViewById(R.id.f_msg)).setText("On my way to Oak Avenue");
        a.findViewById(R.id.f_send_button).performClick();
        // The input is cleared as soon as Send is clicked, before the server answers, which is why
        // the new row is awaited separately.
        assertEquals("", ((TextView) a.findViewById(R.id.f_msg)).getText().toString());
        // Sending is asynchronous, so the row count is polled until the fifth message (index 4)
        // appears.
        TestBackend.waitUntil("sent", () -> list.getCount() == 5);
        assertEquals("On my way to Oak Avenue", body(row(list, 4)));
        assertTrue(adapter(list).getItem(4).f_local_user());

        // A second activity built from the same intent loads from the server, which shows the
        // message was stored there and not only appended on screen.
        MessagesActivity again = open(a.getIntent());
        ListView reloaded = again.findViewById(R.id.f_messages_listview);
        assertEquals(5, reloaded.getCount());
        assertEquals("On my way to Oak Avenue", body(row(reloaded, 4)));
    }

    @Test
    public void pickedPictureIsSentAndShownInTheThread() throws Exception {
        MessagesActivity a = fieldUserChat();
        String url = sendPicture(a);
        // The stored URL keeps the display name the provider reports, the last path segment plus
        // ".jpg", so "receipt" becomes "/receipt.jpg".
        assertTrue(url, url.startsWith("https://app.scheduler.example/files/") && url.endsWith("/receipt.jpg"));
        ListView list = a.findViewById(R.id.f_messages_listview);
        assertTrue(adapter(list).getItem(4).f_local_user());
        assertEquals(1, images(row(list, 4)).getChildCount());

        // a name shorter than three characters is sent too
        pickPhoto(a, R.id.action_camera_btn, PhotoProvider.SHORT);
        // The second picture becomes the sixth row, index 5.
        TestBackend.waitUntil("second picture", () -> list.getCount() == 6);
        // The provider names the SHORT URI "ab.jpg", a two-letter base name.
        String second = adapter(list).getItem(5).getImages().getString(0);
        assertTrue(second, second.endsWith("/ab.jpg"));
        // the row of the first picture, reused for the second, shows the second alone
        ViewGroup holder = images(list.getAdapter().getView(5, row(list, 4), list));
        assertEquals(1, holder.getChildCount());
        holder.getChildAt(0).performClick();
        // The tap must open the second URL, so the click listener has to be rebound to the new
        // item when the row is reused.
        assertEquals(second, shadowOf(a).getNextStartedActivity().getStringExtra(ViewPhotoActivity.EXTRA_VIEW_URL));
    }

    @Test
    public void tappedImageOpensFullSize() throws Exception {
        MessagesActivity a = fieldUserChat();
        String url = sendPicture(a);
        ListView list = a.findViewById(R.id.f_messages_listview);
        images(row(list, 4)).getChildAt(0).performClick();
        Intent photo = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(url, photo.getStringExtra(ViewPhotoActivity.EXTRA_VIEW_URL));
        // Building the photo screen from the captured intent checks that it inflates its image
        // view.
        assertNotNull(Robolectric.buildActivity(ViewPhotoActivity.class, photo).setup().get().findViewById(R.id.image));
    }

    @Test
    public void scrollingToTheTopLoadsOlderMessages() throws Exception {
        MessagesActivity a = fieldUserChat();
        ListView list = a.findViewById(R.id.f_messages_listview);
        for (int i = 1; i <= 18; i++) {
            // Four seeded plus eighteen sent gives the twenty-two rows awaited below.
            a.f_messages_send("Note " + i);
        }
        TestBackend.waitUntil("18 sent", () -> list.getCount() == 22);

        MessagesActivity again = open(a.getIntent());
        ListView page = again.findViewById(R.id.f_messages_listview);
        // A fresh load shows only the newest twenty of twenty-two, so the two oldest seeded
        // messages drop off and the third seeded one is at the top.
        assertEquals(20, page.getCount());
        assertEquals("The gate code worked, job done.", body(row(page, 0)));
        // ListView has no public getter for its scroll listener, so the listener the activity
        // installed is read by reflection.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(page, "mOnScrollListener");
        // First visible 0, with visible and total both 20, reports the top of the list; the idle
        // state change that follows is what triggers the load.
        scroll.onScroll(page, 0, 20, 20);
        scroll.onScrollStateChanged(page, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestBackend.waitUntil("older page", () -> page.getCount() == 22);
        // The two older messages are inserted at the top, so the oldest seeded one is first and
        // the last row is still one of the notes.
        assertEquals("Morning, which job is first today?", body(row(page, 0)));
        assertTrue(body(row(page, 21)).startsWith("Note "));

        // a new range reloads from the first row, and its older page still comes on scrolling up
        scroll.onScroll(page, 0, 22, 22);
        shadowOf(again).clickMenuItem(R.id.action_calendar_btn);
        pickDate(again, MessagesActivity.MessagesDatePickerFragmentStart.class, LocalDate.now().minusDays(30));
        pickDate(again, MessagesActivity.MessagesDatePickerFragmentEnd.class, LocalDate.now());
        // After the range changes, the list is back to one page of twenty rows.
        TestBackend.waitUntil("range reload", () -> page.getCount() == 20);
        scroll.onScroll(page, 0, 20, 20);
        scroll.onScrollStateChanged(page, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestBackend.waitUntil("older page again", () -> page.getCount() == 22);
    }

    @Test
    public void changedRangeReloadsOnlyThatRange() throws Exception {
        // a phone used by finger is in touch mode (no list selection), which Robolectric does not start in
        Instrumentation instrumentation = ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation");
        // Touch mode is switched on through the Instrumentation instance, which is reached by
        // reflection on the activity thread.
        instrumentation.setInTouchMode(true);
        MessagesActivity a = fieldUserChat();
        ListView list = a.findViewById(R.id.f_messages_listview);
        shadowOf(a).clickMenuItem(R.id.action_calendar_btn);
        LocalDate start = LocalDate.now().minusDays(2);
        pickDate(a, MessagesActivity.MessagesDatePickerFragmentStart.class, start);
        pickDate(a, MessagesActivity.MessagesDatePickerFragmentEnd.class, LocalDate.now());
        // A range from two days ago to today contains only the two most recent seeded messages.
        TestBackend.waitUntil("range reload", () -> list.getCount() == 2);
        assertEquals("The gate code worked, job done.", body(row(list, 0)));
        assertEquals("Thanks Frank, see you tomorrow.", body(row(list, 1)));
    }

    @Test
    public void adminScreenShowsLiveChatadminMessagesOnly() throws Exception {
        Activity admin = ChatListTest.adminChatTab();
        ChatListTest.row(admin.findViewById(R.id.f_chat_listview), 0).performClick();
        // The admin opens the same chat activity from the intent that the first chat row starts.
        MessagesActivity a = open(shadowOf(admin).getNextStartedActivity());
        ListView list = a.findViewById(R.id.f_messages_listview);
        assertEquals(4, list.getCount());
        // the office's own messages are the local ones here
        assertTrue(adapter(list).getItem(3).f_local_user());
        assertEquals("Scheduler Office - " + LocalDate.now().minusDays(1) + " 16:20", info(row(list, 3)));

        // A broadcast in the chatadmin category for this conversation is appended at once;
        // broadcast idles the main looper, so no wait is needed.
        broadcast("Frank Field", "Running ten minutes late", "chatadmin", "102");
        assertEquals(5, list.getCount());
        assertEquals("Running ten minutes late", body(row(list, 4)));
        assertFalse(adapter(list).getItem(4).f_local_user());

        // A broadcast in the plain chat category is for the user screen and must leave the admin
        // list at five rows.
        broadcast("Frank Field", "for a user screen", "chat", "102");
        assertEquals(5, list.getCount());
    }

    // ------------------------------------------------------------------ helpers

    /** The field user's conversation with the office, opened from the list as a tap opens it. */
    static MessagesActivity fieldUserChat() throws Exception {
        // Same path as a real tap: the first row of the field user's list starts the chat intent,
        // which is captured and then built.
        ChatListUserActivity chats = ChatListTest.fieldUserChats();
        ChatListTest.row(chats.findViewById(R.id.f_chat_listview), 0).performClick();
        return open(shadowOf(chats).getNextStartedActivity());
    }

    static MessagesActivity open(Intent intent) {
        MessagesActivity a = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
        // The refresh progress view turning GONE marks the end of the first load, and callers rely
        // on this before they count rows.
        TestBackend.waitUntil("messages", () -> a.findViewById(R.id.f_refresh_progress).getVisibility() == View.GONE);
        return a;
    }

    /** Sends the provider's photo from the camera menu item; returns its URL once the thread shows it. */
    private static String sendPicture(MessagesActivity a) throws Exception {
        ListView list = a.findViewById(R.id.f_messages_listview);
        pickPhoto(a, R.id.action_camera_btn);
        TestBackend.waitUntil("picture in thread", () -> list.getCount() == 5);
        return adapter(list).getItem(4).getImages().getString(0);
    }

    /** Answers the document picker the menu item opens with the provider's photo. */
    static void pickPhoto(Activity a, int menuItem) {
        // Defaults to the provider's "receipt" photo.
        pickPhoto(a, menuItem, PhotoProvider.PHOTO);
    }

    static void pickPhoto(Activity a, int menuItem, Uri photo) {
        // Registering the provider under its authority lets the activity's display-name query on
        // the picked URI be answered.
        Robolectric.setupContentProvider(PhotoProvider.class, PhotoProvider.AUTHORITY);
        // The provider does not open files, so the resolver shadow supplies the bytes whenever the
        // activity opens the photo's stream.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(photo,
                () -> new ByteArrayInputStream("a photo of the receipt".getBytes(StandardCharsets.US_ASCII)));
        shadowOf(a).clickMenuItem(menuItem);
        // The menu item starts a chooser for result, and the real picker intent is wrapped inside
        // it as EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // The activity must use request code 123 for the picker result.
        assertEquals(123, chooser.requestCode);
        Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/jpeg", picker.getType());
        // The result is delivered against the chooser intent, carrying the photo URI as its data,
        // as a real picker returns it.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
    }

    /** Sends the push service's local broadcast with the given categories. */
    static void broadcast(String title, String message, String... categories) {
        // The action and the title and message extras are what the activity's receiver takes a
        // push message from; the categories select which screens react.
        Intent intent = new Intent("FIREBASE_MESSAGE_BROADCAST").putExtra("title", title).putExtra("message", message);
        for (String category : categories) {
            intent.addCategory(category);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        // Idling the main looper runs the receiver before this returns, so callers can assert
        // right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickDate(MessagesActivity a, Class<? extends DialogFragment> picker, LocalDate day) {
        // Idling first commits the dialog fragment that the previous click showed, so it can be
        // found below.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment shown = null;
        // If more than one fragment of the requested class is present, the last match is used.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (picker.isInstance(f)) {
                shown = (DialogFragment) f;
            }
        }
        DatePickerDialog dialog = (DatePickerDialog) shown.getDialog();
        // DatePickerDialog months start at 0 and LocalDate months at 1, so March (3) is passed as
        // 2.
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // The positive button hands the picked date to the fragment; the start picker leads to the
        // end picker, and the end picker triggers the reload.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void assertRow(ListView list, int position, String body, String info, boolean own) {
        View row = row(list, position);
        assertEquals(body, body(row));
        assertEquals(info, info(row));
        assertEquals(own, adapter(list).getItem(position).f_local_user());
        // One's own messages are drawn in the local cell.
        assertEquals(own, row.findViewById(R.id.f_message_local) != null);
    }

    private static MessagesActivity.MessageAdapter adapter(ListView list) {
        return (MessagesActivity.MessageAdapter) list.getAdapter();
    }

    static View row(ListView list, int position) {
        // A null convertView inflates a new view on every call, so rows never share state between
        // assertions.
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of a message row, whichever cell (local or remote) it is drawn in. */
    static String body(View row) {
        TextView t = row.findViewById(R.id.f_message_local);
        return (t != null ? t : (TextView) row.findViewById(R.id.f_message_remote)).getText().toString();
    }

    static String info(View row) {
        TextView t = row.findViewById(R.id.f_message_info_local);
        return (t != null ? t : (TextView) row.findViewById(R.id.f_message_info_remote)).getText().toString();
    }

    static ViewGroup images(View row) {
        ViewGroup g = row.findViewById(R.id.f_image_holder_local);
        return g != null ? g : row.findViewById(R.id.f_image_holder_remote);
    }

    /** The document picker's side: photos' content URIs, their display names (last segment + ".jpg") and type (the bytes are registered with the resolver). */
    public static class PhotoProvider extends ContentProvider {
        static final String AUTHORITY = "com.solletra.solletra.test.photos";
        static final Uri PHOTO = Uri.parse("content://" + AUTHORITY + "/receipt");
        static final Uri SHORT = Uri.parse("content://" + AUTHORITY + "/ab");

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            // The display name is the last path segment plus ".jpg", so ".../receipt" gives
            // "receipt.jpg" and ".../ab" gives "ab.jpg".
            cursor.addRow(new Object[]{uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
