/*
 * Maps phase names to numeric codes and back using two parallel arrays, where entry i of the name
 * table pairs with entry i of the code table. getNumber does a case-insensitive linear search and
 * returns 0 for unknown names, which Arrival.parse treats as rejection. P and S wave tests then
 * classify phases by code range.
 */
package com.garderel.seismology;

import java.util.HashMap;

public class ArrivalNumbers {
     /**
      * A negative code marks an entry that getPhases leaves out. getNumber reports its absolute
      * value, so PHI reads as 20, the same as PEI.
      */
     static final int[] fNums = {2, 10, 11, 12, 202, 18, 13, 14, 15, 16, 17, 20, -20, 21,
        50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67,
        100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115,116,117,
        200, 201, 203, 204, 205};
     static final String[] fArrs = {"T","MAX", "PMAX", "SMAX", "AML", "IVmB_BB", "S-Amp", "IVMs_BB", "F","FIN", "DUR", "PEI", "PHI", "MMI",
         // DO NOT CHANGE ORDER - MUST MATCH fNums[]
        "P", "PG", "PGBS", "PGZS", "PGCS", "PGMS","P1", "PZ", "P2", "PN", "PBP", "PZP", "PCP", "PMP",
        "PBS", "PZS", "PCS",  "PMS",
        "S", "SG", "SGBP", "SGZP", "SGCP", "SGMP","S1", "SZ", "S2", "SN", "SBS", "SZS", "SCS", "SMS",
        "SBP", "SZP", "SCP",  "SMP",
        "S-P",
        "LG", "X","BROAD","E"};

    /**
     * Example: " pg " is trimmed and upper-cased to "PG", which matches the sixteenth entry and
     * returns 51.
     */
    public static short getNumber(String arrival){
        String arr = arrival.toUpperCase().trim();
        for(int i = 0; i < fArrs.length; i++){
            if(arr.equals(fArrs[i].toUpperCase()))
                return (short)Math.abs(fNums[i]);
        }
        return 0;
    }

    /**
     * The first match wins, so 20 yields PEI, not PHI. An unknown code becomes up to two
     * characters, num % 256 first and then num / 256, each skipped when zero; 0 gives "?".
     */
    public static String getText(int num){
        for(int i = 0; i < fNums.length; i++){
            if(num == fNums[i])return fArrs[i];
        }
            // couldn't find it, so create it.
             String name = "";
          int ascii1 = num % 256;
          int ascii2 = num / 256;
            if (ascii1 != 0)
            {
                char char1 = (char)ascii1;
                name = name + char1;
            }
            if (ascii2 != 0)
            {
                char char2 = (char)ascii2;
                name += char2;
            }
            if (name.length() > 0)
            {
               return name;
            }
         return "?";
        }

    /**
     * @return returns a Hash of phase text to number
     */
    public static HashMap<String, Integer> getPhases(){
        // Only positive codes are included, so PHI is absent. Keys keep their table spelling
        // rather than being upper-cased.
        HashMap<String, Integer> hash = new HashMap<String, Integer>(40);
        for(int i = 0; i < fArrs.length; i++){
            if(fNums[i] > 0) hash.put(fArrs[i], fNums[i]);
        }
        return hash;
    }
    /**
     * Recognizes any of the P or S phases, or S-P.
     */
    public static boolean isPS(String phase){
        // S-P is listed separately because its code, 200, lies outside both the P and S ranges.
        return ArrivalNumbers.isPWave(phase) || ArrivalNumbers.isSWave(phase)|| phase.equalsIgnoreCase("S-P");
    }
    public static boolean isPWave(String phase) {
        short number = ArrivalNumbers.getNumber(phase);
        return ArrivalNumbers.isPWave( number);
    }
    public static boolean isPWave(int number) {
        // Codes 50 to 98 count as P phases; the table itself uses 50 to 67.
        if (number >=50 && number  < 99){
            return true;
        }
         return false;
    }

    public static boolean isSWave(String phase) {
        short number = ArrivalNumbers.getNumber(phase);
        return ArrivalNumbers.isSWave( number);
    }

     public static boolean isSWave(int number) {
        // Codes 100 to 148 count as S phases; the table itself uses 100 to 117.
        if (number >=100 && number  < 149){
            return true;
        }
         return false;
    }
}
