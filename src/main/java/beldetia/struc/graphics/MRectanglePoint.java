package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *	Class for points of a rectangle.<br>
 *	Moving a point moves the associated sides of the rectangle.
 */
public class MRectanglePoint extends MPoint {
	private static final long serialVersionUID = -3067277054033050963L;
	/**
	 * Values 0-3 are corners and 4-7 are the side middles; a byte is enough for this range and it
	 * is written as a byte.
	 */
	protected transient byte positionInRect;
	protected transient MRectangle parentRect;


	protected MRectanglePoint(MRectangle parentRect, int positionInRect, double x, double y, double z){
		super(x,y,z);
		this.positionInRect = (byte)positionInRect;
		this.parentRect = parentRect;
	}

	protected MRectanglePoint(MRectanglePoint mp){
		super(mp);
		positionInRect = mp.positionInRect;
		parentRect = mp.parentRect;
	}


	public boolean equals(Object mp){
		return ( mp instanceof MRectanglePoint
			&& equals((MRectanglePoint)mp) );
	}

	public boolean equals(MRectanglePoint mp){
		return ( positionInRect == mp.positionInRect &&
				parentRect == mp.parentRect);
	}

	public Object clone(){
		// A free point copies to a free one with its own coordinates; Sticky overrides this.
		return new MRectanglePoint(this);
	}


	public boolean isSelectableNow(){
		MRectangle rect;
		// Only selectable while the rectangle is not selected and either no point of it is active
		// or this point is the active one.
		return (rect = parentRect) != null && !rect.isSelected()
				&& ( rect.b == 0 || rect.a == positionInRect );
	}

	public boolean isChildOf(MObject parent){
		return parentRect == parent;
	}


	/**
	 * The position of the point in the rectangle.
	 * Indexes 0 to 3 are the corners, indexes 4 to 7 are the middles of
	 * the sides between corners <code>i&amp;3</code> and <code>(i+1)&amp;3</code>.
	 */
	public int getPositionInRect(){ return positionInRect; }

	/**
	 * The rectangle which contains this point. This method may return null,
	 * as this point may have no parent.
	 */
	public MRectangle getParentRect(){ return parentRect; }

	void setParentRect(MRectangle parentRect){
		this.parentRect = parentRect;
	}

	public void addNotify(){
		// Records this point as the active one and counts it; removeNotify must undo each call.
		parentRect.a = positionInRect;
		parentRect.b++;
	}

	public void removeNotify(){
		if(--parentRect.b == 0)
			parentRect.a = 0;
	}

	public void setLocation(DPoint3 p, CTransform3D t){
		super.setLocation(p,t);
		updatePoints(t);
	}

	public void transform(CTransform3D at, int rt, CTransform3D t){
		super.transform(at,rt,t);
		updatePoints(t);
	}

	public String toString() {
		return "MRectanglePoint " + positionInRect + " " + parentRect;
	}
	
