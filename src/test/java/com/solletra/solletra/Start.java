/*
 * Runs the launcher's login screen under Robolectric with native graphics. It waits for the input
 * fields to show, prints every visible text or hint on the screen, and saves the drawn window as
 * target/start.png.
 */
package com.solletra.solletra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): the backend stand-in comes up, the launcher opens under Robolectric as on a
 * device, and the texts on its screen are printed and the screen saved as target/start.png.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        TestBackend.fresh();
        LoginActivity activity = LoginActivityTest.launch();
        View fields = activity.findViewById(R.id.input_fields);
        // The form's fields start hidden and become visible only once the screen is ready, so
        // printing earlier would miss them.
        TestBackend.waitUntil("login form", () -> fields.getVisibility() == View.VISIBLE);

        // The decor view is drawn and walked, not the content view, so window-level views such as
        // the action bar are included.
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size, so the PNG matches the window that
        // setup measured.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved to target/start.png ==");
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with all its children, so nothing hidden is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over hint. An empty field with the hint "Email" prints "[Email]", and a
            // view with neither prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println(shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
