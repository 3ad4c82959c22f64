/*
 * Converts a comma-separated "r,g,b" string, given directly or read from the DefaultBackground or
 * DefaultForeground system property, into an AWT Color, or null when it is missing or malformed.
 */
package cnt.forcom.utils;

import java.awt.Color;

public class ColorConverter {

    public static Color getDefaultBackground() {
        return getColor(System.getProperty("DefaultBackground"));
    }

    public static Color getDefaultForeground() {
        return getColor(System.getProperty("DefaultForeground"));
    }
    
    public static Color getColor(String rgb) {
        if (rgb == null)
            return null;

        String[] rgbStr = rgb.split("\\,");

        try {
            // Exactly three parts are needed, so "10,20" yields null; a part that isn't a plain
            // integer, such as " 20", or a component outside 0–255 throws inside the try and also
            // yields null.
            if (rgbStr.length != 3)
                return null;
            return new Color(Integer.parseInt(rgbStr[0]), Integer.parseInt(rgbStr[1]), Integer.parseInt(rgbStr[2]));
        } catch (Exception e) {
            return null;
        }
    }

}
