/*
 * Models a document point that has no coordinates of its own. Its position is computed on demand
 * from the atoms it is tied to: a weighted average when weights are set (a distance constraint
 * point), otherwise the plain mean (a multiple bond crossing group). Each atom is held in a
 * MultiFaceAtom, which also remembers the other face of a superatom abbreviation, so the point
 * tracks whichever face currently sits in a graph. Moving the point shifts those atoms, while
 * transform does nothing because the atoms carry the geometry. A copy still references the
 * source's atoms until finishCloning rebinds them into the cloned document; custom serialization
 * writes the wrappers and optional weights after a version byte.
 */
package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Collection;

public class MAtomSetPoint extends MPoint
{
	private static final long serialVersionUID = 5932389976054063500L;

	// Active if having only two atoms: either a distance controller or
	// the group of a multiple bond crossing point
    private transient MultiFaceAtom[] atoms;

	// these are for distance constraint points
	private transient double[] weights = null;
	private transient double weightSum = 0;
    
    public MAtomSetPoint() {
        super( 0, 0, 0 );
        atoms = new MultiFaceAtom[0];
    }

    public MAtomSetPoint( MolAtom[] atoms ) {
        super( 0, 0, 0 );
        setAtoms(atoms);
    }

    public MAtomSetPoint( MAtomSetPoint point ) {
        super( point );
        // Copies each face array, but the faces still reference the source point's MolAtom
        // objects; finishCloning rebinds them once the whole document has been cloned.
        atoms = new MultiFaceAtom[point.atoms.length];
        for (int i = 0; i < atoms.length; i++)
            atoms[i] = new MultiFaceAtom(point.atoms[i].atoms);
        // setWeights copies the array and recomputes weightSum, so the two points do not share
        // weight storage.
        setWeights(point.weights);
    }

    public void paint( 
        Graphics2D g, CTransform3D T, int quality,
        Color normal, Color selected, Color highlight 
    ) {
        // Two atoms are drawn as an outlined strip around the segment joining them; any other
        // count falls back to the inherited point rendering.
        if (atoms.length == 2) // multiple bond or distance constraint structure
        {
            // Half the strip width, 0.2 model units scaled to the screen; for example, a scale of
            // 20 gives 4 pixels on each side of the axis.
            double halfWidth = 0.2 * T.getScale();
            
            if ( (quality & 1) != 0 ) {
                GraphicsUtil.setAntialias( g, true );
            }
            
            DPoint3 p1 = atoms[0].getVisibleAtom().getLocation();
            DPoint3 p2 = atoms[1].getVisibleAtom().getLocation();
            
            T.transform(p1);
            T.transform(p2);
            
            double dx = p2.x - p1.x,
                   dy = p2.y - p1.y,
                   d = Math.sqrt(dx*dx+dy*dy);
            
            // Normalises the direction so that (-dy, dx) is the unit normal used to offset the
            // corners; e.g. p1=(0,0), p2=(10,0) and halfWidth 4 give corners (0,4), (10,4),
            // (10,-4), (0,-4).
            dx /= d;
            dy /= d;
            
            GeneralPath rect = new GeneralPath();
            
            rect.moveTo(
                (float)(p1.x - dy * halfWidth), 
                (float)(p1.y + dx * halfWidth)
            );
            rect.lineTo(
                (float)(p2.x - dy * halfWidth), 
                (float)(p2.y + dx * halfWidth) 
            );
            rect.lineTo(
                (float)(p2.x + dy * halfWidth), 
                (float)(p2.y - dx * halfWidth) 
            );
            rect.lineTo( 
                (float)(p1.x + dy * halfWidth), 
                (float)(p1.y - dx * halfWidth) 
            );
            // Closes the outline by returning to the first corner instead of calling closePath.
            rect.lineTo(
                (float)(p1.x - dy * halfWidth), 
                (float)(p1.y + dx * halfWidth)
            );
            
            Color origColor = g.getColor();
            Stroke origStroke = g.getStroke();
            
            // The wider white stroke is drawn first to leave a halo, and the 1-pixel coloured
            // stroke is then drawn on top of it.
            g.setColor(Color.white);
            g.setStroke(new BasicStroke(2f, BasicStroke.CAP_SQUARE, 
                                        BasicStroke.JOIN_MITER));
            g.draw(rect);
            
            // Selection takes priority; otherwise the caller's normal colour is used, falling back
            // to the colour the graphics already had.
            g.setColor(
            	isSelected() ? selected : (normal != null ? normal : origColor)
        	);
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, 
                                        BasicStroke.JOIN_MITER));
            g.draw(rect);
            
            // Restores colour and stroke so that later painting on the same Graphics2D is
            // unaffected.
            g.setColor(origColor);
            g.setStroke(origStroke);
            
