/*
 * Declares an empty public class in the seedlink package, with no members.
 */
package com.garderel.seedlink;

public class SeedlinkUtilities {
}
