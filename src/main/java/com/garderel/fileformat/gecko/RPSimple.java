/*
 * Keeps the payload of any packet type that has no class of its own as raw bytes, and writes the
 * same bytes back.
 */
package com.garderel.fileformat.gecko;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple Packet - store bytes as-is
 */
public class RPSimple extends RasboraPacket {
    public byte[] _b;

    public RPSimple(byte messageId) {
        _messageId = messageId;
    }

    @Override
    protected void readPayload(InputStream is)  throws IOException {
        int length = _payloadLength & 0xFFFF;
        _b = new byte[length];
        int n = 0;
        int total=0;
        // The loop is needed because read may return fewer bytes than asked; it stops once the
        // unsigned length is reached or read returns zero or less.
        do {
            n = is.read(_b, total, length-total);
            total += n;
        } while(total < length && n > 0);
        System.out.println("Payloadlength="+_payloadLength+"  read="+total);
    }

    @Override
    protected String getPayloadString() {
        return "";
    }

    @Override
    protected void writePayload(OutputStream os)  throws IOException {
        int length = _payloadLength & 0xFFFF;
        if(length > 0) os.write(_b, 0, length);
    }


}
