/*
 * Mutable 2D vector of doubles with dot and perp products, in-place and allocating subtraction,
 * scaling, addition and conversion to an AWT point.
 */
package beldetia.marvin.paint.internal;

import java.awt.geom.Point2D;

public class Vector2D {
    public Vector2D(double x, double y){
        this.x = x;
        this.y = y;
    }
    
    double x = 0;
    double y = 0;
    
    public static double dot(Vector2D v1, Vector2D v2){
        return v1.x * v2.x + v1.y * v2.y;
    }
    
    /**
     * Z component of the 3D cross product, zero when the vectors are parallel: perp((1,0),(0,1)) =
     * 1*1 - 0*0 = 1.
     */
    public static double perp(Vector2D v1, Vector2D v2){
        return v1.x * v2.y - v1.y * v2.x; 
    }
    
    /**
     * Writes into result instead of allocating; result may be a or b, since each component reads
     * only its own inputs.
     */
    public static void subtract(Vector2D result, Vector2D a, Vector2D b){
        result.x = a.x - b.x;
        result.y = a.y - b.y;
    }
    
    public void set(double x, double y){
        this.x = x;
        this.y = y;
    }
    
    public Vector2D subtract(Vector2D v2){
        return new Vector2D(x - v2.x, y - v2.y);
    }
    
    public Vector2D scalar(double m){
        return new Vector2D(x*m, y*m);
    }
    
    public Vector2D add(Vector2D v2){
        return new Vector2D(x + v2.x, y + v2.y); 
    }
       
    
    public Point2D toPoint2D(){
        return new Point2D.Double(x, y);
    }
}
