package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

/**
 * Class for font management. This class supports reading and writing
 * a "fontstring" from/to a string, converting font objects to the
 * given system dependent representation and provides various utilities
 * for handling a font object.
 *
 * <p>The fontstring's standard format is
 * <code>family-style-size</code>
 *
 * @see GraphicsUtil
 */
public class MFont implements Serializable, Cloneable {

	private static final long serialVersionUID = -7769715209509613515L;

	private static final Properties fontAliases = new Properties();
	private static final HashMap styleNames;

	public static final int PLAIN = 0;
	public static final int BOLD = 1;
	public static final int ITALIC = 2;

	private transient String family;
	private transient short style;
	private transient double size;
	private transient Font awtFont;

	static{
		String vers = System.getProperty("java.version");
		String os = System.getProperty("os.name");
		boolean netscape =
			System.getProperty("java.vendor").equals(
				"Netscape Communications Corporation"
			);

		boolean olddisplay =
			vers.startsWith("1.0") ||
			( netscape && vers.equals("1.1.2") ) ||
			( netscape && vers.equals("1.1.5") && os.equals("Mac OS") );

		if(olddisplay)
			fontAliases.put("sansserif","Helvetica");

		styleNames = new HashMap();
		styleNames.put("",new Integer(MFont.PLAIN));
		styleNames.put("PLAIN", new Integer(MFont.PLAIN));
		styleNames.put("BOLD", new Integer(MFont.BOLD));
		styleNames.put("ITALIC", new Integer(MFont.ITALIC));
		styleNames.put("BOLDITALIC", new Integer(MFont.BOLD|MFont.ITALIC));
	}

	/**
	 * Create a font wrapper from the specified font family, style, and size.
	 *
	 * @param family font family name
	 * @param style font style. can combine the values of {@link #PLAIN}, {@link #BOLD}, and {@link #ITALIC}
	 * @param size font size
	 */
	public MFont(String family, int style, double size){
		this.family = family;
		this.style = (short)style;
		this.size = size;
		awtFont = null;
	}

    /**
	 * Creates a font wrapper from the given string. The string follows the syntax
	 * defined by {@link #getString()}. The following are neccessary for the
	 * string to parse successfully: The family name should not be empty, the style
	 * should be a tokenized value defined by this class (the spelling/case of the
	 * tokens is not important), and the size should be parsable to a double.
	 *
	 * @param fontstring font string
	 * @throws IllegalArgumentException if the string does not contain a valid
	 * font family name, style attributes, and size
	 */
	public MFont(String fontstring) throws IllegalArgumentException {
		// Scans left to right and stops at the first hyphen whose following token up to the next
		// hyphen is a known style name, so a family may itself contain hyphens. For
		// "Sans-Serif-BOLD-12" the token "SERIF" is not a style, the scan moves on, and the result
		// is family "Sans-Serif", style BOLD, size 12.
		final int len = fontstring.length();
		String family = null;
		int hyph2pos = -1;
		int style = 0;
		for (int i = 0; i < len; i++) {
			if (fontstring.charAt(i) == '-') {
				int hyph = fontstring.indexOf('-', i+1);
				if (hyph > i) {
					// Style tokens are compared in upper case, and the empty token maps to PLAIN,
					// so "Arial--10" parses as a plain 10 point Arial.
					Object val = styleNames.get(fontstring.substring(i+1, hyph).toUpperCase());
					if (val != null) {
						family = fontstring.substring(0, i).trim();
						hyph2pos = hyph+1;
						style = ((Integer)val).intValue();
						break;
					}
				}
			}
		}
		// A style found after a family that is empty or only spaces reports the family error;
		// without a known style the style error is reported.
		if (family != null && family.length() == 0) {
			throw new IllegalArgumentException("font definition "+fontstring+" does not contain a valid family name");
		}
		if (hyph2pos < 0) {
			throw new IllegalArgumentException("font definition "+fontstring+" does not contain a valid style");
		}
		double size;
		try {
			// Everything after the second hyphen is the size; text that does not parse as a
			// double, including an empty remainder, becomes an IllegalArgumentException.
			size = Double.valueOf(fontstring.substring(hyph2pos)).doubleValue();
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("font definition "+fontstring+" does not contain a valid size");
		}
		this.family = family;
		this.style = (short)style;
		this.size = size;
		this.awtFont = null;
	}

	/**
	 *	Creates an MFont wrapper equivalent to the given MFont.
	 */
	public MFont(MFont font){
		family = font.family;
		style = font.style;
		size = font.size;
		// Shares the cached AWT font, which holds the same family, style and size as the copied
		// fields.
		awtFont = font.awtFont;
	}

	/**
	 * Creates a font wrapper equivalent to the given AWT {@link Font} object.
	 */
	public MFont(Font font) {
		family = GraphicsUtil.getFontFamily(font);
		style = (short)font.getStyle();
		// The original AWT font is kept as the cache, so getAWTFont returns it unchanged instead
		// of building a new one.
		size = GraphicsUtil.getSizeFloat(font);
		awtFont = font;
	}

