/*
 * Base type for one framed packet: a header byte 0x55 and a message id, then a 16-bit payload
 * length, source and destination ids, a time value, a sequence byte, a type-specific payload and a
 * trailing 32-bit xor32 value. The static readPacket consumes the header byte and id itself, picks
 * a subclass by id and calls read. read takes the remaining header fields, hands off to
 * readPayload and ends with xor32. write2 emits the whole frame in the same order through
 * writePayload. Multi-byte fields go through ByteSwap both ways, and xor32 is written back as
 * stored.
 */
package com.garderel.fileformat.gecko;

import com.garderel.fileformat.ByteSwap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Parses packets and defines individual packet types
 */


public abstract class RasboraPacket {
      //Message Types/message IDs 
  	  //used in the RasboraPacketHeader
      public static final byte ADC_SAMPLES         = 0x00;
      public static final byte ADC_COMP_SAMP       = 0x01;
      public static final byte STATUS              = (byte)0x80;
      public static final byte TRIGGER             = (byte)0x81;
      public static final byte RD_SETTING          = (byte)0x82;
      public static final byte WR_SETTING          = (byte)0x83;
      public static final byte IDENTIFY            = (byte)0xFB;
      public static final byte IDENTIFY_NL         = (byte)0xFC;
      public static final byte LINK_INIT           = (byte)0xFD;
      public static final byte NACK                = (byte)0xFE;
      public static final byte ACK                 = (byte)0xFF;
      public static final byte REQUEST_FILE_TIME   = (byte)0x84;
      public static final byte RESPONSE_FILE_NAME  = (byte)0x85;
      public static final byte REQUEST_FILE        = (byte)0x86;
      public static final byte FILE_PART           = (byte)0x87;
      public static final byte MINISEED            = (byte)0x88;
      public static final byte COMMAND             = (byte)0x8A;
      public static final byte BROADCAST           = (byte)0x8B;
      public static final byte STREAMING           = (byte)0xE9;

     /**
      * MSGIDS, MSGNAMES and SHORTMSGNAMES are parallel: the name for an id sits at the same index,
      * so all three must keep the same length and order. STREAMING is not listed, so it reports as
      * UNKNOWN.
      */
     public static byte[] MSGIDS = { ADC_SAMPLES, ADC_COMP_SAMP, STATUS, TRIGGER, RD_SETTING, WR_SETTING,
                IDENTIFY, IDENTIFY_NL, LINK_INIT, NACK, ACK, REQUEST_FILE_TIME, RESPONSE_FILE_NAME, REQUEST_FILE,
                FILE_PART, MINISEED, COMMAND, BROADCAST };
    public static String[] MSGNAMES = { "ADC_SAMPLES", "ADC_COMP_SAMPLES", "STATUS", "TRIGGER", "RD_SETTING", "WR_SETTING",
                "IDENTIFY", "IDENTIFY_NL", "LINK_INIT", "NACK", "ACK", "REQUEST_FILE_TIME", "RESPONSE_FILE_NAME",
                "REQUEST_FILE", "FILE PART", "ADC_MINISEED", "COMMAND", "BROADCAST" };

    public static String[] SHORTMSGNAMES = { "SAMPLES ", "COMPSAMP", "STATUS  ", "TRIGGER ", "RDSETTIN", "WRSETTIN",
                "IDENTIFY", "IDENT_NL", "LINKINIT", "NACK    ", "ACK     ", "REQFTIME", "RESPFNAM",
                "REQ_FILE", "FILEPART", "MINISEED", "COMMAND ", "BRODCAST" };
    /**
     * Default id until a subclass constructor sets its own.
     */
    protected byte      _messageId      = ACK;
    protected short     _payloadLength;
    protected int       _sourceId;
    protected int       _destId;
    protected int       _timestamp; //Msec in day starting from midnight
    protected byte      _seqNo; //sequence counter

    protected int       _xor32;

    public static final byte HEADER_BYTE = 0x55;


    RasboraPacket() {

    }


