/*
 * Appends the one-letter dependence codes and their descriptions to two caller-supplied lists, in
 * parallel order, so each code lines up with its description.
 */
package com.garderel.database;

import java.util.ArrayList;
import java.util.Arrays;

public class DependenceTypesDB {

    public static void getCodes(ArrayList<String> keys, ArrayList<String> descriptions) {
        String[] codes = { "U", "F", "M", "A","S","N"};
        String[] descriptionValues = { "Unknown", "Foreshock", "Mainshock", "Aftershock", "Swarm", "None"};
        keys.addAll(Arrays.asList(codes));
        descriptions.addAll(Arrays.asList(descriptionValues));
    }
}
