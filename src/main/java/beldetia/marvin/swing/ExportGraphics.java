package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;

/**
 * A class that handle the AbstractSubFormat.getGraphics() and
 * AbstractSubFormat.close() calls. This class is part of the implementation,
 * so the functionality is subject to change!
 *
 */
public class ExportGraphics {

    private Graphics2D graphics2D = null;
    private ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    private Dimension size;
    private Color background;

    /**
     * Constructor for object instances.
     *
     * @param size The output's size.
     * @param background The background colour.
     */
    public ExportGraphics(Dimension size, Color background) {
        this.size = size;
        this.background = background;
    }

    /**
     * @return The output stream holding the data.
     */
    public ByteArrayOutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * This method calls the caller format's getGraphics() using the the given
     * call back interface to get a Graphics2D instance. The calls are executed
     * only once, next calls will return with the previously created instance.
     * @param cb The call back interface of the format.
     * @return A graphics2D instance.
     */
    public Graphics2D getGraphics2D(CallbackIface cb) {
        // Created at most once. Later calls, or a null callback, return the existing instance,
        // which stays null until a callback supplies one.
        if ((graphics2D == null) && (cb != null)) {
            Object[] args = new Object[3];

            // The "getGraphics" callback receives its arguments in this order: stream, size,
            // background.
            args[0] = outputStream;
            args[1] = size;
            args[2] = background;
            graphics2D = (Graphics2D) cb.callback("getGraphics", args);
        }

        return graphics2D;
    }

    /**
     * This method calls the caller format's close() method.
     * @param cb The call back interface of the format.
     */
    public void close(CallbackIface cb) {
        if (cb != null) {
            // getGraphics2D(cb) creates the graphics first if none exists yet, so close receives
            // what getGraphics returned.
            cb.callback("close", getGraphics2D(cb));
        }
    }

}
