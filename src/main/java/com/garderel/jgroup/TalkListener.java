package com.garderel.jgroup;

/**
 * Receives the messages that the other programs of the group send.
 */
public interface TalkListener {
    void receive(Paket p);
}
