/*
 * Checks ImageFileFilter against the four image formats of MFileFormatUtil (png, jpeg, bmp, gif):
 * one filter per format in table order, formats skipped when named in an exclusion set, acceptance
 * of directories and of files by extension regardless of case, and mapping between format names
 * and extensions in both directions.
 */
package beldetia.marvin.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class ImageFileFilterTest {

    private static final Set NONE = Collections.EMPTY_SET;
    /**
     * Excludes by format name, which drops both the jpg and jpeg extensions.
     */
    private static final Set NO_JPEG = Collections.singleton("jpeg");

    @Test
    public void oneFilterPerImageFormat() {
        ImageFileFilter[] all = ImageFileFilter.createAll(0, NONE);
        // Each description is the format description followed by its extensions as "*.ext" in
        // parentheses.
        String[] descriptions = {"PNG (*.png)", "JPEG (*.jpg *.jpeg)", "BMP (*.bmp)",
                "GIF (*.gif)"};
        assertEquals(descriptions.length, all.length);
        for (int i = 0; i < all.length; i++) {
            assertEquals(descriptions[i], all[i].getDescription());
        }
        ImageFileFilter[] some = ImageFileFilter.createAll(0, NO_JPEG);
        assertEquals(3, some.length);
        // With jpeg excluded the order is png, bmp, gif, so bmp sits at index 1.
        assertEquals("bmp", some[1].getFormat());
    }

    @Test
    public void acceptsDirectoriesAndMatchingNames() {
        ImageFileFilter jpeg = new ImageFileFilter("jpeg");
        // The temporary directory is accepted as a directory, whatever its name.
        assertTrue(jpeg.accept(new File(System.getProperty("java.io.tmpdir"))));
        assertTrue(jpeg.accept(new File("photo.JPG")));
        assertTrue(jpeg.accept(new File("photo.jpeg")));
        assertFalse(jpeg.accept(new File("photo.png")));
        assertFalse(jpeg.accept(null));
        // The filter's extension is the first one in the table, "jpg".
        assertEquals("jpg", jpeg.getExtension());
    }

    @Test
    public void mapsFormatsAndExtensions() {
        // Returns the first extension; gives null when the format is excluded or not in the table,
        // as for svg.
        assertEquals("jpg", ImageFileFilter.extensionFromFormat("jpeg", 0, NONE));
        assertNull(ImageFileFilter.extensionFromFormat("jpeg", 0, NO_JPEG));
        assertNull(ImageFileFilter.extensionFromFormat("svg", 0, NONE));
        assertEquals("jpeg", ImageFileFilter.formatFromExtension("JPEG", 0, NONE));
        assertEquals("gif", ImageFileFilter.formatFromExtension("gif", 0, NONE));
        // "jpg" maps to null because its format, jpeg, is excluded.
        assertNull(ImageFileFilter.formatFromExtension("jpg", 0, NO_JPEG));
        assertNull(ImageFileFilter.formatFromExtension(null, 0, NONE));
    }
}
