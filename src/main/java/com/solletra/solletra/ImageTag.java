/*
 * Tag on a row's ImageView holding the URL it shows and its fragment.
 */
package com.solletra.solletra;

class ImageTag {
    final ChatListUserFragment fragment;
    String image_url;

    ImageTag(ChatListUserFragment fragment) {
        this.fragment = fragment;
    }
}
