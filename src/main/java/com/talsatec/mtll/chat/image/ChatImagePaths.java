/*
 * Builds a picture address by joining a fixed prefix, the user id and a .png suffix.
 */
package com.talsatec.mtll.chat.image;

/**
 * Addresses of the chat server's pictures: a user's card code (the QR picture others scan to add
 * the user as a friend).
 */
public class ChatImagePaths {

    static final String QR_URL = "http://sns.chatapp.example/qr/";

    /** The address of the card code picture of the user userId. */
    public static String getPath(String userId) {
        // The id is joined as given. For example, id 42 gives the prefix followed by 42.png.
        return QR_URL + userId + ".png";
    }
}
