package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *	Class for a point which is in the middle of a polyline.<br>
 *
 *	It can be moved similarly to end points.
 *
 */
public class MMidPoint extends MPoint {
	private static final long serialVersionUID = 5307361876930807239L;

	/**
	 * Fields are transient because writeObject and readObject store the index and parent line
	 * themselves, after a version byte.
	 */
	protected transient int polylinePointIndex;
	protected transient MPolyline parentLine;
	/**
	 * Stays false until the point is first moved or transformed; until then getLocation reports
	 * the fixed position on the parent line.
	 */
	private transient boolean located = false;

	protected MMidPoint(MPolyline parentLine, int polylinePointIndex, double x, double y, double z){
		super(x,y,z);
		this.polylinePointIndex = polylinePointIndex;
		this.parentLine = parentLine;
	}

	protected MMidPoint(MMidPoint mp){
		super(mp);
		polylinePointIndex = mp.polylinePointIndex;
		parentLine = mp.parentLine;
		located = mp.located;
	}


	/**
	 * Equality is by parent line identity and point index; coordinates and the located flag are
	 * ignored.
	 */
	public boolean equals(Object mp){
		return ( mp instanceof MMidPoint
			&& equals((MMidPoint)mp) );
	}

	public boolean equals(MMidPoint mp){
		return ( polylinePointIndex == mp.polylinePointIndex &&
				parentLine == mp.parentLine);
	}

	/**
	 * A plain middle point copies to a plain one, with its coordinates and located flag; Sticky
	 * copies to a Sticky.
	 */
	public Object clone(){
		return new MMidPoint(this);
	}


	public boolean isSelectableNow(){
		MPolyline line;
		return (line = parentLine) != null && !line.isSelected()
				&& ( line.l == 0 || line.k == polylinePointIndex );
	}

	public boolean isChildOf(MObject parent){
		return parentLine == parent;
	}

	/**
	 * The index of the polyline point after which this middle point lies.
	 */
	public int getPositionInPolyline(){ return polylinePointIndex; }

	/**
	 * The polyline which contains this middle point.
	 */
	public MPolyline getParentLine(){ return parentLine; }

	void setParentLine(MPolyline parentLine){
		this.parentLine = parentLine;
	}

	/**
	 * Records this point as the active one on the parent line and counts it; removeNotify undoes
	 * the count, so the two calls must be paired.
	 */
	public void addNotify(){
		parentLine.k = polylinePointIndex;
		parentLine.l++;
	}

	public void removeNotify(){
		// The active index goes back to 0 only when the last active middle point is removed.
		if(--parentLine.l == 0)
			parentLine.k = 0;
	}

	/**
	 *	Returns the location of this point.<br>
	 *  Unlike other points which are located at their coordinates, the location of a middle
	 *  point is fixed to some position of the parent polyline, until it is
	 *  set the first time.
	 */
	public void getLocation(DPoint3 p, CTransform3D t){
		if(located)
			getBaseLocation(p,t);
		else
			getFixedLocation(p,t);
	}

	private DPoint3 getLocationCopy(CTransform3D t){
		DPoint3 p = new DPoint3(0.0,0.0,0.0);
		getBaseLocation(p,t);
		return p;
	}

	private void getBaseLocation(DPoint3 p, CTransform3D t){
		super.getLocation(p,t);
	}

	/**
	 *	Get the fixed location on the parent polyline.
	 */
	protected void getFixedLocation(DPoint3 p, CTransform3D t){
		int n = parentLine.getPointCount();
		int i = polylinePointIndex;

		// The index wraps modulo the point count, so the middle point after the last point of a
		// closed line uses segment n-1 to 0.
		p.set(parentLine.getMidPointLocation(i%n,t));

	}

	public void setLocation(DPoint3 p, CTransform3D t){
		super.setLocation(p,t);
		// The base location is stored first, because updateInParentLine reads it back through
		// getLocation when it updates the parent line.
		updateInParentLine(t);
	}

	public void transform(CTransform3D at, int rt, CTransform3D t){
		super.transform(at,rt,t);
		updateInParentLine(t);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append('[');
		sb.append(parentLine.toString());
		sb.append(',');
		sb.append(polylinePointIndex);
		sb.append(']');
		return sb.toString();
	}

	private void updateInParentLine(CTransform3D t){
		int i = polylinePointIndex;
		MPolyline line = parentLine;
		int n = line.getPointCount();
		// Set first, so getLocation below gives the new coordinates, not the fixed location.
		located = true;
		line.a(
			line.getPointRef(i%n,t).getLocation(t),
			line.getPointRef((i+1)%n,t).getLocation(t),
			getLocation(t), t == null || t.determinant2D()>0.0?1.0:-1.0);
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		s.writeByte(0); //version
		s.writeInt(polylinePointIndex);
		s.writeObject(parentLine);
	}

	/**
	 * The located flag is not stored, so a read point starts again at its fixed location on the
	 * line.
	 */
	private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
		byte version = s.readByte();
		if (version > 0) {
			throw new IOException("Cannot deserialize middle point object with future version (" + version + ")");
		}
		polylinePointIndex = s.readInt();
		parentLine = (MPolyline)s.readObject();
	}

	/**
	 *	Class for middle points which are permanently located in the given position.<br>
	 *
	 *	Its location is always the fixed location on the parent polyline.
	 *
	 */
	public static class Sticky extends MMidPoint{
		private static final long serialVersionUID = 3223068581543532992L;
		public Sticky(MPolyline parentLine, int polylinePointIndex){
			super(parentLine,polylinePointIndex,0.0,0.0,0.0);
		}

		protected Sticky(MMidPoint mp){
			super(mp);
		}

		public Object clone(){
			return new Sticky(this);
		}


		public void getLocation(DPoint3 p, CTransform3D t){
			// Ignores its own coordinates; a Sticky always follows the parent polyline even after
			// setLocation.
			getFixedLocation(p,t);
		}
	}
}
