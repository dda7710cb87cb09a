/*
 * Reads lines until one starts with "B058F03" and ends with " 0", then parses the last
 * space-separated token of the following line as a float; if no line matches, parsing the empty
 * string throws NumberFormatException.
 */
package com.garderel.response;

import java.io.BufferedReader;
import java.io.IOException;

public class RESPFile {
    public static Float getCountsPerUnit(BufferedReader in) throws IOException {
        String result = "";
        String str;

        while ((str = in.readLine()) != null) {
            if (str.startsWith("B058F03") && str.endsWith(" 0")) {
                result += in.readLine();
                break;
            }
        }

        in.close();

        String[] tokens = result.split(" ");
        return Float.parseFloat(tokens[tokens.length - 1]);
    }
}
