/*
 * Wraps one motion-unit character for a combo box: it finds the character's index in the unit
 * character table and shows the unit name at that index.
 */
package com.garderel.streams;

import com.garderel.seismology.MotionUnits;

public class JComboUnitsObject
{

    private String displayUnits;
    private char unitsChar;
    private int unitsInt;

    public JComboUnitsObject(char c)
    {
        unitsChar = c;

        // A character not in the table falls back to index 0 and that index's name.
        unitsInt = 0;
        for (int i=0; i<MotionUnits.UNITSCHAR.length; i++ )
        {
            if (c == MotionUnits.UNITSCHAR[i])
            {
                unitsInt = i;
                break;
            }
        }

        displayUnits = MotionUnits.UNITSNAME[unitsInt];
    }


    @Override
    public String toString()
    {
        return displayUnits;
    }

    public String getDisplayUnits()
    {
        return displayUnits;
    }

    public char getUnitsChar()
    {
        return unitsChar;
    }

    public int getUnitsInt()
    {
        return unitsInt;
    }

}
