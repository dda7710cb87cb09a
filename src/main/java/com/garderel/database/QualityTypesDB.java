/*
 * Appends the nine quality codes and their descriptions to two caller-supplied lists,
 * index-aligned so keys.get(i) pairs with descriptions.get(i).
 */
package com.garderel.database;

import java.util.ArrayList;
import java.util.Arrays;

public class QualityTypesDB {

    public static void getCodes(ArrayList<String> keys, ArrayList<String> descriptions) {

        String[] codeArray = {"U", "C", "M", "P", "I", "A", "L", "R", "D"};
        String[] descriptionArray = {"Unknown", "Complete", "Majority", "Partial", "Initial", "Automatic", "Learner", "Reviewed", "Duty"};

        // Appends without clearing, so lists that already hold entries end up misaligned.
        keys.addAll(Arrays.asList(codeArray));
        descriptions.addAll(Arrays.asList(descriptionArray));
    }
}
