/*
 * Hosts ChatListUserFragment as a child fragment in its chatlist_dynamic_fragment container and
 * adds nothing else to the screen or the menu.
 */
package com.solletra.solletra;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solletra.solletra.admin.SolletraFragment;

public class ChatUserFragment extends SolletraFragment {

    private static final String TAG = ChatUserFragment.class.getSimpleName();

    private static final String CHATLIST_FRAGMENT = "CHATLIST_FRAGMENT";

    public ChatUserFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");

        View view = inflater.inflate(R.layout.fragment_chat, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated: ");

        super.onViewCreated(view, savedInstanceState);

        // The child is looked up by tag first. After recreation the child manager restores it, so
        // adding only when none is found avoids a second copy.
        FragmentManager fragmentManager = getChildFragmentManager();
        ChatListUserFragment chatListFragment = (ChatListUserFragment) fragmentManager
                .findFragmentByTag(CHATLIST_FRAGMENT);

        if (chatListFragment == null) {
            chatListFragment = ChatListUserFragment.newInstance();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.chatlist_dynamic_fragment, chatListFragment, CHATLIST_FRAGMENT);
            ft.commit();
            // Runs the add at once, so the child is attached before onViewCreated returns rather
            // than on a later pass of the main loop.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        Log.d(TAG, "onActivityCreated: ");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Returns false, so a selected menu item is left for other handlers.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

}
