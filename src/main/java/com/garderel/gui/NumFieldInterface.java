/*
 * Declares an empty marker interface with no methods or constants.
 */
package com.garderel.gui;

public interface NumFieldInterface {
}
