package beldetia.struc.graphics;

import java.awt.Color;
import java.awt.Font;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;

/**
 * Class for storing attributes of superscripted strings.<br>
 *
 * <p>Controlled vocabulary for formatting text:<br>
 * <ul>
 * <li><code>{size=<i>fontsize</i>}</code>: change font size
 * <li><code>{bold}</code> or <code>{nobold}</code>: turn font style bold
 * <li><code>{italic}</code> or <code>{noitalic}</code>: turn font style italic
 * <li><code>{font=<i>name</i>}</code> or <code>{font=DEFAULT}</code>: turn
 * on/off a specific font
 * <li><code>{fg=#<i>RRGGBB</i>}</code> or <code>{fg=DEFAULT}</code>: turn on/off
 * foreground color
 * <li><code>{subL=<i>value</i>}</code>: turn on/off subscript
 * <li><code>{scale=<i>value</i>}</code>: define the size of the string in
 * relation to the normal font size
 * <li><code>{dx=<i>value</i>}</code>: x offset of string
 * <li><code>{dy=<i>value</i>}</code>: y offset of string
 * </ul>
 * </p>
 *
 * @jchem.tag.exclude
 */
public class MTextAttributes implements Externalizable {
    private static final long serialVersionUID = 6561552003080652755L;

    /**
     * The default attributes.
     */
    public static final MTextAttributes DEFAULT =
        new MTextAttributes(0, 0, null, null, 1, 0, 0);

    /** Subscript levels are affected. */
    public static final int A_SUBLEVEL = 1;

    /** The foreground is affected. */
    public static final int A_FOREGROUND = 2;

    /** The font is affected. */
    public static final int A_FONT = 4;

    /** The font family name is affected. */
    public static final int A_FONTFAMILY = 8;

    /** The font size is affected. */
    public static final int A_FONTSIZE = 16;

    /** The font style is affected. */
    public static final int A_BOLD = 32;

    /** The font style is affected. */
    public static final int A_ITALIC = 64;

    /** All the font related attributes are affected. */
    public static final int A_FONT_BITS = A_FONT | A_FONTFAMILY | A_FONTSIZE |
                                          A_BOLD | A_ITALIC;

    /** The size of the string in relation with the size of the normal font. */
    public static final int A_SCALE = 128;

    /** The x offset of string */
    public static final int A_DX = 256;

    /** The y offset of string */
    public static final int A_DY = 512;

    /** All the attributes are affected. */
    public static final int A_ALL = A_SUBLEVEL | A_FOREGROUND | A_FONT |
                                    A_FONT_BITS | A_SCALE | A_DX | A_DY;

    public static final double DEFAULT_SUPERSCRIPT_SCALE = 0.7d;

    public static final double DEFAULT_SUPERSCRIPT_DELTAY = 0.6d;

    public static final int DEFAULT_SUPERSCRIPT_SUBLEVEL = 1;


    private int set = 0;

    private byte subLevel = 0;

    private Color foreground = null;

    private MFont baseFont = null;

    private double scale = 1;

    private double dx = 0;

    private double dy = 0;


    /**
     * Creates a new MTextAttributes object.
     *
     * @param set     show the affected attributes
     * @param subLevel
     * @param foreground
     * @param baseFont
     * @param scale
     * @param dx display property
     * @param dy display property
     */
    public MTextAttributes(int set, int subLevel, Color foreground,
                           MFont baseFont, double scale, double dx, double dy) {
        this.set = set;
        this.subLevel = (byte)subLevel;
        this.foreground = foreground;
        this.baseFont = baseFont;
        this.scale = scale;
        this.dx = dx;
        this.dy = dy;
    }

    /**
     * Creates default attributes. Used by deserialization.
     */
    public MTextAttributes() {
    }

