/*
 * Checks Vector2D's static dot and perp, its static subtract that writes into its first argument
 * even when that argument is also an operand, and its instance add, subtract and scalar, which
 * return new vectors and leave both operands unchanged.
 */
package beldetia.marvin.paint.internal;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;

import org.junit.Test;

public class Vector2DTest {

    private static void assertVector(double x, double y, Vector2D v) {
        assertEquals(new Point2D.Double(x, y), v.toPoint2D());
    }

    @Test
    public void dotAndPerp() {
        Vector2D a = new Vector2D(1, 0);
        Vector2D b = new Vector2D(0, 1);
        assertEquals(0, Vector2D.dot(a, b), 0);
        // 1·3 + 2·4 = 11.
        assertEquals(11, Vector2D.dot(new Vector2D(1, 2), new Vector2D(3, 4)), 0);
        // The values match the 2D cross product: 1·1 − 0·0 = 1, swapping gives −1, and parallel
        // vectors give 0.
        assertEquals(1, Vector2D.perp(a, b), 0);
        assertEquals(-1, Vector2D.perp(b, a), 0);
        assertEquals(0, Vector2D.perp(a, new Vector2D(-2, 0)), 0);
    }

    @Test
    public void subtractWritesIntoAnOperand() {
        Vector2D a = new Vector2D(5, 7);
        Vector2D b = new Vector2D(2, 3);
        // The result goes into the first argument: a becomes (5−2, 7−3) = (3, 4) while b is
        // untouched.
        Vector2D.subtract(a, a, b);
        assertVector(3, 4, a);
        assertVector(2, 3, b);
        a.set(-1, 0.5);
        assertVector(-1, 0.5, a);
    }

    @Test
    public void instanceMethodsReturnNewVectors() {
        Vector2D a = new Vector2D(1, 2);
        Vector2D b = new Vector2D(3, 5);
        assertVector(4, 7, a.add(b));
        assertVector(-2, -3, a.subtract(b));
        assertVector(2.5, 5, a.scalar(2.5));
        assertVector(1, 2, a);
        assertVector(3, 5, b);
    }
}
