package com.solletra.solletra;

import org.json.JSONArray;

public class Message {

    private int key;
    private String text;
    private boolean f_local_user;
    private JSONArray f_images;
    private String info;

    public Message(int key, String text, String info, boolean f_local_user, JSONArray f_images) {
        this.key = key;
        this.text = text;
        this.info = info;
        this.f_local_user = f_local_user;
        this.f_images = f_images;
    }

    /**
     * Get the message ID.
     *
     * @return Message ID.
     */
    public int getKey() {
        return key;
    }

    /**
     * Get the text of the message.
     *
     * @return The text of the message.
     */
    public String getText() {
        return text;
    }

    /**
     * Get the information about the message, or in other words, the text that goes under the main
     * text.
     *
     * @return Information about the message.
     */

    public String getInfoText() {
        return info;
    }


    /**
     * Get the boolean deciding whether the message was sent by the local user or not.
     *
     * @return True if the message was sent by the local user, false otherwise.
     */

    public boolean f_local_user() {
        return f_local_user;
    }

    public JSONArray getImages(){
        return f_images;
    }

}