    /**
     * Decodes the string. A string not enclosed in '{' and '}' leaves the
     * default attributes; values that cannot be read lead to
     * an IllegalArgumentException with a descriptive error text.
     *
     * @param s
     * @param baseFont default font
     * @param fontCreator used to replace created baseFont
     * @param f
     */
    private MTextAttributes(String s, MFont baseFont, MFontCreator fontCreator,
                           MTextAttributes f) throws IllegalArgumentException {
        // Without braces every field keeps its initializer, so the result equals the default state
        // rather than a copy of f.
        if (!s.startsWith("{") || !s.endsWith("}")) {
            return;
        }

        // Strips the enclosing braces and splits on commas, so a value cannot itself contain a
        // comma; "{}" yields no tokens and just copies the previous state.
        StringTokenizer st = new StringTokenizer(s.substring(1, s.length() -
                1), ",");

        // Decoding is incremental: each token modifies the state inherited from f, so an encoded
        // tag only needs to list what differs from the previous attributes.
        this.set = f.getSet();
        this.foreground = f.getForeground();
        this.subLevel = f.getSubLevel();
        this.scale = f.getScale();
        // dy is not inherited from f, so it stays 0 unless this tag carries its own dy token.
        this.dx = f.getDx();
        // Font components start from f's font, or from baseFont when f has none; baseFont must be
        // non-null in that case or getFamily throws.
        MFont startFont = f.getBaseFont();
        if (startFont == null) {
            startFont = baseFont;
        }
        String fontfamily = startFont.getFamily();
        int style = startFont.getStyle();
        double size = startFont.getSizeDouble();

        while (st.hasMoreTokens()) {
            String v = st.nextToken();
            if (v.startsWith("subL=")) {
                v = v.substring(5);
                try {
                    subLevel = Byte.parseByte(v);
                    set |= A_SUBLEVEL;
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException(
                            "Cannot read "+v);
                }
            } else if (v.startsWith("fg=DEFAULT")) {
                foreground = null;
                set &= ~A_FOREGROUND;
            } else if (v.startsWith("fg=#")) {
                v = v.substring(4);
                int rgb = 0;
                try {
                    // The value is parsed as hexadecimal RGB, for example "ff0000" gives 16711680,
                    // which Color(int) reads as opaque red.
                    rgb = Integer.parseInt(v, 16);
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException(
                            "Cannot read font size: " + v);
                }
                foreground = new Color(rgb);
                set |= A_FOREGROUND;
            } else if (v.startsWith("font=DEFAULT")) {
                fontfamily = null;
                style = 0;
                size = 0;
                // Clearing all font bits together with zeroed family, style and size means no font
                // is built below unless later tokens set one.
                set &= ~A_FONT_BITS;
            } else if (v.startsWith("font=")) {
                fontfamily = v.substring(5);
                set |= A_FONTFAMILY;
            } else if (v.equals("bold")) {
                style |= Font.BOLD;
                set |= A_BOLD;
            } else if (v.equals("nobold")) {
                style &= ~Font.BOLD;
                set &= ~A_BOLD;
            } else if (v.equals("italic")) {
                style |= Font.ITALIC;
                set |= A_ITALIC;
            } else if (v.equals("noitalic")) {
                style &= ~Font.ITALIC;
                set &= ~A_ITALIC;
            } else if (v.startsWith("size=")) {
                try {
                    size = Double.valueOf(v.substring(5)).doubleValue();
                    set |= A_FONTSIZE;
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException("Cannot read " + v);
                }
            } else if (v.startsWith("scale=")) {
                try {
                    scale = Double.valueOf(v.substring(6)).doubleValue();
                    set |= A_SCALE;
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException("Cannot read " + v);
                }
            } else if (v.startsWith("dx=")) {
                v = v.substring(3);
                try {
                    dx = Double.valueOf(v).doubleValue();
                    set |= A_DX;
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException(
                            "Cannot read " + v);
                }
            } else if (v.startsWith("dy=")) {
                v = v.substring(3);
                try {
                    dy = Double.valueOf(v).doubleValue();
                    set |= A_DY;
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException(
                            "Cannot read " + v);
                }
            }
        }

        // A font is only created when some component differs from zero or null; missing family and
        // size are filled from baseFont, so baseFont must be non-null here.
        if (fontfamily != null || style != 0 || size != 0) {
            String fontname = baseFont.getFamily();
            if (fontfamily == null) {
                fontfamily = fontname;
            }
            if (size == 0) {
                size = baseFont.getSizeDouble();
            }
            // The creator lets equal fonts be shared instead of building a new MFont per tag.
            this.baseFont = fontCreator.reuseFont(fontfamily, style, size);
        }
    }

    /**
     * Gets the 'set' field containing the set and changed attributes.
     *
     * @return the 'set' field
     */
    public int getSet() {
        return set;
    }

    /**
     * Decodes the superscript text attributes from the string.
     *
     * @param s a string possibly containing encoded superscript text
     *          attributes
     * @param baseFont default font
     * @param fontCreator interface for reusing fonts
     * @return decoded superscript text attributes
     * @throws IllegalArgumentException if s cannot be decoded as a MTextAttributes object
     */
    public MTextAttributes decode(String s,
                                   MFont baseFont,
                                   MFontCreator fontCreator)
            throws IllegalArgumentException {
        return new MTextAttributes(s, baseFont, fontCreator, this);
    }


    /**
     * Gets the sub/superscript level.
     *
     * @return the sub/superscript level
     */
    public byte getSubLevel() {
        return subLevel;
    }

