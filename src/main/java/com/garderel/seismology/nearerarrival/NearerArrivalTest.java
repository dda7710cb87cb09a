/*
 * Declares an empty public class with no fields or methods.
 */
package com.garderel.seismology.nearerarrival;

public class NearerArrivalTest 
{
}