            if ( (quality & 1) != 0 ) {
                GraphicsUtil.setAntialias( g, false );
            }
        }
        else
    	    super.paint(g, T, quality, normal, selected, highlight);
    }

    /**
     * Atoms are compared position by position, but the faces inside each wrapper are compared as
     * sets; the inherited MPoint comparison is applied last.
     */
    public boolean equals( MAtomSetPoint point ) {
        if (atoms.length != point.atoms.length)
            return false;
        
        for (int i = 0; i < atoms.length; i++)
            if (!atoms[i].sameFaces(point.atoms[i]))
                return false;

        return super.equals(point);
    }

    /**
     * Both this overload and the Object one route to the typed comparison, so a plain MPoint never
     * equals an atom set point.
     */
    public boolean equals( MPoint point ) {
        return point instanceof MAtomSetPoint && equals((MAtomSetPoint)point);
    }
    
    public boolean equals( Object obj ) {
        return obj instanceof MAtomSetPoint && equals((MAtomSetPoint)obj);
    }

    public Object clone() {
        return new MAtomSetPoint( this );
    }

    /**
     * Replaces the previous wrappers but leaves weights untouched; getLocation gives a zero weight
     * to atoms beyond the weight array and ignores surplus weights.
     */
    public void setAtoms( MolAtom[] atoms )
    {
        this.atoms = new MultiFaceAtom[atoms.length];
        for (int i = 0; i < atoms.length; i++)
            this.atoms[i] = new MultiFaceAtom(atoms[i]);
    }

    /**
     * Returns the visible face of each atom, in order; it throws if any wrapper has no face in a
     * graph.
     */
    public MolAtom[] getAtoms()
    {
        MolAtom[] gacs = new MolAtom[atoms.length];
        for (int i = 0; i < gacs.length; i++)
            gacs[i] = atoms[i].getVisibleAtom();
        
        return gacs;
    }

    /**
     * Matches any face by identity, not only the visible one.
     */
    public boolean containsAtom(MolAtom atom) {
        for (int i = 0; i < atoms.length; i++)
            if (atoms[i].containsAtom(atom))
                return true;
    
        return false;
    }
    
    /**
     * Swaps a1 for a2 by identity in every wrapper, across all of its faces.
     */
    public void replaceAtom(MolAtom a1, MolAtom a2) {
        for (int i = 0; i < atoms.length; i++)
            atoms[i].replaceAtom(a1, a2);
    }

    /**
     * Weighted case: each weight is divided by weightSum, so weights {1,3} on atoms at x=0 and x=8
     * give 0.25*0 + 0.75*8 = 6. Unweighted case: the mean, so the same atoms give 4. The result
     * stays in model coordinates unless T is given.
     */
    public void getLocation( DPoint3 out, CTransform3D  T )
    {
        double x = 0, y = 0, z = 0;

        double[] weights = this.weights;
        
        if ( weights != null ) {
            // distance constraint points
            
        	for ( int i=0; i < atoms.length; i++ ) {
            	MolAtom gac = atoms[i].getVisibleAtom();
            	
                // Atoms past the end of the weight array contribute nothing.
                double w = i < weights.length ? weights[i] / weightSum : 0;
                
                x += w * gac.getX();
                y += w * gac.getY();
                z += w * gac.getZ();
        	}
        }
        else {
            // group of multiple bond crossing point
            
            for ( int i = 0; i < atoms.length; i++ ) {
                MolAtom gac = atoms[i].getVisibleAtom();
                
                x += gac.getX();
                y += gac.getY();
                z += gac.getZ();
            }
            
            x /= atoms.length;
            y /= atoms.length;
            z /= atoms.length;
        }

        out.x = x;
        out.y = y;
        out.z = z;
        
        if ( T != null )
            T.transform(out);
    }
    
    /**
     * Converts the target back to model space through the inverse of T, working on a copy so the
     * caller's point is unchanged. It then translates every visible atom by the offset from the
     * current location; the point follows because its location is recomputed from those atoms.
     */
    public void setLocation( DPoint3 p, CTransform3D  T )
    {
        // Current location in model space, taken before T is applied to anything.
        DPoint3 curP = getLocation(null);
        
        if ( T != null ) {
            CTransform3D inv = new CTransform3D(T);
            inv.invert();
            p = new DPoint3(p);
            inv.transform(p);
        }
        
        double dx = p.x - curP.x;
        double dy = p.y - curP.y;
        double dz = p.z - curP.z;

        for ( int i = 0; i < atoms.length; i++ ) {
            MolAtom gac = atoms[i].getVisibleAtom();
            
            gac.setXYZ(gac.getX()+dx, gac.getY()+dy, gac.getZ()+dz);
        }
    }

    /**
     * Every index yields a fresh copy of this point, since it stands for a single position.
     */
    public MPoint getPoint( int idx )
    {
        return new MAtomSetPoint( this );
    }

    public double[] getWeights()
    {
        if (weights != null)
        {
        	double[] neww = new double[weights.length];
        	System.arraycopy(weights, 0, neww, 0, weights.length);
            return neww;
        }
        
        return null;
    }
    
    public void setWeights(double[] weights)
    {
        if (weights != null)
        {
            weightSum = 0d;
        	this.weights = new double[weights.length];
            System.arraycopy(weights, 0, this.weights, 0, weights.length);
            for(int i=0; i<weights.length; i++)
            {
                weightSum += weights[i];
            }
        }
        else
        {
            this.weights = null;
            weightSum = 0d;
        }
    }

    /**
     * Does nothing, because the geometry belongs to the atoms, which move with their own
     * structures; isTransformable reports this to callers.
     */
    public void transform( CTransform3D T, int bbox, CTransform3D Tinv ) {}
    
    public boolean isTransformable() {
        return false;
    }

    /**
     * Valid only when every visible atom belongs to some MChemicalStruct of the document. Each
     * missing atom is added to errors at most once, and errors may be null.
     */
    public boolean checkValidity(MDocument doc, Collection errors) {
        boolean valid = true;
        
        for (int i = 0; i < atoms.length; i++) {
            boolean found = false;
            MolAtom a = atoms[i].getVisibleAtom();
            
            for (int j = 0; j < doc.getObjectCount() && !found; j++) {
                MObject obj = doc.getObject(j);
                found = obj instanceof MChemicalStruct
                        && ((MChemicalStruct) obj).containsAtom(a);
            }
            
            if (!found) {
                if (errors != null && !errors.contains(a))
                    errors.add(a);
                
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Maps each atom by position. It finds the source structure whose graph union holds the
     * visible atom, then takes the atom at the same index in the object at the same position in
     * the clone, so the clone must keep the source's object order. Atoms found in no structure
     * keep their old references. The new wrapper is built from that single atom, so any second
     * face comes from the clone's groups.
     */
    public void finishCloning( MDocument source, MDocument clone ) {
        for (int i = 0; i < atoms.length; i++) {
            for (int j = 0; j < source.getObjectCount(); j++) {
                MObject obj = source.getObject(j);
                
                if (obj instanceof MChemicalStruct) {
                    MoleculeGraph mol = ((MChemicalStruct)obj).getMoleculeGraph();
                    int index = mol.getGraphUnion().indexOf(atoms[i].getVisibleAtom());
                    
                    if (index >= 0) {
                        mol = ((MChemicalStruct)clone.getObject(j)).getMoleculeGraph();
                        MolAtom newAtom = mol.getGraphUnion().getAtom(index);
                        atoms[i] = new MultiFaceAtom(newAtom);
                        
                        break;
                    }
                }
            }
        }
    }

    /**
     * Format version 2 writes: the version byte, a flags byte (bit 0 set when weights follow), the
     * atom count, each wrapper, then the weight count and values. weightSum is not written;
     * readObject recomputes it.
     */
    private void writeObject( ObjectOutputStream out ) throws IOException {
        final byte ser_ver = 2;
        
        out.writeByte(ser_ver);
        
        byte flags = 0;
        
        if (weights != null)
            flags |= 1;
        
        out.writeByte(flags);
        
        out.writeInt(atoms.length);
        for ( int i=0; i<atoms.length; i++ )
            out.writeObject( atoms[i] );
        
        if ((flags & 1) != 0)
        {
            int len = weights.length;
            out.writeInt(len);
            for(int i=0; i<len; i++)
                out.writeDouble(weights[i]);
        }
    }
    
    private void readObject( ObjectInputStream in )
    	throws ClassNotFoundException, IOException
    {
        // Accepts versions 0 to 2. Version 0 stored bare MolAtom objects, which are wrapped here;
        // version 1 lacks the flags byte and therefore never carries weights.
        byte ser_ver = in.readByte();
        
        if ( ser_ver > 2 )
            throw new IOException("Cannot deserialize point object with " +
                                  "future version (" + ser_ver + ")");
        
        byte flags = 0;
        
        if (ser_ver >= 2)
            flags = in.readByte();
        
        int sz = in.readInt();

        atoms = new MultiFaceAtom[sz];
        for ( int i = 0; i < sz; i++ )
        {
            if (ser_ver == 0)
                atoms[i] = new MultiFaceAtom((MolAtom)in.readObject());
            else
                atoms[i] = (MultiFaceAtom)in.readObject();
        }
        
        if ((flags & 1) != 0)
        {
            sz = in.readInt();
            double[] newwgh = new double[sz];
            double wgh = 0d;
            for(int i=0; i<sz; i++)
            {
                newwgh[i] = in.readDouble();
                wgh += newwgh[i];
            }
            weights = newwgh;
            weightSum = wgh;
        }
        else
        {
            weights = null;
            weightSum = 0d;
        }
    }

    /**
     * Holds the alternative atoms that can stand for one position: the atom itself and, for an
     * atom in a superatom group, either the group's attach atom (when the group is contracted) or
     * its superatom. The face that currently has a parent graph counts as visible, and faces are
     * compared by identity.
     */
    static class MultiFaceAtom implements Externalizable
    {
        private transient MolAtom[] atoms;
        
        public MultiFaceAtom(MolAtom atom)
        {
            if (findSuperatomSgroup(atom) != null)
            {
                initTwoFaces(atom);
            }
            else
            {
                atoms = new MolAtom[1];
                atoms[0] = atom;
            }
        }
        
        /**
         * Used by deserialization, which reads the faces in readExternal.
         */
        public MultiFaceAtom()
        {
        }

        public MultiFaceAtom(MolAtom[] alist)
        {
            atoms = new MolAtom[alist.length];
            System.arraycopy(alist, 0, atoms, 0, alist.length);
        }

        /**
         * Returns the first face that has a parent graph; it throws when every face is detached,
         * so callers such as getLocation and paint fail instead of using a detached atom.
         */
        public MolAtom getVisibleAtom()
        {
            for (int i = 0; i < atoms.length; i++)
            {
                if (atoms[i].getParent() != null)
                    return atoms[i];
            }
            
            throw new RuntimeException("MultiFaceAtom does not have any visible face");
        }

        public boolean containsAtom(MolAtom a)
        {
            for (int i = 0; i < atoms.length; i++)
            {
                if (atoms[i] == a)
                    return true;
            }
            
            return false;
        }

        public void replaceAtom(MolAtom a1, MolAtom a2)
        {
            for (int i = 0; i < atoms.length; i++)
            {
                if (atoms[i] == a1)
                    atoms[i] = a2;
            }
        }

        /**
         * Compares the faces as sets by identity: the lengths must be equal and every face of this
         * wrapper must appear in the other, in any order.
         */
        public boolean sameFaces(MultiFaceAtom atom)
        {
            int len = atoms.length;
            
            if (len != atom.atoms.length)
                return false;
            
            for (int i = 0; i < len; i++)
            {
                boolean found = false;
                
                for (int j = 0; j < len; j++)
                {
                    if (atom.atoms[j] == atoms[i])
                    {
                        found = true;
                        break;
                    }
                }
                
                if (!found)
                    return false;
            }
            
            return true;
        }
        
        public boolean equals(Object o)
        {
            return o == this ||
                (o != null && o instanceof MultiFaceAtom && sameFaces((MultiFaceAtom)o));
        }
        
        /**
         * Only reached when findSuperatomSgroup has already found a group for this atom, so sgr is
         * non-null here.
         */
        private void initTwoFaces(MolAtom atom)
        {
            SuperatomSgroup sgr = findSuperatomSgroup(atom);
            atoms = new MolAtom[2];
            atoms[0] = atom;
            if (sgr.isContracted())
                atoms[1] = sgr.findAttachAtom();
            else
                atoms[1] = sgr.getSuperAtom();
        }
        
        /**
         * Returns the superatom group containing a, or null when a's parent is not a Molecule or
         * its group is of another kind.
         */
        private static SuperatomSgroup findSuperatomSgroup(MolAtom a)
        {
            CGraph parent = a.getParent();
            
            if (parent instanceof Molecule)
            {
                Sgroup sgr = ((Molecule)parent).findSgroupOf(a);
                
                if (sgr instanceof SuperatomSgroup)
                    return (SuperatomSgroup)sgr;
            }
            
            return null;
        }
 
        /**
         * Writes version byte 0, then the face count as a single byte, then each face.
         */
        public void writeExternal(ObjectOutput out) throws IOException
        {
            short ser_ver = 0;
            out.writeByte(ser_ver);
            
            out.writeByte((byte)atoms.length);
            for(int i = 0; i < atoms.length; i++)
                out.writeObject(atoms[i]);
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
            short ser_ver = in.readByte();
            // Rejects any version newer than 0.
            if (ser_ver > 0)
                throw new IOException("Cannot deserialize MultiFacePoint object with "
                                      + "future version (" + ser_ver + ")");

            atoms = new MolAtom[in.readByte()];
            for(int i=0; i<atoms.length; i++)
                atoms[i] = (MolAtom)in.readObject();
        }
    }
}
