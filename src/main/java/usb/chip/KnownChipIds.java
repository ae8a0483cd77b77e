/*
 * Holds a public, mutable list of fifteen identifier strings, each made of two decimal numbers
 * joined by an underscore, all with the same first number. The static initializer fills it once,
 * when the class is first loaded.
 */
package usb.chip;

import java.util.ArrayList;
import java.util.List;

public class KnownChipIds {
    public static List<String> knownIds = new ArrayList<>();

    static {
        knownIds.add("6790_29987");
        knownIds.add("6790_29986");
        knownIds.add("6790_21778");
        knownIds.add("6790_21795");

        knownIds.add("6790_21970");
        knownIds.add("6790_21971");
        knownIds.add("6790_21973");
        knownIds.add("6790_21976");

        knownIds.add("6790_21972");
        knownIds.add("6790_21975");
        knownIds.add("6790_21983");

        knownIds.add("6790_21974");

        knownIds.add("6790_21978");

        knownIds.add("6790_21979");

        knownIds.add("6790_21981");

    }
}