	/**
	 * Keeps the rectangle shape: the moved point's offset is split into components along the two
	 * side directions, and the neighbouring corners are moved by those components. Corners 0 and
	 * 1, or 0 and 3, that coincide give a zero length and NaN coordinates.
	 */
	private void updatePoints(CTransform3D t){
		MRectangle r = parentRect;
		int midp = positionInRect;
		MPoint[] p = new MPoint[4];
		DPoint3[] pl = new DPoint3[4];
		for(int i = 0; i<4; ++i) {
			p[i] = r.getPoint(i);
			pl[i] = p[i].getLocation(t);
		}

		// This reads the location just stored by setLocation or transform, not the old one.
		DPoint3 pp = getLocation(t);

		//side vectors
		double dxi = pl[1].x - pl[0].x;
		double dyi = pl[1].y - pl[0].y;
		double dxii = Math.sqrt(dxi*dxi + dyi*dyi);
		dxi /= dxii;
		dyi /= dxii;
		double dxo = pl[0].x - pl[3].x;
		double dyo = pl[0].y - pl[3].y;
		double dxio = Math.sqrt(dxo*dxo + dyo*dyo);
		dxo /= dxio;
		dyo /= dxio;

		double dx, dy;

		if(midp < 4){
			dx = pp.x-pl[midp].x;
			dy = pp.y-pl[midp].y;
		}
		else{
			//movement relative to the middle of the side
			dx = pp.x-(pl[midp&3].x+pl[midp+1&3].x)/2.0;
			dy = pp.y-(pl[midp&3].y+pl[midp+1&3].y)/2.0;
		}
		//projections of the movement onto the two side directions
		double dpi1 = dx*dxi + dy*dyi;
		double dpi2 = dxi*dpi1;
		double dpi3 = dyi*dpi1;
		double dpo1 = dx*dxo + dy*dyo;
		double dpo2 = dxo*dpo1;
		double dpo3 = dyo*dpo1;

		//placing points
		if(midp < 4) {
			p[midp].setLocation(pp,t);
			//for even corners the neighbours along the two directions are swapped
			int ni = (midp&1)==0 ? midp+3&3 : midp+1&3;
			int no = (midp&1)==0 ? midp+1&3 : midp+3&3;
			p[ni].setLocation(
					new DPoint3(pl[ni].x+dpi2, pl[ni].y+dpi3, pl[ni].z), t);
			p[no].setLocation(
					new DPoint3(pl[no].x+dpo2, pl[no].y+dpo3, pl[no].z), t);
		}
		else {
			// Even middles sit on sides 0-1 and 2-3, so they move along the other direction; odd
			// middles move along the 0-1 direction. Both end corners of the side get the same
			// offset.
			double cdx = (midp&1)==0?dpo2:dpi2;
			double cdy = (midp&1)==0?dpo3:dpi3;
			p[midp&3].setLocation(
					new DPoint3(pl[midp&3].x+cdx, pl[midp&3].y+cdy, pl[midp&3].z), t);
			p[midp+1&3].setLocation(
					new DPoint3(pl[midp+1&3].x+cdx, pl[midp+1&3].y+cdy, pl[midp+1&3].z), t);
		}

		// Pushes all four corners back to the rectangle at once, after each corner has been
		// placed.
		r.setPoints(p);
	}
	
	private void writeObject(ObjectOutputStream s) throws IOException {
		s.writeByte(0); //version
		s.writeByte(positionInRect);
		s.writeObject(parentRect);
	}

	private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
		byte version = s.readByte();
		if (version > 0) {
			throw new IOException("Cannot deserialize rectangle point object with future version (" + version + ")");
		}
		positionInRect = s.readByte();
		parentRect = (MRectangle)s.readObject();
	}

	/**
	 *	Class for points of a rectangle which are permanently located in the given position.<br>
	 *
	 *	Its location is always derived from the corners of the associated rectangle.
	 */
	public static class Sticky extends MRectanglePoint {
		private static final long serialVersionUID = 3364078480306200948L;
		public Sticky(MRectangle parentRect, int positionInRect){
			super(parentRect,positionInRect,0.0,0.0,0.0);
		}

		protected Sticky(MRectanglePoint mp){
			super(mp);
		}

		public Object clone(){
			return new Sticky(this);
		}


		public void getLocation(DPoint3 p, CTransform3D t){
			if(positionInRect < 4){
				parentRect.getPointRef(positionInRect, t).getLocation(p,t);
			}
			else{
				int c1 = positionInRect & 3, c2 = (positionInRect+1) & 3;
				// The corners are read without a transform and the midpoint is transformed
				// afterwards, which gives the same point for the affine transforms CTransform3D
				// applies.
				DPoint3 p1 = parentRect.getPointRef(c1, t).getLocation(null);
				DPoint3 p2 = parentRect.getPointRef(c2, t).getLocation(null);

				p.x = (p1.x+p2.x)/2.0;
				p.y = (p1.y+p2.y)/2.0;
				p.z = (p1.z+p2.z)/2.0;

				if(t != null){
					t.transform(p);
				}
			}
		}
	}
}