    /**
     * Gets the foreground color.
     *
     * @return the foreground color or null for the default
     * color defined by the MDrawContext
     */
    public Color getForeground() {
        return foreground;
    }

    /**
     * Gets the font, but return null when needs to be replaced with default.
     *
     * @return the baseFont the font or null when needs to be replaced with default
     */
    public MFont getBaseFont() {
        return baseFont;
    }

    /**
     * Gets the font family, returns null when needs to be replaced with default.
     *
     * @return the font family if not null
     */
    public String getFontFamily() {
        // The family is only reported when a font or family bit is set, so a font carried only for
        // size or style yields null here.
        if ((set & (A_FONT | A_FONTFAMILY)) != 0 && baseFont != null) {
            return baseFont.getFamily();
        }
        return null;
    }

    /**
     * Gets the scale.
     *
     * @return the scale
     */
    public double getScale() {
        return scale;
    }

    /**
     * Gets the dx property.
     *
     * @return the dx property
     */
    public double getDx() {
        return dx;
    }

    /**
     * Gets the dy property.
     *
     * @return the dy property
     */
    public double getDy() {
        return dy;
    }

    /**
     * Returns true when tag can be omitted.
     *
     * @return true when tag can be omitted
     */
    public boolean isDefault() {
        // Scale is not checked, so attributes that differ only in scale still count as default.
        return (subLevel == 0 && foreground == null && baseFont == null &&
                dx == 0 && dy == 0);
    }

    public boolean isFontDefault(MFont baseFont) {
        // working with parent baseFont
        return this.baseFont == null ||
                objectsEqual(this.baseFont, baseFont);
    }

    public boolean isFontRegular() {
        // working with parent baseFont
        return baseFont == null || baseFont.getStyle() == Font.PLAIN;
    }


    /**
     * Same as encode(null, null)
     */
    public String toString() {
        return encode(null, null);
    }

    /**
     * Supplies the font instances used by decoding and combining, allowing equal fonts to be
     * reused.
     */
    public static interface MFontCreator {
        public MFont reuseFont(String family, int style, double size);
    }

    /**
     * Encodes the attributes
     *
     * @param baseFont the base font for encoding
     * @param previous the attributes after which these attributes are encoded
     * @return the encoded attributes starts with a '{' and ends with '}'
     */
    public String encode(MFont baseFont, MTextAttributes previous) {
        String fontfamily;
        int fontstyle;
        double fontsize;

        final Color fg = getForeground();
        final MFont bf = getBaseFont();

        // These start from the defaults, so with a null previous every non-default value is
        // written.
        byte fSubLevel = 0;
        Color fFg = null;
        MFont fBf = null;
        double fScale = 1.0;
        double fDx = 0;

        final StringBuffer sb = new StringBuffer("{");
        boolean needSeparator = false;

        if (previous != null) {
            fSubLevel = previous.getSubLevel();
            fFg = previous.getForeground();
            fBf = previous.getBaseFont();
            fScale = previous.getScale();
            fDx = previous.getDx();
        }

        if (getSubLevel() != fSubLevel) {
            if (needSeparator) {
                sb.append(",");
            }
            sb.append("subL=" + getSubLevel());

            needSeparator = true;
        }

        if (!objectsEqual(fg, fFg)) {
            if (needSeparator) {
                sb.append(",");
            }

            if (fg == null) {
                sb.append("fg=DEFAULT");
            } else {
                sb.append("fg=#");

                // Alpha is masked off and the hex is left-padded to six digits, e.g. RGB 0x00ff00
                // gives "ff00" padded to "00ff00", which the decoder reads back.
                final String toHexa = Integer.toString(fg.getRGB() & 0xffffff, 16);
                final String fillZeros = "00000" + toHexa;
                sb.append(fillZeros.substring(fillZeros.length() - 6,
                                              fillZeros.length()));
            }

            needSeparator = true;
        }

        // With a null baseFont and previous, every font component compares against null, PLAIN and
        // 0, so family, set styles and size are all written.
        if (!objectsEqual(bf, fBf)) {
            font:
            {
                if (bf == null) {
                    if (needSeparator) {
                        sb.append(",");
                    }

                    sb.append("font=DEFAULT");

                    needSeparator = true;

                    break font;
                }

                // Font components are compared with the previous font, or else the given base
                // font, so only changed components are written.
                fontfamily = null;
                fontstyle = Font.PLAIN;
                fontsize = 0;

                if (fBf != null) {
                    fontfamily = fBf.getFamily();
                    fontstyle = fBf.getStyle();
                    fontsize = fBf.getSizeDouble();
                } else if (baseFont != null) {
                    fontfamily = baseFont.getFamily();
                    fontstyle = baseFont.getStyle();
                    fontsize = baseFont.getSizeDouble();
                }

                if (!objectsEqual(bf.getFamily(), fontfamily)) {
                    if (needSeparator) {
                        sb.append(",");
                    }

                    sb.append("font=");
                    sb.append(bf.getFamily());

                    needSeparator = true;
                }

                final int style = bf.getStyle();

                // XOR isolates the bits that differ; a change is written as bold or nobold
                // depending on this font's state.
                if (((style ^ fontstyle) & Font.BOLD) != 0) {
                    if (needSeparator) {
                        sb.append(",");
                    }

                    sb.append(((style & Font.BOLD) != 0)
                              ? ("bold") : ("nobold"));

                    needSeparator = true;
                }

                if (((style ^ fontstyle) & Font.ITALIC) != 0) {
                    if (needSeparator) {
                        sb.append(",");
                    }

                    sb.append(((style & Font.ITALIC) != 0)
                              ? ("italic") : ("noitalic"));

                    needSeparator = true;
                }

                final double size = bf.getSizeDouble();

                // Sizes are compared exactly; sizeToString gives the text that the decoder parses
                // back as a double.
                if ((size != fontsize)) {
                    if (needSeparator) {
                        sb.append(",");
                    }

                    sb.append("size=");
                    sb.append(MFont.sizeToString(size));

                    needSeparator = true;
                }
            }
        }

        if (getScale() != fScale) {
            if (needSeparator) {
                sb.append(",");
            }

            sb.append("scale=" + getScale());

            needSeparator = true;
        }

        if (getDx() != fDx) {
            if (needSeparator) {
                sb.append(",");
            }

            sb.append("dx=" + getDx());

            needSeparator = true;
        }

        // dy is compared with 0 rather than with previous, matching decoding, where dy is never
        // inherited.
        if (getDy() != 0) {
            if (needSeparator) {
                sb.append(",");
            }

            sb.append("dy=" + getDy());

            needSeparator = true;
        }

        // With no differences the result is "{}", which decodes to the previous state.
        sb.append("}");

        return sb.toString();
    }

