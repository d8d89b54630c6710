/*
 * Draws a pair of brackets along two segments, one from point 0 to point 3 and one from point 1 to
 * point 2, each shaped as round, square, brace or chevron by drawSegment. The shape is kept as an
 * int type, which dialogs access through the "type" attribute using the names ROUND, SQUARE,
 * BRACES and CHEVRONS. Serialization writes the type after a version byte, and transforms that
 * mirror the plane also call reverse after the inherited transform.
 */
package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class MBracket extends MRectangle
{
    private static final long serialVersionUID = -5775562691065011181L;
    
    public static final int T_ROUND   = 0,
                            T_SQUARE  = 1,
                            T_BRACES  = 2,
                            T_CHEVRONS= 3;
    
    /**
     * One of the T_ constants; setType does not check the range, but getAttribute throws for any
     * other value.
     */
    private int type = T_ROUND;
    

    public MBracket()
    {
        this( new MPoint( 0, 0, 0 ), new MPoint( 0, 0, 0 ), null );
    }
    
    public MBracket( MPoint p1, MPoint p2 )
    {
        this( p1, p2, null );
    }
    
    public MBracket( MPoint p1, MPoint p2, Color color )
    {
        super( p1, p2, color, null );
    }
    
    protected MBracket( MBracket o )
    {
        super( o );
        type = o.type;
    }

    public boolean hasBackground() {
        return false;
    }
    
    /**
     * Copies this bracket's type into o, together with the inherited properties.
     */
    public void copyProperties( MBracket o )
    {
        super.copyProperties( o );
        o.type = type;
    }
    
    public int getType()
    {
        return type;
    }
    
    public void setType( int type )
    {
        this.type = type;
    }
    
    public Object clone()
    {
        return new MBracket( this );
    }

    public void paint( 
        Graphics2D g, CTransform3D T, int quality,
        Color normal, Color selected, Color highlightColor 
    )
    {
        if ( (quality & 1) != 0 )
            GraphicsUtil.setAntialias( g, true );
        
        // Selection colour takes priority; otherwise the bracket's own line colour is used,
        // falling back to normal when none is set.
        Color lineCol = isSelected() ? selected : getLineColor();
        
        if (lineCol == null)
        	lineCol = normal;
        
        g.setColor(lineCol);
        
        // Line width scales with the view, and abs keeps it positive when the scale is negative.
        double wdt = getThickness() * Math.abs(T.getScale());
        // The orientation sign of the view decides which end each segment starts from; the second
        // segment gets the opposite flag, so the same shape code draws it mirrored relative to the
        // first.
        boolean rev = T.determinant2D() >= 0;
        
        DPoint3 p1 = new DPoint3(0, 0, 0);
        DPoint3 p2 = new DPoint3(0, 0, 0);
        
        getPoint(0).getLocation(p1, T);
        getPoint(3).getLocation(p2, T);
        
        drawSegment(g, p1, p2, wdt, rev);
        
        getPoint(1).getLocation(p1, T);
        getPoint(2).getLocation(p2, T);
        
        drawSegment(g, p1, p2, wdt, !rev);
        
        
        if ( (quality & 1) != 0 )
            GraphicsUtil.setAntialias( g, false );
    }
    
    private void drawSegment(Graphics2D g,
                             DPoint3 p1, DPoint3 p2, double wdt, boolean rev)
    {
        // Swapping the ends flips the perpendicular (dy, -dx) used below, which turns the shape to
        // the other side.
        if (rev)
        {
            DPoint3 temp = p1;
            p1 = p2;
            p2 = temp;
        }
        
        int type = this.type;
        double dx = p2.x - p1.x,
               dy = p2.y - p1.y;
        double bracketLength = Math.sqrt(dx*dx+dy*dy);
        
        Stroke oldStroke = g.getStroke();
        if (type == T_ROUND)
        {
            g.setStroke(new BasicStroke((float)wdt,
                                        BasicStroke.CAP_SQUARE,
                                        BasicStroke.JOIN_MITER));

            // k is about 0.1036: both ends move sideways by k times the segment length, e.g. about
            // 1.04 units for a length of 10, before a -90 degree arc is drawn between them.
            double k = (Math.sqrt(2)-1)/4;
            double dxk = k*dy, dyk = -k*dx;
            
            p1.x += dxk;
            p1.y += dyk;
            p2.x += dxk;
            p2.y += dyk;
            
            drawArc(g, p1, p2, -90d);
        }
        else if (type == T_SQUARE)
        {
            g.setStroke(new BasicStroke((float)wdt,
                                        BasicStroke.CAP_SQUARE,
                                        BasicStroke.JOIN_MITER));

            // Ticks at both ends run perpendicular for a tenth of the length, e.g. 2 units on a
            // 20-unit side.
            double d = 0.1;
            double dxd = d*dy, dyd = -d*dx;
            
            GraphicsUtil.drawLine(g, p1.x, p1.y, p2.x, p2.y);
            GraphicsUtil.drawLine(g, p1.x, p1.y, p1.x+dxd, p1.y+dyd);
            GraphicsUtil.drawLine(g, p2.x, p2.y, p2.x+dxd, p2.y+dyd);
        }
        else if (type == T_BRACES)
        {
            // 4 arcs
            g.setStroke(new BasicStroke((float)wdt,
                                        BasicStroke.CAP_SQUARE,
                                        BasicStroke.JOIN_MITER));

            // The midpoint tip is pushed the opposite way from the ends, and p3 and p4 sit halfway
            // between the tip and each end; four 75-degree arcs with alternating signs join each
            // end, its p3 or p4, and the tip.
            double k = (Math.sqrt(2)-1)/4;
            double dxk = k*dy, dyk = -k*dx;
            DPoint3 tip = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2,
                                    (p1.z + p2.z) / 2);

            tip.x -= dxk;
            tip.y -= dyk;
            
            p1.x += dxk;
            p1.y += dyk;
            p2.x += dxk;
            p2.y += dyk;

            DPoint3 p3 = new DPoint3((tip.x + p1.x) / 2, (tip.y + p1.y) / 2,
                                     (tip.z + p1.z) / 2);
            DPoint3 p4 = new DPoint3((tip.x + p2.x) / 2, (tip.y + p2.y) / 2,
                                     (tip.z + p2.z) / 2);

            drawArc(g, tip, p3, -75d);
            drawArc(g, tip, p4, 75d);
            
            drawArc(g, p3, p1, 75d);
            drawArc(g, p4, p2, -75d);
        }
        else if (type == T_CHEVRONS)
        {
            // Butt caps end each stroke exactly at its endpoints, unlike the square caps used by
            // the other shapes.
            g.setStroke(new BasicStroke((float)wdt,
                                        BasicStroke.CAP_BUTT,
                                        BasicStroke.JOIN_MITER));

            double d = 0.1;
            double dxd = d*dy, dyd = -d*dx;

            // The apex lies a tenth of the length off the midpoint on one side, and the two arms
            // end a tenth of the length off the ends on the other side.
            double lx = (p1.x + p2.x) / 2 - dxd, ly = (p1.y + p2.y) / 2 - dyd;
            
            GraphicsUtil.drawLine(g, lx, ly, p1.x+dxd, p1.y+dyd);
            GraphicsUtil.drawLine(g, lx, ly, p2.x+dxd, p2.y+dyd);
        }
        // Only the stroke is restored; the colour set in paint stays on g.
        g.setStroke(oldStroke);
    }

    /**
     * Mirroring transforms, detected by a negative 3D or 2D determinant, also call reverse after
     * the inherited transform.
     */
    public void transform( CTransform3D T, int bbox, CTransform3D Tinv ) {
        super.transform( T, bbox, Tinv );
        
        if (T.determinant() < 0 || T.determinant2D() < 0)
            reverse();
    }

    /*
     * Dialog support
     */

    public void addAttributeKeys(List keyList) {
        super.addAttributeKeys(keyList);
        keyList.add("type");
    }

    public String getAttribute(String key) {
        // The key is matched case-insensitively, but the returned names are always upper case.
        if (key.equalsIgnoreCase("type")) {
            if (type == T_ROUND) {
                return "ROUND";
            } else if (type == T_SQUARE) {
                return "SQUARE";
            } else if (type == T_BRACES) {
                return "BRACES";
            } else if (type == T_CHEVRONS) {
                return "CHEVRONS";
            } else {
                throw new RuntimeException("invalid bracket type value " + type);
            }
        } else {
            return super.getAttribute(key);
        }
    }

    /**
     * Values must match the upper-case names exactly; an unknown name throws before type is
     * assigned, so the old type stays.
     */
    public void setAttribute(String key, String value) {
        if (key.equalsIgnoreCase("type")) {
            int newType;
            
            if (value.equals("ROUND")) {
                newType = T_ROUND;
            } else if (value.equals("SQUARE")) {
                newType = T_SQUARE;
            } else if (value.equals("BRACES")) {
                newType = T_BRACES;
            } else if (value.equals("CHEVRONS")) {
                newType = T_CHEVRONS;
            } else {
                throw new IllegalArgumentException("unknown bracket type " + value);
            }
            
            type = newType;
        } else {
            super.setAttribute(key, value);
        }
    }

    /**
     * Writes version byte 0, then type as a short; only this class's field is written here, and
     * superclass state goes through the superclass's own serialization.
     */
    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        out.writeByte(0); // version number
        out.writeShort(type);
    }
    
    private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException
    {
        // Rejects any version newer than 0.
        byte ser_ver = in.readByte();
        if ( ser_ver > 0 )
            throw new IOException("Cannot deserialize bracket object with " +
                                  "future version (" + ser_ver + ")");
        
        type = in.readShort();
    }

}
