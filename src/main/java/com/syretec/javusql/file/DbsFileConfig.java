/*
 * Holds the file's layout settings and stores them as text in the config block: a magic-word line,
 * then "key: value" lines, ended by a blank line. save writes the current values and takes
 * mat.segment from the MAT block's head segment. load reads the values back over the defaults,
 * recomputes segmentDataSize and rejects files whose settings this code does not support. DbsFile
 * calls save when it creates a file and load before it reads the MAT.
 */
package com.syretec.javusql.file;

import com.syretec.javusql.DbsException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;

public class DbsFileConfig {
    int segmentSize = 0x1000; //segment size - disk page size
    int segmentInfoSize = 16; //segment header size
    /**
     * With the defaults, 4096-byte segments minus a 16-byte header leave 4080 data bytes. load
     * recomputes this from the values it reads.
     */
    int segmentDataSize = segmentSize - segmentInfoSize;
    /**
     * Replaced on save by the MAT block's actual head segment, and on load by the stored value.
     */
    int matSegment = 1; //segment number with MAT head
    public int heapGrid = 16; //heap allocation grid
    public int rowPtrSize = 8; //heap row pointer size
    public int colPtrSize = 4; //heap column pointer size in heap
    int batThreshold = 4; //BAT allocation threshold
    /**
     * load accepts only Integer.MAX_VALUE here.
     */
    int indexWidth = Integer.MAX_VALUE; //index width
    public String charset = "UTF-8";
    String lang = "";
    boolean bigEndian = true;

    /**
     * writeBytes keeps only the low byte of each char, so charset and lang are stored one byte per
     * char. Only the magic word's position matters to load; the other lines may come in any order.
     */
    public void save(DbsBlock configBlock, DbsBlock matBlock) {
        BlockOutputStream bos = new BlockOutputStream(configBlock);
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeBytes("SimpleSQL\r\n");
            // Must be set before the mat.segment line below is written.
            matSegment = matBlock.headSegment;
            dos.writeBytes("format: 101\r\n");
            dos.writeBytes("segment.size: " + Integer.toString(segmentSize) + "\r\n");
            dos.writeBytes("segment.info.size: " + Integer.toString(segmentInfoSize) + "\r\n");
            dos.writeBytes("mat.segment: " + Integer.toString(matSegment) + "\r\n");
            dos.writeBytes("row.ptr.size: " + Integer.toString(rowPtrSize) + "\r\n");
            dos.writeBytes("col.ptr.size: " + Integer.toString(colPtrSize) + "\r\n");
            dos.writeBytes("heap.grid: " + Integer.toString(heapGrid) + "\r\n");
            dos.writeBytes("bat.threshold: " + Integer.toString(batThreshold) + "\r\n");
            dos.writeBytes("index.width: " + Integer.toString(indexWidth) + "\r\n");
            dos.writeBytes("charset: " + charset + "\r\n");
            dos.writeBytes("lang: " + lang + "\r\n");
            dos.writeBytes(bigEndian ? "byte.order: big endian\r\n" : "byte.order: little endian\r\n");
            dos.writeBytes("\r\n");
            dos.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void load(DbsBlock configBlock, DbsFile file) throws DbsException {
        BlockInputStream bis = new BlockInputStream(configBlock);
        BufferedReader r;
        try {
            // ISO-8859-1 maps each stored byte to exactly one char.
            r = new BufferedReader(new InputStreamReader(bis, "ISO8859_1"));
        } catch (UnsupportedEncodingException e1) {
            throw new DbsException(3100, 1019, e1.toString());
        }
        try {
            // The first 9 chars must match the magic word, ignoring case, and the rest of that
            // line is discarded.
            char[] c = new char[9];
            r.read(c);
            String s = new String(c);
            if (!s.equalsIgnoreCase("SimpleSQL")) {
                throw new DbsException(3100, 1010, "Wrong " + file.fileName + " file format.");
            }
            r.readLine(); //dump rest of line
            // Lines without a colon and unknown keys are ignored. Reading stops at the first blank
            // line or at the end of the stream.
            while ((s = r.readLine()) != null && s.length() > 0) {
                int i;
                if ((i = s.indexOf(':')) == -1) {
                    continue;
                }
                String par = s.substring(0, i).trim().toLowerCase();
                String val = s.substring(i + 1).trim();
                if (par.equals("format")) {
                    if (!(val.equals("100") || val.equals("101"))) {
                        throw new DbsException(3100, 1011, "Wrong " + file.fileName + " file format version: " + val + ".");
                    }
                } else if (par.equals("segment.size")) {
                    segmentSize = parseInt(val, segmentSize);
                    // Also recomputes fileSegmentCount from the current file length; for example,
                    // 40960 bytes / 4096 gives 10 segments. This needs the file to be open
                    // already.
                    file.fileSegmentCount = (int) (file.file.length() / segmentSize);
                } else if (par.equals("segment.info.size")) {
                    segmentInfoSize = parseInt(val, segmentInfoSize);
                } else if (par.equals("mat.segment")) {
                    matSegment = parseInt(val, matSegment);
                } else if (par.equals("row.ptr.size")) {
                    rowPtrSize = parseInt(val, rowPtrSize);
                } else if (par.equals("col.ptr.size")) {
                    colPtrSize = parseInt(val, colPtrSize);
                } else if (par.equals("heap.grid")) {
                    heapGrid = parseInt(val, heapGrid);
                } else if (par.equals("bat.threshold")) {
                    batThreshold = parseInt(val, batThreshold);
                } else if (par.equals("index.width")) {
                    indexWidth = parseInt(val, indexWidth);
                } else if (par.equals("charset")) {
                    charset = val;
                } else if (par.equals("lang")) {
                    lang = val;
                } else if (par.equals("byte.order")) {
                    // Any value other than "little endian" counts as big endian.
                    bigEndian = !val.equalsIgnoreCase("little endian");
                }
            }
            // Recomputed after all keys, so either size line may come first.
            segmentDataSize = segmentSize - segmentInfoSize;
        } catch (IOException e) {
            throw new DbsException(3100, 1019, e.toString());
        }
        // Checked only after parsing succeeds. A non-default index width, a charset other than the
        // two listed, a non-empty language or little-endian order raise 1015.
        if (indexWidth != Integer.MAX_VALUE
                || !(charset.equalsIgnoreCase("ISO-8859-1")
                || charset.equalsIgnoreCase("UTF-8"))
                || !(lang.equals("")) || !bigEndian) {
            throw new DbsException(3100, 1015, "File uses not supported feature. Upgrade JavuSQL.");
        }
    }

    /**
     * An unparsable number keeps the current value; for example, parseInt("x", 16) returns 16.
     */
    int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
