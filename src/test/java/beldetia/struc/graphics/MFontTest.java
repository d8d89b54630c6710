/*
 * Checks that MFont parses "family-STYLE-size" strings by taking the last two dash-separated
 * fields as style and size, so the family may itself contain dashes. Style is case-insensitive and
 * an empty style means PLAIN; parse errors name the bad field. The tests also cover getString
 * round trips, conversion to and from AWT fonts, and equality of clones and of copies made through
 * SerialCopy.
 */
package beldetia.struc.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Font;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class MFontTest {

    @Test
    public void parsesFamilyStyleAndSize() {
        // The family "Sans-Serif" keeps its dash because fields are taken from the right.
        MFont f = new MFont("Sans-Serif-BOLD-12");
        assertEquals("Sans-Serif", f.getFamily());
        assertEquals(MFont.BOLD, f.getStyle());
        assertEquals(12.0, f.getSizeDouble(), 0);

        // "Arial--10" has an empty style field, read as PLAIN.
        assertEquals(new MFont("Arial", MFont.PLAIN, 10), new MFont("Arial--10"));
        // Lower-case "bolditalic" is accepted and sets both style bits.
        assertEquals(new MFont("Serif", MFont.BOLD | MFont.ITALIC, 9.5),
                new MFont("Serif-bolditalic-9.5"));
    }

    @Test
    public void errorsNameTheBadPart() {
        // An empty family, an unknown style, a missing style field (only two fields) and a
        // non-numeric size, each paired with the word its message must contain.
        String[][] cases = {{"-BOLD-12", "family"}, {"Arial-FOO-12", "style"},
                {"Arial-12", "style"}, {"Arial-BOLD-x", "size"}};
        for (String[] c : cases) {
            try {
                new MFont(c[0]);
                fail(c[0]);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("valid " + c[1]));
            }
        }
    }

    @Test
    public void stringParsesBackToAnEqualFont() {
        // Styles 0 to 3 cover plain, bold, italic and both.
        for (int style = 0; style < 4; style++) {
            MFont f = new MFont("Sans-Serif", style, 10.25);
            assertEquals(f, new MFont(f.getString()));
        }
        // Style 3 is written as BOLDITALIC, and a whole size has no ".0".
        assertEquals("Serif-BOLDITALIC-9", new MFont("Serif", 3, 9).getString());
        assertEquals("12", MFont.sizeToString(12.0));
        assertEquals("12.5", MFont.sizeToString(12.5));
    }

    @Test
    public void convertsToAndFromAwtFonts() {
        // Built at size 1 and then derived, giving a fractional size of 13.5.
        Font awt = new Font("Serif", Font.ITALIC, 1).deriveFont(13.5f);
        MFont f = new MFont(awt);
        assertEquals(new MFont(awt.getFamily(), Font.ITALIC, 13.5), f);
        // An MFont made from an AWT font hands back that same instance.
        assertSame(awt, f.getAWTFont());

        Font made = new MFont("Serif-BOLD-10.5").getAWTFont();
        assertEquals(Font.BOLD, made.getStyle());
        assertEquals(10.5f, made.getSize2D(), 0);
    }

    @Test
    public void copiesAreEqual() throws Exception {
        MFont f = new MFont("Serif-ITALIC-11.5");
        // The AWT font is created first, so clone and serialization are checked with it already
        // made; the read copy still gives size 11.5.
        f.getAWTFont();
        assertNotSame(f, f.clone());
        assertEquals(f, f.clone());
        // The HashSet lookup shows hashCode agrees with equals for clones.
        assertTrue(new HashSet<Object>(Arrays.asList(f)).contains(f.clone()));
        MFont read = (MFont) SerialCopy.of(f);
        assertEquals(f, read);
        assertEquals(11.5f, read.getAWTFont().getSize2D(), 0);
    }
}
