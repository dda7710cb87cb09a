/*
 * Gives the SUD package its own type of ArrivalNumbers, adding no members.
 */
package com.garderel.fileformat.sud;

import com.garderel.seismology.ArrivalNumbers;

public class SudsArrivalNumbers extends ArrivalNumbers
{
}
