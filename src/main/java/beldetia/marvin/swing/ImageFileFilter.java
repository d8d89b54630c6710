package beldetia.marvin.swing;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * Chemical image file name filter. This class filters image files depending
 * on the file name's extension. Such types can be specified on creation time.
 * If the format has the '*' extension, every file is accepted.
 * <p>
 * The extensions and descriptions come from the formats found by
 * beldetia.formats.MFileFormatUtil.findFormats().
 *
 */
public class ImageFileFilter extends FileFilter {

    public static final int T_BITMAP = 1;
    public static final int T_VECTOR = 2;
    public static final int T_ALL = 3;

    /**
     * Parallel arrays: index i describes the same format in all three, in the order findFormats
     * returns them.
     */
    private static final String[] formatNames;
    private static final String[] formatDescriptions;
    private static final String[][] formatExtensions;

    static {
        MFileFormat[] fformats = MFileFormatUtil.findFormats(null,
                512L, 528L);
        int len = fformats.length;

        formatNames = new String[len];
        formatDescriptions = new String[len];
        formatExtensions = new String[len][];

        for (int i = 0; i < len; i++) {
            formatNames[i] = fformats[i].getName();
            formatDescriptions[i] = fformats[i].getDescription();
            formatExtensions[i] = fformats[i].getExtensions();
        }
    }

    private String[] extensions;
    private String description;
    private String format;

    /**
     * Constructor for object instances.
     *
     * @param format The image format to use the extensions of.
     */
    public ImageFileFilter(String format) {
        // format must match a found format name exactly, case included; otherwise description and
        // extensions stay null and building the description below throws a NullPointerException.
        this.format = format;

        extensions = null;
        description = null;

        for (int i = 0; i < formatNames.length; i++) {
            if (format.equals(formatNames[i])) {
                description = formatDescriptions[i];
                extensions = formatExtensions[i];

                break;
            }
        }

        // Set description to e.g.: "JPEG (*.jpg *.jpeg)"
        // (a format can have many extensions)
        StringBuffer sb = new StringBuffer(description);

        sb.append(" (");

        for (int i = 0; i < extensions.length; i++) {
            sb.append("*.");
            sb.append(extensions[i]);

            if (i < (extensions.length - 1)) {
                sb.append(' ');
            }
        }

        sb.append(')');
        this.description = sb.toString();

    }

    /*
     * Accepts a file based on the file extensions of the initialized
     * file filter.
     */
    @Override
    public boolean accept(File f) {
        if (f != null) {
            // Directories are always accepted so the chooser can still navigate.
            if (f.isDirectory()) {
                return true;
            }

            // Only the file name is lowercased, so stored extensions are expected in lower case.
            // The test is a plain suffix match without a dot, and "*" accepts any file.
            String name = f.getName().toLowerCase();

            for (int i = 0; i < extensions.length; i++) {
                String ext = extensions[i];

                if (name.endsWith(ext) || ext.equals("*")) {
                    return true;
                }

            }
        }

        // Reached for a null file or when no extension matches.
        return false;
    }

    /*
     * Returns the human readable description of this filter.
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Gets the format of this filter.
     */
    public String getFormat() {
        return format;
    }

    /**
     * Gets the extension of this filter.
     * @return The first extension in the array.
     */
    public String getExtension() {
        // Assumes the format lists at least one extension.
        return extensions[0];
    }

    /**
     * This is a factory method that creates all of the available image
     * file filters, except the disabled formats.
     *
     * @return The just created array of ImageFileFilter instances.
     */
    public static ImageFileFilter[] createAll(int featuresToDisable,
            Set disabledFormats) {
        // disabledFormats must not be null. Filters come in findFormats order.
        ArrayList list = new ArrayList();

        for (int i = 0; i < formatNames.length; i++) {
            String format = formatNames[i];

            if (!disabledFormats.contains(format)) {
                list.add(new ImageFileFilter(format));
            }
        }

        ImageFileFilter[] iff = new ImageFileFilter[list.size()];

        list.toArray(iff);

        return iff;
    }

    /**
     * Return the first extension of the format, or null if the format is
     * unknown or disabled.
     */
    public static String extensionFromFormat(String name, int featuresToDisable,
            Set disabledFormats) {
        // The name match is case-sensitive; the first match that is not disabled is returned.
        for (int i = 0; i < formatNames.length; i++) {

            // Check if format name matches
            if (formatNames[i].equals(name) &&
                    !disabledFormats.contains(formatNames[i])) {
                return formatExtensions[i][0];
            }
        }

        return null;
    }

    /**
     * Return the format name by extension.
     */
    public static String formatFromExtension(String extension,
            int featuresToDisable, Set disabledFormats) {
        if (extension == null) {
            return null;
        }

        // Only the input is lowercased, and the match is exact, so the extension is given without
        // its dot, e.g. "jpg". The first format in findFormats order that lists it and is not
        // disabled wins.
        extension = extension.toLowerCase();

        for (int format = 0; format < formatNames.length; format++) {
            for (int current = 0; current < formatExtensions[format].length;
                    current++) {

                if (formatExtensions[format][current].equals(extension) &&
                        !disabledFormats.contains(formatNames[format])) {
                    return formatNames[format];
                }
            }
        }

        return null;
    }

}
