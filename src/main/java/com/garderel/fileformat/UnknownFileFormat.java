/*
 * Fallback format used when no other check matches. Its check accepts any stream, and read and
 * write do nothing. Its only work is guessing a file name from the first 64 bytes of the stream,
 * ending it ".f", ".asm" or ".xxx" according to the leading word.
 */
package com.garderel.fileformat;

import com.garderel.util.BadFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class UnknownFileFormat extends FileFormat {
    
    public UnknownFileFormat() {
        fFormatName = "Unknown Format";
    }
     
    /**
     * Answers true for any stream without reading from it.
     */
    public static boolean isThisFormat(InputStream is) throws IOException {
        return true;
    }
    
    @Override
    protected String constructFilename(InputStream is) {
        // Marks the stream before the 64-byte read below.
        is.mark(64);
        
        // When getJavaVersion reports 1.3 or lower, the header is not read and the generic name is
        // returned.
        if (getJavaVersion() > 1.3) {
            try {
                byte[] b = new byte[64];
                // A short read leaves zero bytes in the buffer; like every other non-word
                // character, they become spaces and are trimmed away.
                is.read(b);
                String str = new String(b);
                str = str.replaceAll("\\W", " ");
                if (str.length() > 0) {
                    str = str.trim();
                }

                // Four characters or fewer after cleaning are too little text to build a name
                // from.
                if (str.length() <= 4) {
                    return  "unknown.xxx";
                }

                // For the header "program seis", the tokens "program" and "seis" join to
                // "programseis". That is already six characters or more, so no further tokens are
                // added, and cutting the "program" prefix gives "seis.f". The header "ab cd ef gh"
                // joins "abcd", then adds "ef" to reach six characters, giving "abcdef.xxx".
                StringTokenizer toker = new StringTokenizer(str, " ");
                String filename = "";

                if (toker.hasMoreTokens()) {
                    filename += toker.nextToken();
                }

                if (toker.hasMoreTokens()) {
                    filename += toker.nextToken();
                }

                while (toker.hasMoreTokens() && (filename.length() < 6)) {
                    filename += toker.nextToken();
                }

                // Prefixes are matched case-insensitively but cut from the original text, so a
                // header of just "PROGRAM" yields ".f".
                String lowFilename = filename.toLowerCase();

                if (lowFilename.startsWith("subroutine")) {
                    filename = filename.substring(10);
                    filename += ".f";
                } else if (lowFilename.startsWith("program")) {
                    filename = filename.substring(7);
                    filename += ".f";
                } else if (lowFilename.startsWith("function")) {
                    filename = filename.substring(8);
                    filename += ".f";
                } else if (lowFilename.startsWith("title")) {
                    filename = filename.substring(5);
                    filename += ".asm";
                } else {
                    filename += ".xxx";
                }
            
                return filename;
            } catch (IOException e) {
                // unreadable header: fall back to the generic name
            }
        }
        return "unknown.xxx";        
    }
    
    @Override
    public void read(InputStream is) throws IOException, BadFormatException {
    }
    
    @Override
    public void write(OutputStream os) throws IOException {
    }
}
