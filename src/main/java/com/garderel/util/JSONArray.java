/*
 * Empty package-private class with only a no-argument constructor.
 */
package com.garderel.util;

class JSONArray {

    JSONArray() {
    }
}
