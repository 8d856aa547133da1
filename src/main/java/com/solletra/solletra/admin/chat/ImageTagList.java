/*
 * Tag on each row image, giving the url it shows and the owning fragment.
 */
package com.solletra.solletra.admin.chat;

class ImageTagList {
    final ChatListFragment chatListFragment;
    String image_url;

    ImageTagList(ChatListFragment chatListFragment) {
        this.chatListFragment = chatListFragment;
    }
}
