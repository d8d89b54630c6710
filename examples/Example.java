/*
 * Decodes the attribute tag in args[1] relative to a plain 24 point SansSerif base font, prints
 * its re-encoding, then draws a line of text in the decoded font and colour into the image file
 * named by args[0]. A frame shows three components built from one shared "Bold" action, seeded
 * from the font's bold state. The anonymous CallbackIface is the image format for ExportGraphics:
 * its "getGraphics" call creates and fills the image and keeps the target stream, and its next
 * call disposes the graphics and encodes the image into that stream. The calls must run in order
 * getGraphics2D, close, then getOutputStream.
 */
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.ActionCheckBox;
import beldetia.marvin.swing.ActionToggleButton;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.swing.ImageFileFilter;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;

/**
 * Decodes a text attribute tag, shows action components for its bold state and draws a line of
 * text in its font and colour into an image file. Usage: see README.md.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        MFont base = new MFont("SansSerif-PLAIN-24");
        // The previous attributes are DEFAULT, so the tag alone sets the result; the creator
        // lambda builds an MFont from the decoded family, style and size.
        MTextAttributes attributes = MTextAttributes.DEFAULT.decode(args[1], base,
                (family, style, size) -> new MFont(family, style, size));
        // A null previous value makes encode write every attribute the tag set, not only those
        // that differ from earlier attributes.
        System.out.println(attributes.encode(base, null));
        // The base font is null when the tag sets no font (or font=DEFAULT), so drawing then falls
        // back to the plain base.
        MFont font = attributes.getBaseFont() != null ? attributes.getBaseFont() : base;

        Action bold = new AbstractAction("Bold") {
            public void actionPerformed(ActionEvent e) {
                // Boolean.TRUE.equals counts null and any non-Boolean value as false, so the first
                // click always selects; the components follow the "selected" property.
                putValue("selected", !Boolean.TRUE.equals(getValue("selected")));
            }
        };
        // Seeds the shared state before the components are built, so all three start matching the
        // font.
        bold.putValue("selected", font.isBold());
        JFrame frame = new JFrame("Example");
        frame.setLayout(new FlowLayout());
        frame.add(new ActionButton(bold));
        frame.add(new ActionCheckBox(bold));
        frame.add(new ActionToggleButton(bold));
        frame.pack();
        frame.setVisible(true);
        File out = new File(args[0]);
        String name = out.getName();
        // Without a dot, lastIndexOf gives -1 and the whole name is taken as the extension; the
        // empty set excludes no format, and null comes back for an unknown extension.
        String format = ImageFileFilter.formatFromExtension(
                name.substring(name.lastIndexOf('.') + 1), 0, Collections.EMPTY_SET);
        if (format == null) {
            System.err.println("Unknown image format: " + name);
            System.exit(1);
        }

        // image and stream carry state from the "getGraphics" call to the later call, which relies
        // on both being set.
        CallbackIface imageFormat = new CallbackIface() {
            private BufferedImage image;
            private ByteArrayOutputStream stream;
            public Object callback(String call, Object arg) {
                if (call.equals("getGraphics")) {
                    Object[] a = (Object[]) arg;
                    stream = (ByteArrayOutputStream) a[0];
                    Dimension size = (Dimension) a[1];
                    // TYPE_INT_RGB has no alpha, so the background colour from a[2] is filled over
                    // the whole image first.
                    image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = image.createGraphics();
                    g.setColor((Color) a[2]);
                    g.fillRect(0, 0, size.width, size.height);
                    return g;
                }
                ((Graphics2D) arg).dispose();
                try {
                    // ImageIO.write returns false when no writer exists for the format; it becomes
                    // an exception, wrapped unchecked because callback cannot throw IOException.
                    if (!ImageIO.write(image, format, stream)) {
                        throw new IOException("No image writer for " + format);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return null;
            }
        };
        // A 320 by 60 white canvas; the drawn text sits at x 10, baseline 40.
        ExportGraphics export = new ExportGraphics(new Dimension(320, 60), Color.WHITE);
        Graphics2D g = export.getGraphics2D(imageFormat);
        // A null foreground means the tag set no colour, so black is used.
        g.setColor(attributes.getForeground() != null ? attributes.getForeground() : Color.BLACK);
        g.setFont(font.getAWTFont());
        g.drawString("Text attributes", 10, 40);
        // Triggers the callback's second call, which encodes the image into the export's byte
        // stream.
        export.close(imageFormat);
        try (FileOutputStream file = new FileOutputStream(out)) {
            // Copies the buffered bytes to the file only after close, when encoding has finished.
            export.getOutputStream().writeTo(file);
        }
        System.out.println(out.getPath());
        // The frame is shown only for the duration of the export and released afterwards.
        frame.dispose();
    }
}
