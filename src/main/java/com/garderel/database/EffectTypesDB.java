/*
 * Appends nine one-letter effect codes and their descriptions to two caller-supplied lists in
 * parallel order, so each code lines up with its text, for example K with People Killed.
 */
package com.garderel.database;

import java.util.ArrayList;
import java.util.Arrays;

public class EffectTypesDB {

    public static void getCodes(ArrayList<String> keys, ArrayList<String> descriptions) {
        String[] codes = { "U", "N", "F", "I", "K", "D", "S", "T", "B"};
        String[] descriptionValues = { "Unknown" , "None", "Felt", "Injuries", "People Killed", "Damage", "Surface Faulting", "Uplift or Subsidence", "Fault & Uplift/Subs"};
        keys.addAll(Arrays.asList(codes));
        descriptions.addAll(Arrays.asList(descriptionValues));
    }
}
