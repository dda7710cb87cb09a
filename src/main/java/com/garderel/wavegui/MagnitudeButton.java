/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.garderel.wavegui;

class MagnitudeButton {
}
