package beldetia.marvin.util;

import java.awt.Font;

/**
 * Graphics utilities.
 *
 */
public class GraphicsUtil {

    /**
     * @return The family name of the font.
     */
    public static String getFontFamily(Font font) {
        return font.getFamily();
    }

    /**
     * @return The fractional point size of the font.
     */
    public static float getSizeFloat(Font font) {
        return font.getSize2D();
    }

    /**
     * Creates a font of the given family and style at a fractional size.
     */
    public static Font newFont(String family, int style, float size) {
        // The Font constructor takes only an int size, so a size of 1 is derived to the float
        // size. A direct 10.5 would give 10.
        return new Font(family, style, 1).deriveFont(size);
    }

}
