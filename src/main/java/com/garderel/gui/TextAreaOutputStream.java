/*
 * Package-private class with no members; SystemOutPanel uses its own nested class of this name.
 */
package com.garderel.gui;

class TextAreaOutputStream 
{
}