    /**
     * This method is used for optimization only. It is possible that two MTextAttributes
     * are equalsNext each other even though the representation is not so.
     */
    public boolean equalsNext(MTextAttributes f) {
        boolean fontSame = (objectsEqual(this.baseFont, f.baseFont));

        // if no font is defined but the other is then ... everything is OK
        // if both fonts are defined the difference between the two can be tested
        if (!fontSame) {
            // A missing font on one side is acceptable only when the other side's font is just
            // carried along, with none of its font bits set.
            if (this.baseFont == null && f.baseFont != null) {
                // ok if f has no font bits set
                fontSame = ((f.set & A_FONT_BITS) == 0);
            } else if (this.baseFont != null && f.baseFont == null) {
                // ok if this has no font bits set
                fontSame = ((this.set & A_FONT_BITS) == 0);
            }
        }

        // dy is not compared, only required to be unset on f
        return (this.subLevel == f.subLevel &&
            objectsEqual(this.foreground, f.foreground) &&
            fontSame && this.scale == f.scale &&
            this.dx == f.dx && f.dy == 0);
    }


    /**
     * this == f means the same visual appearance
     */

    public boolean equals(MTextAttributes f) {
        // Compares visible values only; the set bits are ignored.
        return f == this ||
            (f != null && subLevel == f.subLevel &&
            objectsEqual(foreground, f.foreground) &&
            objectsEqual(baseFont, f.baseFont) &&
            scale == f.scale && dx == f.dx && dy == f.dy);
    }

    /**
     * equals implemented
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o instanceof MTextAttributes) {
            return equals((MTextAttributes) o);
        }
        return false;
    }

    /**
     * Hash code consistent with equals, from the values that it compares but the doubles.
     */
    public int hashCode() {
        return (subLevel * 31 + (foreground != null ? foreground.hashCode() : 0)) * 31 +
            (baseFont != null ? baseFont.hashCode() : 0);
    }

