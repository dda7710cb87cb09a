package com.garderel.jgroup;

/**
 * One message of the group talk, as a Talker hands it to its TalkListener.
 */
public class Paket {
    public String _message;

    public Paket(String message) {
        _message = message;
    }
}
