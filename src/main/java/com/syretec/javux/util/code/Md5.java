package com.syretec.javux.util.code;

import org.apache.commons.codec.digest.DigestUtils;

import java.nio.charset.StandardCharsets;

/** MD5 digest of a text as 32 lower case hex characters. */
public class Md5 {
    public static String transform(String s) {
        return DigestUtils.md5Hex(s.getBytes(StandardCharsets.UTF_8));
    }
}
