package icecube.display;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;

/**
 * Finds font names available on this machine.
 */
public class FontFinder {

    /**
     * Returns the name of a Lucida Sans Regular font if the machine has one, else the logical
     * font "SansSerif", which every Java runtime provides.
     */
    public static String findLucidaSansRegular() {
        List names = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getAvailableFontFamilyNames());
        String[] candidates = { "Lucida Sans Regular", "Lucida Sans", "LucidaSans" };
        for (int i = 0; i < candidates.length; i++)
            if (names.contains(candidates[i])) return candidates[i];
        return "SansSerif";
    }
}
