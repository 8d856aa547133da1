/*
 * Hosts the chat list screen as a child fragment inside R.id.chatlist_dynamic_fragment. The child
 * is looked up by tag before it is created, so the list is added at most once per child fragment
 * manager. The options menu is switched on here, but this fragment adds no items of its own and
 * handles none.
 */
package com.solletra.solletra.admin.chat;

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

import com.solletra.solletra.R;
import com.solletra.solletra.admin.SolletraFragment;

public class ChatFragment extends SolletraFragment {

    private static final String TAG = ChatFragment.class.getSimpleName();

    /**
     * Tag under which the child list fragment is registered and later found again.
     */
    private final static String CHATLIST_FRAGMENT = "CHATLIST_FRAGMENT";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        // Inflated with a null root, so the layout's own root view is returned unattached.
        return inflater.inflate(R.layout.fragment_chat, null);
    }

    @Override
    public void onViewCreated(View v, final Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated: ");
        super.onViewCreated(v, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // When the child fragment manager already holds the list, for example after it restores
        // its fragments, the lookup finds it and no second copy is added.
        ChatListFragment chatList = (ChatListFragment) fm.findFragmentByTag(CHATLIST_FRAGMENT);
        if (chatList == null) {
            chatList = ChatListFragment.newInstance();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.chatlist_dynamic_fragment, chatList, CHATLIST_FRAGMENT);
            ft.commit();
            // Runs the add at once instead of waiting for the next pass of the manager, so the
            // list fragment is attached before this method returns.
            fm.executePendingTransactions();
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        Log.d(TAG, "onActivityCreated: ");
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returning false leaves every menu item for other handlers, including the child list
        // fragment.
        return false;
    }
}
