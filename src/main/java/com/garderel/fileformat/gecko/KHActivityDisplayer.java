/*
 * Callback that receives one line of activity text to show.
 */
package com.garderel.fileformat.gecko;

public interface KHActivityDisplayer
{
    public void display(String line);
}
