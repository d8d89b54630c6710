package beldetia.formats;

/**
 * Description of a file format: its name, a human readable description and
 * its file name extensions.
 *
 * @see MFileFormatUtil
 */
public class MFileFormat {

    private String name;
    private String description;
    private String[] extensions;
    /** Feature bits, selected by MFileFormatUtil.findFormats. */
    long flags;

    /**
     * Constructor for object instances.
     *
     * @param name The format name.
     * @param description The human readable description.
     * @param extensions The extensions, in lower case, without dot.
     * @param flags The feature bits.
     */
    public MFileFormat(String name, String description, String[] extensions,
            long flags) {
        this.name = name;
        this.description = description;
        this.extensions = extensions;
        // Read directly by MFileFormatUtil.findFormats, which matches against these bits.
        this.flags = flags;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return The extensions, in lower case, without dot.
     */
    public String[] getExtensions() {
        // The array itself is returned, so a caller changing it changes every later lookup of this
        // format.
        return extensions;
    }

}