    public String getPacketName() {
        // Linear search over the 18 ids; a match returns the name at the same index.
        for(int i=0; i<MSGIDS.length; i++) {
            if(MSGIDS[i] == _messageId) return MSGNAMES[i];
        }
        return "UNKNOWN";
    }

    public String getShortPacketName() {
        for(int i=0; i<MSGIDS.length; i++) {
            if(MSGIDS[i] == _messageId) return SHORTMSGNAMES[i];
        }
        // Padded to eight characters, like the short names.
        return "UNKNOWN ";
    }

    public void read(InputStream is)  throws IOException {
        // The header byte and message id are not read here; readPacket has already consumed them
        // to choose the subclass.
        _payloadLength = ByteSwap.getSwapShort(is);
        _sourceId = ByteSwap.getSwapInt(is);
        _destId = ByteSwap.getSwapInt(is);
        _timestamp = ByteSwap.getSwapInt(is);
        _seqNo = (byte)is.read();;
        // The subclass must consume exactly its payload, or xor32 below would be taken from the
        // wrong bytes.
        readPayload(is);
        _xor32 = ByteSwap.getSwapInt(is);
        System.out.println("Read  "+this);
    }

    public void write(OutputStream os)  throws IOException {
        // Milliseconds since midnight UTC, from epoch time modulo one day; at 01:00 UTC this is
        // 3600000. Callers that set _timestamp themselves use write2 to keep it.
        _timestamp = (int)((System.currentTimeMillis()% (24*60*60*1000))); // milliseconds today
        write2(os);
    }

    protected void write2(OutputStream os)  throws IOException {
        os.write(HEADER_BYTE);
        os.write(_messageId);
        ByteSwap.putSwapShort(_payloadLength, os);
        ByteSwap.putSwapInt(_sourceId, os);
        ByteSwap.putSwapInt(_destId, os);
        ByteSwap.putSwapInt(_timestamp, os);
        os.write(_seqNo);
        writePayload(os);
        ByteSwap.putSwapInt(_xor32, os);
    }

    protected abstract void readPayload(InputStream is) throws IOException;
    protected abstract void writePayload(OutputStream os) throws IOException;

    @Override
    public String toString() {
        // %02x of a byte prints its unsigned form, so STATUS shows as (80); the length is masked
        // so values above 32767 print as unsigned.
        return getShortPacketName()+String.format("(%02x)", _messageId)+
            " payloadLen="+(_payloadLength & 0xFFFF)+
            String.format(" %08x", _sourceId )+
            "  time="+_timestamp+
            " "+getPayloadString()+
            "  xor32="+_xor32;
    }

    protected String getPayloadString() {
        return "";
    }

    /**
     * Reads a single packet from the stream
     */

    public static RasboraPacket readPacket(InputStream is)  throws IOException {
        RasboraPacket p = null;
        // A null stream gives null rather than an exception.
        if(is != null) {
            int header = is.read();
            if(header == RasboraPacket.HEADER_BYTE) {
                byte messageId = (byte)is.read();
                switch(messageId) {
                   case  RasboraPacket.REQUEST_FILE: //-122   0x86
                            p = new RPRequestFile();
                    break;
                  case  RasboraPacket.FILE_PART: // -121  0x87
                            p = new RPFilePart();
                    break;
                   case  RasboraPacket.BROADCAST: // -117  0x8B
                         p = new RPBroadcast();
                   break;
                   case  RasboraPacket.ADC_SAMPLES: // 0
                            p = new RPSamples();
                    break;
                   case  RasboraPacket.STATUS: // -128  0x80
                            p = new RPStatus();
                    break;
                   default:
                       p = new RPSimple(messageId);
                    break;
                }
                p.read(is);
            } else {
                int avail = is.available();
                String s = "";
                // On a bad header every byte still available is read and appended as hex to the
                // exception text, which leaves the stream drained.
                while(avail > 0) {
                    try {
                         int i = is.read();
                         s += String.format("%02x ", (byte)i);
                    } catch(Exception ee) {
                        System.out.println("Huh? "+ee.getMessage());
                    }
                    avail--;
                }
                throw new IOException("Bad Header Byte="+header+"  "+s);
            }
        }
        return p;
    }

}
