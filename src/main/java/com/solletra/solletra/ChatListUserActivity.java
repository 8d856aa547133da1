/*
 * Shows the field user's conversations by placing a ChatUserFragment as the window's whole
 * content.
 */
package com.solletra.solletra;

import android.os.Bundle;

/**
 * The field user's conversations: hosts ChatUserFragment, which adds the ChatListUserFragment.
 */
public class ChatListUserActivity extends SolletraActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation: after recreation the fragment manager restores the earlier
        // fragment, and replacing it here would start the screen over.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ChatUserFragment())
                    .commit();
        }
    }
}