    /**
     * Tests whether these attributes (this) are compatible with the requested
     * previous (f). if origF is null then the sub level of this is compared
     * directly with that of f; baseFont completes missing font values.
     *
     */
    public boolean isCompatible(MTextAttributes f, MTextAttributes origF,
                                MFont baseFont) {
        final int set = f.getSet();
        // items which should be set

        checks:
        {
            if ((set & A_SUBLEVEL) != 0) { // sub level
                if (origF == null) { // base f is not defined
                    if (subLevel != f.subLevel) {
                        break checks;
                    }
                } else { // base attributes are present
                    // With origF present the sub level of f is checked against origF, and
                    // this's own level is not used.
                    if (f.subLevel != origF.subLevel) {
                        break checks;
                    }
                }
            }

            if ((set & A_FOREGROUND) != 0) { // foreground color
                if (!objectsEqual(foreground, f.foreground)) {
                    break checks;
                }
            }

            if ((set & A_FONT) != 0) { // font
                if (!objectsEqual(this.baseFont, f.baseFont)) {
                    break checks;
                }
            }

            if ((set & A_FONTFAMILY) != 0) { // font family
                // A missing font on either side is replaced by baseFont, the effective font
                // used for drawing.
                if (this.baseFont == null) {
                    if (f.baseFont != null && !sameFamily(f.baseFont, baseFont)) {
                        break checks;
                    }
                } else if (f.baseFont != null) {
                    if (!sameFamily(this.baseFont, f.baseFont)) {
                        break checks;
                    }
                } else {
                    if (!sameFamily(this.baseFont, baseFont)) {
                        break checks;
                    }
                }
            }

            if ((set & A_FONTSIZE) != 0) { // font size
                final MFont font2 = (f.baseFont == null) ? baseFont : f.baseFont;

                if (this.baseFont == null && !sameSize(font2, baseFont)) {
                    break checks;
                } else if (this.baseFont != null && !sameSize(this.baseFont, font2)) {
                    break checks;
                }
            }

            if ((set & A_BOLD) != 0) { // font bold
                // A missing font on f counts as plain, so a null font on this fails if f is
                // bold.
                final int fontStyle = (f.baseFont == null)
                                     ? Font.PLAIN : f.baseFont.getStyle();
                final boolean s = (fontStyle & Font.BOLD) != 0;

                if (this.baseFont == null && s) {
                    break checks;
                } else if (this.baseFont != null && this.baseFont.isBold() != s) {
                    break checks;
                }
            }

            if ((set & A_ITALIC) != 0) { // font italic
                final int fontStyle = (f.baseFont == null)
                                     ? Font.PLAIN : f.baseFont.getStyle();
                final boolean t = (fontStyle & Font.ITALIC) != 0;

                if (this.baseFont == null && t) {
                    break checks;
                } else if (this.baseFont != null && this.baseFont.isItalic() != t) {
                    break checks;
                }
            }

            if ((set & A_SCALE) != 0) { // scale size
                if (scale != f.scale) {
                    break checks;
                }
            }

            if ((set & A_DX) != 0) { // dx
                if (dx != f.dx) {
                    break checks;
                }
            }

            if ((set & A_DY) != 0) { // dy
                if (dy != f.dy) {
                    break checks;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns an MTextAttributes object which is the supremum of 'this' and the
     * argument compatible. The return value can be this.
     * If no effective change can be reached MTextAttributes.DEFAULT is
     * returned.
     *
     * <p>be careful calling this method to find out whether a text must be
     * partitioned because irrelevant items can exist.</p>
     *
     * @param compatible the formatting features with which the intersection is
     *                   computed
     * @param baseFont   the baseFont with which empty values are completed
     * @return the combined attributes
     */
    public MTextAttributes getCompatibleAttributes(
        MTextAttributes compatible, MFont baseFont,
        MFontCreator fontCreator, final int additionalSet) {
        byte realSubLevel;
        Color realForeground;
        MFont realBaseFont = null;
        double realScale = 1.0;

        double realDx = 0;
        double realDy = 0;

        int realSet = compatible.getSet() | additionalSet;

        if (this.subLevel == compatible.subLevel) {
            realSubLevel = this.subLevel;
        } else {
            // For differing sub levels, the one nearer the baseline is chosen and the bit
            // is dropped, e.g. 1 and -2 give 1.
            if (Math.abs(this.subLevel) < Math.abs(compatible.subLevel)) {
                realSubLevel = this.subLevel;
            } else {
                realSubLevel = compatible.subLevel;
            }

            realSet &= ~A_SUBLEVEL;
        }

        if ((realSet & A_FOREGROUND) != 0) {
            if ((objectsEqual(this.foreground, compatible.foreground))) {
                realForeground = this.foreground;
            } else {
                realSet &= ~A_FOREGROUND;
                realForeground = null;
            }
        } else {
            realForeground = null;
        }

        if ((realSet & A_FONT) != 0) {
            if ((objectsEqual(this.baseFont, compatible.baseFont))) {
                // Agreeing fonts keep A_FONT, which stops the rebuild below.
                realSet |= A_FONT;
                realBaseFont = this.baseFont;
            } else {
                realSet &= ~A_FONT;
                realBaseFont = null;
            }
        } else {
            realBaseFont = null;
        }

        if ((realSet & A_FONTFAMILY) != 0) {
            if (this.baseFont == null) {
                if (compatible.baseFont != null &&
                    !sameFamily(compatible.baseFont, baseFont)) {
                    realSet &= ~(A_FONTFAMILY | A_FONT);
                }
            } else {
                if (compatible.baseFont == null &&
                    !sameFamily(this.baseFont, baseFont)) {
                    realSet &= ~(A_FONTFAMILY | A_FONT);
                } else if (compatible.baseFont != null &&
                           sameFamily(this.baseFont, compatible.baseFont)) {
                    // Agreement on a single component keeps this font as a candidate; the rebuild
                    // below then keeps only the components whose bits survived.
                    realBaseFont = this.baseFont;
                } else {
                    realSet &= ~(A_FONTFAMILY | A_FONT);
                }
            }
        }

        if ((realSet & A_FONTSIZE) != 0) {
            if (this.baseFont == null) {
                if (compatible.baseFont != null &&
                    !sameSize(compatible.baseFont, baseFont)) {
                    realSet &= ~(A_FONTSIZE | A_FONT);
                }
            } else {
                if (compatible.baseFont == null &&
                    !sameSize(this.baseFont, baseFont)) {
                    realSet &= ~(A_FONTSIZE | A_FONT);
                } else if (compatible.baseFont != null &&
                           sameSize(this.baseFont, compatible.baseFont)) {
                    realBaseFont = this.baseFont;
                } else {
                    realSet &= ~(A_FONTSIZE | A_FONT);
                }
            }
        }

        if ((realSet & A_BOLD) != 0) {
            if (this.baseFont == null) {
                if (compatible.baseFont != null && compatible.baseFont.isBold()) {
                    realSet &= ~(A_BOLD | A_FONT);
                }
            } else {
                if (compatible.baseFont != null && this.baseFont.isBold() !=
                    compatible.baseFont.isBold()) {
                    realSet &= ~(A_BOLD | A_FONT);
                } else if (compatible.baseFont != null &&
                           this.baseFont.isBold() ==
                           compatible.baseFont.isBold()) {
                    realBaseFont = this.baseFont;
                } else {
                    realSet &= ~(A_BOLD | A_FONT);
                }
            }
        }

        if ((realSet & A_ITALIC) != 0) {
            if (this.baseFont == null) {
                if (compatible.baseFont != null &&
                    compatible.baseFont.isItalic()) {
                    realSet &= ~(A_ITALIC | A_FONT);
                }
            } else {
                if (compatible.baseFont != null && this.baseFont.isItalic() !=
                    compatible.baseFont.isItalic()) {
                    realSet &= ~(A_ITALIC | A_FONT);
                } else if (compatible.baseFont != null &&
                           this.baseFont.isItalic() ==
                           compatible.baseFont.isItalic()) {
                    realBaseFont = this.baseFont;
                } else {
                    realSet &= ~(A_ITALIC | A_FONT);
                }
            }
        }

        if (this.scale == compatible.scale) {
            realScale = this.scale;
        } else {
            // For differing scales, the larger one is taken and A_SCALE is cleared.
            if (this.scale > compatible.scale) {
                realScale = this.scale;
            } else {
                realScale = compatible.scale;
            }

            realSet &= ~A_SCALE;
        }

        if ((realSet & A_DX) != 0) {
            if (dx == compatible.dx) {
                realDx = dx;
            } else {
                realSet &= ~A_DX;
            }
        }

        if ((realSet & A_DY) != 0) {
            if (dy == compatible.dy) {
                realDy = dy;
            } else {
                realSet &= ~A_DY;
            }
        }

        // rebuild the font from the individual font bits when the whole font is not kept
        if (((realSet & A_FONT) == 0) && (realBaseFont != null)
        ) {
            String fontFamily = baseFont.getFamily();
            double size = baseFont.getSizeDouble();
            int style = 0;

            if (((realSet & A_FONTFAMILY) != 0)) {
                fontFamily = realBaseFont.getFamily();
            }

            if (((realSet & A_FONTSIZE) != 0)) {
                size = realBaseFont.getSizeDouble();
            }

            if (((realSet & A_BOLD) != 0) && realBaseFont.isBold()) {
                style = Font.BOLD;
            }

            if (((realSet & A_ITALIC) != 0) && realBaseFont.isItalic()) {
                style |= Font.ITALIC;
            }

            realBaseFont = fontCreator.reuseFont(fontFamily, style, size);

            // A rebuilt font equal to baseFont is dropped, so the result can reduce to DEFAULT.
            if (realBaseFont.equals(baseFont)) {
                realBaseFont = null;
            }
        }

        // Returning the shared DEFAULT instance lets callers compare by identity.
        if (
        (realSubLevel == 0) && realForeground == null && realBaseFont == null &&
        realScale == 1.0 && realDx == 0 && realDy == 0 && realSet == 0) {

            return MTextAttributes.DEFAULT;
        } else {
            // equal of values and no set
            // Returning this when nothing changed avoids allocating and keeps identity.
            if ((realSubLevel == this.subLevel) && objectsEqual(realForeground, this.foreground) && objectsEqual(realBaseFont, this.baseFont) && (realScale == this.scale) && (realDx == this.dx) && (realDy == this.dy) && (realSet == getSet())) {
                return this;
            } else {
                return new MTextAttributes(realSet,
                    realSubLevel, realForeground, realBaseFont, realScale,
                    realDx, realDy);
            }
        }
    }

    public MTextAttributes createCompatible(MTextAttributes operative,
        MTextAttributes local,
        MFont baseFont, MFontCreator fontCreator) {
        int temporaryNewSubLevel = subLevel;
        Color temporaryNewForeground = foreground;
        MFont temporaryNewFont = this.baseFont;
        String family = null;
        double size = 0;
        int style = 0;

        if (this.baseFont != null) {
            family = this.baseFont.getFamily();
            size = this.baseFont.getSizeDouble();
            style = this.baseFont.getStyle();
        }

        double temporaryNewScale = scale;
        double temporaryNewDx = dx;
        double temporaryNewDy = dy;

        final int opSet = operative.getSet();
        // expect that final value of set will be at least the opSet value
        int nextSet = getSet() | opSet;

        if ((opSet & A_SUBLEVEL) != 0) { // subscript
            if (local == null) {
                // local is absolute
                temporaryNewSubLevel = operative.subLevel;
            } else {
                // The depth this already has beyond local is added to operative's level,
                // keeping the sign; e.g. this 2, local 1, operative -1 gives -max(1+1,0) =
                // -2.
                final int partialSubLevel = Math.abs(subLevel) -
                                            Math.abs(local.subLevel);
                if (operative.subLevel > 0) {
                    temporaryNewSubLevel = Math.max(operative.subLevel +
                            partialSubLevel, 0);
                }
                // in case operative is sup and this is sub (see rule)
                else {
                    temporaryNewSubLevel = -Math.max(-operative.subLevel +
                            partialSubLevel, 0);
                }
            }
        }

        if ((opSet & A_FOREGROUND) != 0) { // foreground
            temporaryNewForeground = operative.foreground;

            if (temporaryNewForeground == null) {
                nextSet &= ~A_FOREGROUND;
            }
        }

        if ((opSet & A_FONT) != 0) { // font
            temporaryNewFont = operative.baseFont;

            if (temporaryNewFont == null) {
                nextSet &= ~A_FONT;
                // computation of size is still necessary
            }
        }

        if ((opSet & A_FONTFAMILY) != 0) { // font family
            // Any single font component discards the whole font, which is rebuilt below
            // from family, size and style.
            temporaryNewFont = null;
            family = (operative.baseFont != null)
                     ? (operative.baseFont.getFamily())
                     : (baseFont.getFamily());
        }

        if ((opSet & A_FONTSIZE) != 0) { // font size
            temporaryNewFont = null;

            final MFont sizeFont = (operative.baseFont != null)
                                 ? (operative.baseFont) : (baseFont);
            size = sizeFont.getSizeDouble();
        }

        // A missing operative font counts as plain for both style bits.
        final int operativeStyle = (operative.baseFont != null)
                                   ? operative.baseFont.getStyle()
                                   : Font.PLAIN;

        if ((opSet & A_BOLD) != 0) { // bold
            temporaryNewFont = null;
            // take the bold state of operative
            style &= ~Font.BOLD;
            style |= operativeStyle & Font.BOLD;
        }

        if ((opSet & A_ITALIC) != 0) { // italic
            temporaryNewFont = null;
            // take the italic state of operative
            style &= ~Font.ITALIC;
            style |= operativeStyle & Font.ITALIC;
        }

        if (temporaryNewFont == null &&
            ((opSet & (A_FONTFAMILY | A_FONTSIZE | A_BOLD | A_ITALIC)) != 0)) {
            // If every component is still zero or null, no font is built and the default
            // font applies.
            if (family == null && size == 0 && style == 0) {
                temporaryNewFont = null;
            } else {
                if (family == null) {
                    family = baseFont.getFamily();
                }

                if (size == 0) {
                    size = baseFont.getSizeDouble();
                }

                temporaryNewFont = fontCreator.reuseFont(family, style,
                        size);
            }
        }

        if ((opSet & A_SCALE) != 0) { // scale
            temporaryNewScale = operative.scale;

            // A scale of 0 clears the bit but the value 0 is still stored.
            if (temporaryNewScale == 0) {
                nextSet &= ~(A_SCALE);
            }
        }

        if ((opSet & A_DX) != 0) { // dx
            temporaryNewDx = operative.dx;
        }

        if ((opSet & A_DY) != 0) { // dy
            temporaryNewDy = operative.dy;
        }

        if (nextSet == getSet() &&
            temporaryNewSubLevel == this.subLevel &&
            objectsEqual(temporaryNewForeground, foreground) &&
            objectsEqual(temporaryNewFont, this.baseFont) &&
            temporaryNewScale == this.scale &&
            temporaryNewDx == this.dx && temporaryNewDy == this.dy) {
            return this;
        } else {
            return new MTextAttributes(nextSet, temporaryNewSubLevel,
                                       temporaryNewForeground,
                                       temporaryNewFont,
                                       temporaryNewScale,
                                       temporaryNewDx, temporaryNewDy);
        }
    }

    /**
     * @jchem.tag.exclude
     */
    public MTextAttributes createNext() {
        // Drops dy so the following text is not shifted again; returns this when dy is already
        // unset.
        if (dy == 0 && (getSet() & A_DY) == 0) {
            return this;
        }

        return new MTextAttributes((getSet() & ~A_DY), subLevel, foreground,
                                   baseFont, scale, dx, 0);
    }

    /**
     * @jchem.tag.exclude
     */
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // The version byte comes first; versions 0 and 1 are readable, so any format change must
        // bump the byte written first in writeExternal. Version 0 has no set bits.
        int version = in.readByte ();
        if (version > 1) {
            throw new IOException ("Cannot deserialize MTextAttributes with future version (" + version + ")");
        }

        subLevel = in.readByte ();

        byte flags = in.readByte ();

        if ((flags & 1) != 0) {
            foreground = new Color (in.readInt (), true);
        } else {
            foreground = null;
        }

        if ((flags & 2) != 0) {
            String familyName = (String) in.readObject ();
            double size = in.readDouble ();
            // Style is rebuilt from flag bits 4 and 8, so only bold and italic survive
            // serialization.
            int style = ((flags & 4) != 0 ? Font.BOLD : 0) | ((flags & 8) != 0 ? Font.ITALIC : 0);
            baseFont = new MFont (familyName, style, size);
        } else {
            baseFont = null;
        }

        // The scale is only present when bit 16 is set; otherwise 1.0 is assumed, mirroring the
        // writer, which skips 1.0.
        scale = (flags & 16) != 0 ? in.readDouble () : 1.0;

        // dx and dy are always written and read as a pair under bit 32.
        if ((flags & 32) != 0) {
            dx = in.readDouble ();
            dy = in.readDouble ();
        } else {
            dx = 0.0;
            dy = 0.0;
        }

        if (version >= 1) {
            set = in.readInt ();
        }
    }

    /**
     * @jchem.tag.exclude
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Serialization version
        out.writeByte (1);

        out.writeByte (subLevel);

        // Flag bits: 1 color, 2 font, 4 bold, 8 italic, 16 scale, 32 offsets; readExternal reads
        // the optional fields in exactly this order.
        byte flags = (foreground != null ? (byte) 1 : 0);
        if (baseFont != null) {
            flags |= 2;
            if (baseFont.isBold ()) {
                flags |= 4;
            }
            if (baseFont.isItalic ()) {
                flags |= 8;
            }
        }
        if (scale != 1.0) {
            flags |= 16;
        }
        if (dx != 0.0 || dy != 0.0) {
            flags |= 32;
        }
        out.writeByte (flags);

        if ((flags & 1) != 0) {
            // The full ARGB int is written, so alpha is preserved, unlike the hex text encoding.
            out.writeInt (foreground.getRGB ());
        }

        if ((flags & 2) != 0) {
            out.writeObject (baseFont.getFamily ());
            out.writeDouble (baseFont.getSizeDouble ());
        }

        if ((flags & 16) != 0) {
            out.writeDouble (scale);
        }

        if ((flags & 32) != 0) {
            out.writeDouble (dx);
            out.writeDouble (dy);
        }

        out.writeInt (set);
    }



    /**
     * Only family names are compared, so fonts that differ in size or style still match.
     */
    private static boolean sameFamily (final MFont a, final MFont b) {
        // the equals method is not used to ignore size
        return a.getFamily ().equals (b.getFamily ());
    }

    /**
     * Sizes are compared exactly, with no tolerance.
     */
    private static boolean sameSize (final MFont a, final MFont b) {
        return a.getSizeDouble () == b.getSizeDouble ();
    }

    /** Null safe equals of two Objects. **/
    private static boolean objectsEqual (final Object object0, final Object object1) {
        return (
            (object0 == null && object1 == null)
            ||
            (object0 != null && object1 != null && object0.equals (object1))
        );
    }
}
