/*
 * Declares an empty public class in this package, with no fields or methods.
 */
package com.garderel.wavegui;

public class JoglWiggle {}
