/*
 * Checks MTextAttributes' "{key=value,...}" tags: decoding relative to previous attributes and a
 * base font, encoding that writes only what differs from a previous value, and errors on bad
 * values. Text without braces decodes to DEFAULT. The tests also cover compatibility and the
 * shared part of two attributes, createCompatible's sub-level arithmetic, createNext dropping dy,
 * and object stream round trips.
 */
package beldetia.struc.graphics;

import static beldetia.struc.graphics.MTextAttributes.DEFAULT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;

public class MTextAttributesTest {

    private static final MFont BASE = new MFont("SansSerif-PLAIN-12");
    /**
     * Builds each decoded font from its family, style and size.
     */
    private static final MTextAttributes.MFontCreator CREATOR =
            (family, style, size) -> new MFont(family, style, size);

    private static MTextAttributes decode(MTextAttributes previous, String tag) {
        return previous.decode(tag, BASE, CREATOR);
    }

    @Test
    public void everyTokenEncodesAndDecodesBack() {
        MTextAttributes a = decode(DEFAULT,
                "{subL=1,fg=#00ff00,font=Serif,bold,italic,size=14,scale=0.7,dx=0.5,dy=0.6}");
        assertEquals(1, a.getSubLevel());
        assertEquals(Color.GREEN, a.getForeground());
        assertEquals(new MFont("Serif-BOLDITALIC-14"), a.getBaseFont());
        assertEquals("Serif", a.getFontFamily());
        assertEquals(0.7, a.getScale(), 0);
        assertEquals(0.5, a.getDx(), 0);
        assertEquals(0.6, a.getDy(), 0);

        String encoded = a.encode(BASE, null);
        // Against a null previous value every set attribute is written, here in the same order as
        // the input, so decoding the output gives an equal object.
        assertEquals("{subL=1,fg=#00ff00,font=Serif,bold,italic,size=14,scale=0.7,dx=0.5,dy=0.6}",
                encoded);
        assertEquals(a, decode(DEFAULT, encoded));
        assertFalse(a.isDefault());
        // Bold and italic make the font non-regular, and the Serif 14 font differs from BASE.
        assertFalse(a.isFontRegular());
        assertFalse(a.isFontDefault(BASE));
    }

    @Test
    public void decodesAndEncodesRelativeToPreviousAttributes() {
        MTextAttributes previous = decode(DEFAULT, "{fg=#0000ff,bold,size=14,dx=1,dy=2}");
        // fg, bold, size and dx carry over from previous, but dy does not and reads 0.
        MTextAttributes next = decode(previous, "{italic}");
        assertEquals(Color.BLUE, next.getForeground());
        assertEquals(new MFont("SansSerif-BOLDITALIC-14"), next.getBaseFont());
        assertEquals(1, next.getDx(), 0);
        assertEquals(0, next.getDy(), 0);
        // Against previous, only the added italic is written.
        assertEquals("{italic}", next.encode(BASE, previous));

        // The value DEFAULT resets fg and font to null.
        MTextAttributes reset = decode(next, "{fg=DEFAULT,font=DEFAULT,nobold}");
        assertNull(reset.getForeground());
        assertNull(reset.getBaseFont());
        // nobold leaves no token of its own in the encoding.
        assertEquals("{fg=DEFAULT,font=DEFAULT}", reset.encode(BASE, next));
    }

