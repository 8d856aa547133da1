/*
 * Tests of the admin's notes screen against TestBackend. openNotes reaches the screen through the
 * admin menu and waits for the loading progress to disappear, and saveNote types text, saves from
 * the menu and expects the screen to finish at once. Because the save reaches the server
 * asynchronously, reload checks poll by reopening the screen. The tests also cover an edit
 * surviving recreation and leaving through home without saving.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.solletra.solletra.admin.AdminActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {

    @Before
    public void setUp() throws Exception {
        // A fresh backend starts with an empty note, which the first test asserts.
        TestBackend.fresh();
    }

    /** Opens the notes from the admin menu and waits until today's note has loaded. */
    static NotesActivity openNotes(AdminActivity admin) {
        shadowOf(admin).clickMenuItem(R.id.admin_menu_notes);
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class,
                shadowOf(admin).getNextStartedActivity()).setup().get();
        TestBackend.waitUntil("note loaded",
                () -> notes.findViewById(R.id.notes_loading_progress).getVisibility() == View.GONE);
        return notes;
    }

    static String note(NotesActivity notes) {
        return ((EditText) notes.findViewById(R.id.notes_text)).getText().toString();
    }

    static void saveNote(NotesActivity notes, String text) {
        ((EditText) notes.findViewById(R.id.notes_text)).setText(text);
        shadowOf(notes).clickMenuItem(R.id.action_save_notes);
        // Saving closes the screen straight away, so the stored text can only be checked on a
        // later load.
        assertTrue(notes.isFinishing());
    }

    @Test
    public void savedNoteShowsOnTheNextLoad() throws Exception {
        AdminActivity admin = AdminActivityTest.open();
        NotesActivity notes = openNotes(admin);
        assertEquals("", note(notes));

        saveNote(notes, "Order more fertiliser");
        // Each poll opens a new notes screen, because the save may still be in flight when the
        // first reload happens.
        TestBackend.waitUntil("first note", () -> note(openNotes(admin)).equals("Order more fertiliser"));

        saveNote(openNotes(admin), "Order more fertiliser\nCall Dave about the hedge");
        TestBackend.waitUntil("edited note",
                () -> note(openNotes(admin)).equals("Order more fertiliser\nCall Dave about the hedge"));
    }

    @Test
    public void unsavedEditOutlivesARotation() throws Exception {
        AdminActivity admin = AdminActivityTest.open();
        shadowOf(admin).clickMenuItem(R.id.admin_menu_notes);
        ActivityController<NotesActivity> screen = Robolectric.buildActivity(NotesActivity.class,
                shadowOf(admin).getNextStartedActivity()).setup();
        TestBackend.waitUntil("note loaded",
                () -> screen.get().findViewById(R.id.notes_loading_progress).getVisibility() == View.GONE);
        ((EditText) screen.get().findViewById(R.id.notes_text)).setText("Call Dave");
        // Recreation stands in for a rotation; the typed text must come back from saved state
        // rather than be replaced by the stored note.
        screen.recreate();
        TestBackend.waitUntil("recreated",
                () -> screen.get().findViewById(R.id.notes_loading_progress).getVisibility() == View.GONE);
        assertEquals("Call Dave", note(screen.get()));
    }

    @Test
    public void leavingWithoutSavingKeepsTheNote() throws Exception {
        AdminActivity admin = AdminActivityTest.open();
        saveNote(openNotes(admin), "Keep this");
        TestBackend.waitUntil("saved note", () -> note(openNotes(admin)).equals("Keep this"));

        NotesActivity notes = openNotes(admin);
        ((EditText) notes.findViewById(R.id.notes_text)).setText("Not this");
        // Home finishes the screen without saving, so reopening still shows the note saved
        // earlier.
        shadowOf(notes).clickMenuItem(android.R.id.home);
        assertTrue(notes.isFinishing());
        assertEquals("Keep this", note(openNotes(admin)));
    }
}
