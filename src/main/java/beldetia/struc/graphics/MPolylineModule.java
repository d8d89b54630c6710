package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.Polygon;

class MPolylineModule {

	static double distanceFromPolyline(MPolyline l, double x, double y, CTransform3D t){
		double d = Double.MAX_VALUE;
		double a = l.getArcAngle();
		  // The arc angle is negated unless the transform mirrors, so the arc centre is found on
		  // the same side as when the line is drawn.
		  if(a != 0.0  && (t == null  || t.determinant2D() > 0.0))
		      a = -a;
		
		int pf = l.getFlags();
		int n = l.getPointCount();
		
		DPoint3 ps = new DPoint3();
		DPoint3 pe = new DPoint3();
		
		// An open line starts at i=1 so that only real segments are measured; a closed line also
		// measures the segment from the last point back to the first.
		for(int i = (pf & MPolyline.CLOSED_FLAG) != 0?0:1; i<n; ++i){
			DPoint3 p1 = l.getPoint((i+n-1)%n).getLocation(t);
			DPoint3 p2 = l.getPoint(i).getLocation(t);
	
			ps.set(p1);
			pe.set(p2);
	
			double dd, ddp, ddl, dx, dy;
			DPoint3 pc = null;
			DPoint3 ppc = null;
			if(a != 0.0){
				pc = MPolyline.getArcCenter(p1, p2, a);
				ppc = new DPoint3(pc);
			}
			//dd is the squared distance from the start point
			dx = x - ps.x;
			dy = y - ps.y;
			dd = dx * dx +
			dy * dy ;
			double dxs = pe.x - ps.x, dys = pe.y - ps.y;
	
			double ds = Math.sqrt(dxs*dxs+dys*dys);

			// A segment whose two ends coincide gives ds=0, and the direction and distances
			// below become NaN. A NaN distance never passes dd<d, so that segment is left out.
			dxs /= ds;
			dys /= ds;
			
			//ddp is the smallest distance from the line of the (start->end)segment
			ddp = Math.abs( -dys * dx + dxs*dy );
	
			//	ddl is the distance from the end point
			double dxe = x-pe.x, dye = y-pe.y;
			ddl =  Math.sqrt(dxe*dxe + dye*dye );
	
			//	dd is set to be the nearest of the distances above
			if( dx*dxs + dy*dys < 0. && Math.abs(a)<180.) {
				dd =  Math.sqrt( dd );	//the point is before the start point
			}
			else{
				if ( (dxe*dxs + dye*dys)>0. && Math.abs(a)<180.) {
					//the point is beyond the end point
					dd = ddl;
				}
				else{
					//distance from the arc or from the line of the segment
					if(pc != null){
						double r = MPolyline.a(p1,p2,a);
	
						dx = x-ppc.x;
						dy = y-ppc.y;
						// Distance from an arc is |radius - distance to the centre|; with radius 5
						// and the point 3 from the centre, this gives 2.
						r -= Math.sqrt(dx*dx+dy*dy);
						dd = Math.abs(r);
					}
					else{
						dd = ddp;
					}
				}
			}
	
			if(dd<d){
				d = dd;
			}
		}

		if(l.hasFace()){
			// Points inside a filled outline report distance 0. Coordinates are scaled by 1000 and
			// rounded so that the integer Polygon test keeps three decimals.
			int[] xs = new int[n];
			int[] ys = new int[n];
			for(int i = 0; i<n; ++i){
				DPoint3 dp = l.getPoint(i).getLocation(t);
				xs[i] = (int)Math.round(dp.x*1000);
				ys[i] = (int)Math.round(dp.y*1000);
			}
			Polygon poly = new Polygon(xs,ys,xs.length);
			if(poly.inside((int)Math.round(x*1000),(int)Math.round(y*1000))){
				d = 0.0;
			}
		}

		return d;
	}

	/**
	 * Shifts the start or end point of the segment from pa to pb by distance r,
	 * along the arc if the polyline is curved, otherwise along the segment.
	 * @param pa start of the segment
	 * @param pb end of the segment
	 * @param psc start point to shift
	 * @param pec end point to shift
	 * @param start {@link MPolyline#HEAD} to shift the end point, otherwise the start point
	 * @param ppsc further point shifted the same way, may be null
	 * @param ppec further point shifted the same way, may be null
	 * @param sa multiplier of the arc angle
	 * @return the shift angle in degrees on an arc, 0 otherwise
	 */
	static double shiftEndPoints(MPolyline l, double r, DPoint3 pa, DPoint3 pb,
			DPoint3 psc, DPoint3 pec, int start, DPoint3 ppsc, DPoint3 ppec, double sa){
		double a = sa*l.getArcAngle();
		if(a != 0.0){
			double bd = a*Math.PI/180.0;
			DPoint3 pc = MPolyline.getArcCenter(pa, pb, a);
			double br = pc.distance(pa);
			// The shift length r becomes an angle r/br in radians, signed like the arc; for r=2 on
			// a radius 4 arc this is 0.5 rad, about 28.6 degrees.
			double an = bd<0.0?-r/br:r/br;
			double san = an;
			if(start == MPolyline.HEAD){
				MPolyline.a(pc, -san, pec);
				san = -san;
			}
			else{
				MPolyline.a(pc, san, psc);
			}
			// Extra points that are the start or end point itself are skipped, so no point is
			// shifted twice.
			if(ppsc != null && ppsc != psc && ppsc != pec){
				MPolyline.a(pc, san, ppsc);
			}
			if(ppec != null && ppec != psc && ppec != pec){
				MPolyline.a(pc, san, ppec);
			}
			return an*180.0/Math.PI;
		}
		else{
			double len = pa.distance(pb);
			// Dividing by the segment length gives a unit direction; if pa and pb coincide, the
			// shifted coordinates become NaN.
			double dx = (pb.x-pa.x)/len, dy = (pb.y-pa.y)/len, dz = (pb.z-pa.z)/len;
			double dxr = dx*r,
			dyr = dy*r,
			dzr = dz*r;
			if(start == MPolyline.HEAD){
				pec.x -= dxr;
				pec.y -= dyr;
				pec.z -= dzr;
				// After a HEAD shift the offset is reversed, so the extra points follow the end
				// point backwards along the segment.
				dxr = -dxr;
				dyr = -dyr;
				dzr = -dzr;
			}
			else{
				psc.x += dxr;
				psc.y += dyr;
				psc.z += dzr;
			}
			if(ppsc != null && ppsc != psc && ppsc != pec){
				ppsc.x += dxr;
				ppsc.y += dyr;
				ppsc.z += dzr;
			}
			if(ppec != null && ppec != psc && ppec != pec){
				ppec.x += dxr;
				ppec.y += dyr;
				ppec.z += dzr;
			}
			return 0.0;
		}
	}

}