    @Test
    public void badValuesAndPlainTextDecode() {
        // Each malformed value must throw IllegalArgumentException.
        for (String bad : new String[] {"{size=big}", "{fg=#xyz}", "{subL=one}", "{dx=}",
                "{dy=?}", "{scale=x}"}) {
            try {
                decode(DEFAULT, bad);
                // AssertionError is not caught below, so a tag that decodes fails the test.
                throw new AssertionError(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Plain text without braces drops the previous bold and gives DEFAULT, which prints as
        // "{}".
        MTextAttributes plain = decode(decode(DEFAULT, "{bold}"), "bold");
        assertEquals(DEFAULT, plain);
        assertTrue(plain.isDefault());
        assertEquals("{}", plain.toString());
    }

    @Test
    public void compatibilityKeepsOnlyWhatBothShare() {
        MTextAttributes bold = decode(DEFAULT, "{bold}");
        MTextAttributes italic = decode(DEFAULT, "{italic}");
        MTextAttributes boldRed = decode(DEFAULT, "{bold,fg=#ff0000}");
        // boldRed and bold share bold; italic and bold share nothing; differing sub levels are
        // incompatible.
        assertTrue(boldRed.isCompatible(bold, null, BASE));
        assertFalse(italic.isCompatible(bold, null, BASE));
        assertFalse(decode(DEFAULT, "{subL=1}").isCompatible(decode(DEFAULT, "{subL=2}"), null, BASE));
        // DEFAULT and subL=2 count as compatible when the second argument is also at subL=2.
        assertTrue(DEFAULT.isCompatible(decode(DEFAULT, "{subL=2}"), decode(DEFAULT, "{subL=2}"), BASE));

        // With nothing shared the DEFAULT instance itself comes back.
        assertSame(DEFAULT, bold.getCompatibleAttributes(italic, BASE, CREATOR, 0));
        MTextAttributes shared = boldRed.getCompatibleAttributes(bold, BASE, CREATOR, 0);
        // Only the shared bold survives; red foreground is dropped.
        assertEquals(bold, shared);
        assertNull(shared.getForeground());
    }

    @Test
    public void createCompatibleAddsTheDepthBeyondTheLocalLevel() {
        MTextAttributes deep = decode(DEFAULT, "{subL=2}");
        MTextAttributes local = decode(DEFAULT, "{subL=1}");
        // deep is 2 and local is 1, so one level lies beyond: subL=-1 becomes -2 and subL=2
        // becomes 3, each one step further from zero; with a null local, subL=-1 stays -1.
        assertEquals(-2, deep.createCompatible(decode(DEFAULT, "{subL=-1}"), local, BASE, CREATOR)
                .getSubLevel());
        assertEquals(3, deep.createCompatible(decode(DEFAULT, "{subL=2}"), local, BASE, CREATOR)
                .getSubLevel());
        assertEquals(-1, deep.createCompatible(decode(DEFAULT, "{subL=-1}"), null, BASE, CREATOR)
                .getSubLevel());
        MTextAttributes bolded = deep.createCompatible(decode(DEFAULT, "{bold}"), null, BASE, CREATOR);
        assertEquals(new MFont("SansSerif-BOLD-12"), bolded.getBaseFont());
        // DEFAULT adds nothing, so deep itself is returned.
        assertSame(deep, deep.createCompatible(DEFAULT, null, BASE, CREATOR));
    }

    @Test
    public void createNextDropsDy() {
        MTextAttributes shifted = decode(DEFAULT, "{dx=1,dy=2}");
        // dx=1 is kept, while dy and its A_DY bit in getSet are dropped.
        MTextAttributes next = shifted.createNext();
        assertEquals(0, next.getDy(), 0);
        assertEquals(1, next.getDx(), 0);
        assertEquals(0, next.getSet() & MTextAttributes.A_DY);
        assertNotEquals(shifted, next);
        // equalsNext is not symmetric: shifted's next equals next, but not the other way round.
        assertTrue(shifted.equalsNext(next));
        assertFalse(next.equalsNext(shifted));
        // Without dy there is nothing to drop, so the same instance is returned.
        assertSame(next, next.createNext());
    }

    @Test
    public void survivesObjectStreams() throws Exception {
        // Every attribute set, with a negative sub level, a colour with alpha and fractional
        // values.
        MTextAttributes a = new MTextAttributes(MTextAttributes.A_ALL, -1, new Color(10, 20, 30, 40),
                new MFont("Serif-BOLDITALIC-9.5"), 0.7, 0.25, -0.5);
        MTextAttributes read = (MTextAttributes) SerialCopy.of(a);
        assertEquals(a, read);
        assertEquals(MTextAttributes.A_ALL, read.getSet());
        assertEquals("Serif", read.getFontFamily());
        // DEFAULT also reads back equal.
        assertEquals(DEFAULT, SerialCopy.of(DEFAULT));
    }
}
