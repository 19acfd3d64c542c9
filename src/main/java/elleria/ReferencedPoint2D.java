/*
 * A Point2D.Double tagged with an int reference, which MemoryFeatureTable uses as the point's
 * attribute row index.
 */
package elleria;

import java.awt.geom.Point2D;

public class ReferencedPoint2D extends Point2D.Double {
	private int reference = 0;
	
	public ReferencedPoint2D(double x, double y, int ref) {
		super(x, y);
		reference = ref;
	}
	
	public ReferencedPoint2D(Point2D.Double source, int newRef) {
		super(source.x, source.y);
		reference = newRef;
	}
	
	public int getReference() {
		return reference;
	}

}
