package com.garderel.net;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Base64 for MIME attachment bodies: lines of 76 characters ending in CR LF.
 */
public class MIMEBase64 {

    /**
     * Writes the file at path to out as MIME base64. The caller writes the part's headers before
     * and its boundary after.
     */
    public static void encode(String path, Writer out) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        out.write(Base64.getMimeEncoder().encodeToString(bytes));
        out.flush();
    }
}
