package beldetia.formats;

import java.util.ArrayList;

/**
 * The table of known file formats.
 *
 * @see MFileFormat
 */
public class MFileFormatUtil {

    /** The image formats written through ImageIO. */
    private static final long F_IMAGE = 512L;

    /**
     * findFormats returns matches in this order. The first extension of each entry is the one
     * reported for the format, as "jpg" for jpeg.
     */
    private static final MFileFormat[] formats = {
        new MFileFormat("png", "PNG", new String[] {"png"}, F_IMAGE),
        new MFileFormat("jpeg", "JPEG", new String[] {"jpg", "jpeg"}, F_IMAGE),
        new MFileFormat("bmp", "BMP", new String[] {"bmp"}, F_IMAGE),
        new MFileFormat("gif", "GIF", new String[] {"gif"}, F_IMAGE)
    };

    /**
     * Finds the formats whose flags masked by mask equal flags.
     *
     * @param name The format name, or null for any name.
     * @param flags The required feature bits.
     * @param mask The feature bits to compare.
     * @return The formats found, in table order.
     */
    public static MFileFormat[] findFormats(String name, long flags,
            long mask) {
        ArrayList list = new ArrayList();

        for (int i = 0; i < formats.length; i++) {
            MFileFormat f = formats[i];

            // Only bits in mask are compared. A mask of 0 with flags 0 matches every entry. Flags
            // with a bit outside mask match nothing.
            if (((f.flags & mask) == flags) &&
                    ((name == null) || name.equals(f.getName()))) {
                list.add(f);
            }
        }

        MFileFormat[] found = new MFileFormat[list.size()];

        list.toArray(found);

        return found;
    }

}
