package com.garderel.fileformat.seed;

import com.garderel.fileformat.ByteSwap;

import java.io.IOException;
import java.io.InputStream;

public abstract class Blockette {

    int fBlocketteType = 0;
    int fNextBlocketteByte = 0;
    int fBlocketteSize = 4;

    /*
     * Generic loop to read up to blocks.length blockettes from the stream.
     * Upon return, blocks will hold the blockettes read (null for unknown types), and the
     * return value is the total number of bytes read from the stream.  The caller allocates
     * 'blocks' with the maximum number of blockettes expected.  Reading stops early when a
     * blockette reports no next blockette.
     *
     * Blockettes other than 100, 200, 1000, 1001 & 2000 (SEED) will be skipped using the
     * next blockette offset
     */
    public static int read(InputStream is, Blockette[] blocks,
                           boolean swapBytes, int offset) throws IOException {
        byte[] b = new byte[4];
        int num = blocks.length;
        int blocketteType = 0;
        int nextBlocketteByte = 0;
        assert(num>0);
        assert(is !=null);

        int pos = 0;

        for (int i=0; i<num; i++) {
            is.read(b);
            pos += 4;
            blocketteType = ByteSwap.getBytesToShort(b[0], b[1], swapBytes);
            nextBlocketteByte = ByteSwap.getBytesToShort(b[2], b[3], swapBytes);
            assert (blocketteType >= 0);
            assert (nextBlocketteByte >=0);

            switch (blocketteType) {
                case 100:
                    blocks[i] = new Blockette100();
                    pos += blocks[i].read(is, swapBytes);
                    break;
                case 200:
                    blocks[i] = new Blockette200();
                    pos += blocks[i].read(is, swapBytes);
                    break;
                case 1000:
                	Blockette1000 b1000 =  new Blockette1000();
                	pos += b1000.read(is, swapBytes);
                	blocks[i] = b1000;
                    break;
                case 1001:
                    blocks[i] = new Blockette1001();
                    pos += blocks[i].read(is, swapBytes);
                    break;
                case 2000:
                    blocks[i] = new Blockette2000();
                    pos += blocks[i].read(is, swapBytes);
                    break;
                default:
                    // Skip byte-wise to the nextBlockette byte (based on offset from start of record)
                    if (blocketteType >= 0 && nextBlocketteByte > 0) {
                        int skipBytes = nextBlocketteByte - (offset + pos);
                        assert (skipBytes > 0);
                        is.skip((long)skipBytes);
                        pos = nextBlocketteByte - offset;
                        System.out.println("###Unknown Blockette:" + blocketteType +
                                           " len:" + skipBytes + "  nextBlocketteByte: " + nextBlocketteByte + "\n");
                    }   else   {
                        // Something is Really Wrong...
                        System.out.println("###REALLY Unknown Blockette:" + blocketteType +
                                           " len:" +   "  nextBlocketteByte: " + nextBlocketteByte + "\n");
                    }
                    blocks[i] = null;
                    break;
            }

            // Bail if there are no other blockettes to be read
            if (blocks[i] != null) {
                blocks[i].fNextBlocketteByte = nextBlocketteByte;
                if (blocks[i].fNextBlocketteByte == 0)
                    return pos;
            } else if (nextBlocketteByte == 0) {
                return pos;
            }
        }

        return pos;
    }

    /** read the body of the Blockette.
     * This does not read the Blockette header (type and nextBlocketteByte) fields */
    public abstract int read(InputStream is, boolean swapBytes) throws IOException ;

    /** write the Blockette header (type and nextBlocketteByte) fields.
     * Subclasses write their body after it */
    public int write(byte[] b, int pos, boolean last, int headerPos) {
        byte[] temp = ByteSwap.getShortBytes(getBlocketteType());
        System.arraycopy(temp, 0, b, pos, 2);
        if (last) {
            temp = ByteSwap.getShortBytes(0);
            System.arraycopy(temp, 0, b, pos+2,2);
        } else {
            temp = ByteSwap.getShortBytes((pos-headerPos)+getBlocketteSize());
            System.arraycopy(temp, 0, b, pos+2, 2);
        }
        return 4;
    }


    /** get blockette type */
    public int getBlocketteType()  { return fBlocketteType; }

    /** set blockette type  */
    public void setBlocketteType(int type)   { fBlocketteType = type ; }

    /** get next blockette offset */
    public int getNextBlocketteByte() {
        return fNextBlocketteByte;
    }

    /** set next blockette offset */
    public void setNextBlocketteByte(int nextByte) {
        fNextBlocketteByte = nextByte;
    }

    /** get the size of the blockette.  This includes the 4-byte header */
    public int getBlocketteSize()  { return fBlocketteSize; }

    /** set the size of the blockette.  This includes the 4-byte header */
    public void setBlocketteSize(int size)  { fBlocketteSize = size; }
}
