/*
 * Checks the protocol between ExportGraphics and a CallbackIface format: getGraphics2D asks
 * "getGraphics" once with the output stream, size and background and reuses the graphics it gets,
 * close passes that graphics in a "close" call, and whatever the callback writes ends up in
 * getOutputStream. With a null callback nothing is created or written.
 */
package beldetia.marvin.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ExportGraphicsTest {

    @Test
    public void asksTheCallbackOnceAndHandsItsGraphicsToClose() {
        final List<String> names = new ArrayList<String>();
        final List<Object> args = new ArrayList<Object>();
        CallbackIface format = new CallbackIface() {
            // Kept from the "getGraphics" call so the "close" call can write into the same stream.
            ByteArrayOutputStream stream;

            public Object callback(String name, Object arg) {
                names.add(name);
                args.add(arg);
                if (name.equals("getGraphics")) {
                    Object[] a = (Object[]) arg;
                    stream = (ByteArrayOutputStream) a[0];
                    Dimension size = (Dimension) a[1];
                    return new BufferedImage(size.width, size.height,
                            BufferedImage.TYPE_INT_RGB).createGraphics();
                }
                // One marker byte, 42, proves that close writes into the export's stream.
                stream.write(42);
                return null;
            }
        };
        Dimension size = new Dimension(4, 3);
        ExportGraphics export = new ExportGraphics(size, Color.WHITE);

        Graphics2D g = export.getGraphics2D(format);
        // The second call returns the cached graphics without a new callback, which is why names
        // holds only two entries.
        assertSame(g, export.getGraphics2D(format));
        export.close(format);

        assertEquals(java.util.Arrays.asList("getGraphics", "close"), names);
        // The argument array order is stream, size, background.
        assertArrayEquals(new Object[] {export.getOutputStream(), size, Color.WHITE},
                (Object[]) args.get(0));
        assertSame(g, args.get(1));
        assertArrayEquals(new byte[] {42}, export.getOutputStream().toByteArray());
    }

    @Test
    public void createsNothingWithoutCallback() {
        // Both the background and the callback are null.
        ExportGraphics export = new ExportGraphics(new Dimension(1, 1), null);
        assertNull(export.getGraphics2D(null));
        export.close(null);
        assertEquals(0, export.getOutputStream().size());
    }
}
