/*
 * An ArrayList of String keys that adds no members of its own.
 */
package com.garderel.fileformat.histogram;

import java.util.ArrayList;

public class HistKeys extends ArrayList<String> {
}