	/**
	 * Returns the font family name.
	 *
	 * @return font family name
	 */
	public String getFamily() { return family; }

	/**
	 * The style of the font. It can combine the {@link #PLAIN}, {@link #BOLD}, and
	 * {@link #ITALIC} flags.
	 *
	 * @see #isBold()
	 * @see #isItalic()
	 */
	public int getStyle() { return style; }

	/**
	 * The (floating-point) font size.
	 */
	public double getSizeDouble() { return size; }


	/**
	 * Checks if the font's style is BOLD.
	 */
	public boolean isBold() { return (style&BOLD) != 0; }

	/**
	 * Checks if the font's style is ITALIC.
	 */
	public boolean isItalic() { return (style&ITALIC) != 0; }

	/**
	 * Creates an equivalent AWT font object. The AWT font object is cached,
	 * therefore it is not guaranteed that the caller object will be different
	 * from the object that was obtained in a previous call.
	 */
	public Font getAWTFont(){
		Font f = awtFont;
		if (f == null) {
			// Alias keys are lower case; the alias table only has an entry for "sansserif" on the
			// old runtimes detected in the static block, so otherwise the family is used as it is.
			String family = fontAliases.getProperty(this.family.toLowerCase());
			if(family == null){
				family = this.family;
			}
			// The size is narrowed to float for AWT; the double stays in this object for getString
			// and equals.
			awtFont = f = GraphicsUtil.newFont(family, style, (float)size);
		}
		return f;
	}

	/**
	 * Creates a font string representation of this font that follows the syntax
	 * {@code family-style-size}, where the family name is what {@link #getFamily()}
	 * returns, the style is derived from {@link #getStyle()} following the
	 * {@link #styleNames} map, and the size is from {@link #getSizeDouble()} as
	 * computed by method {@link #sizeToString(double)}.
	 *
	 * @return the font string representation of this font
	 */
	public String getString(){
		StringBuffer sb = new StringBuffer(getFamily());
		sb.append('-');
		int style = getStyle();
		if (style == PLAIN) {
			// Both flags give "BOLDITALIC", which matches a key in styleNames, so the output of
			// getString parses back with the string constructor.
			sb.append("PLAIN");
		} else {
			if ((style & BOLD) != 0) {
				sb.append("BOLD");
			}
			if ((style & ITALIC) != 0) {
				sb.append("ITALIC");
			}
		}
		sb.append('-');
		sb.append(sizeToString(getSizeDouble()));
		return sb.toString();
	}

	/**
	 * Equality check. The given object will only be equal with this
	 * if it's an MFont instance and the font family,
	 * style and size are equal to this ones.
	 */
	public boolean equals(Object f){
		if(f == this) { return true; }
		if(f == null || !(f instanceof MFont)) { return false; }
		MFont mf = (MFont)f;
		// Sizes are compared exactly as doubles, so 12.0 and 12.0000001 are different fonts. The
		// cached AWT font plays no part in equality.
		return getFamily().equals(mf.getFamily())
			&& getStyle() == mf.getStyle()
			&& getSizeDouble() == mf.getSizeDouble();
	}

	/**
	 * Hash code consistent with {@link #equals(Object)}: the size counts by its whole part.
	 */
	public int hashCode(){
		return (getFamily().hashCode() * 31 + getStyle()) * 31 + (int)getSizeDouble();
	}

	/**
	 *	Creates a copy of this object.
	 *
	 */
	public MFont cloneMFont(){
		return new MFont(this);
	}

	/**
	 * Creates a copy of this font.
	 */
	public Object clone() { return cloneMFont(); }


	/**
	 * Converts the given font size to string.
	 */
	public static String sizeToString(double size) {
		// Whole sizes inside the int range print without a fraction, so 12.0 gives "12" while 12.5
		// gives "12.5". Larger whole values and NaN fall through to String.valueOf(double).
		double rsize = Math.round(size);
		return size == rsize && rsize >= Integer.MIN_VALUE && rsize <= Integer.MAX_VALUE
			? String.valueOf((int) rsize)
			: String.valueOf(size);
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		// The leading byte is a format version; readObject rejects any value above 0, so a change
		// to the field layout needs a new version number there.
		stream.writeByte(0); //version
		stream.writeUTF(family);
		stream.writeShort(style);
		stream.writeDouble(size);
	}

	/**
	 * The AWT font is not written, so after reading it stays null and getAWTFont rebuilds it on
	 * first use.
	 */
	private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
		byte version = stream.readByte();
		if (version > 0) {
			throw new IOException("Cannot deserialize font wrapper object with future version (" + version + ")");
		}
		family = stream.readUTF();
		style = stream.readShort();
		size = stream.readDouble();
	}
}
