/*
 * Declares the empty public class Xz, which has no members of its own.
 */
package com.garderel.fileformat.xz;

public class Xz {
}
