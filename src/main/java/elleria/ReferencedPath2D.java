/*
 * A Path2D.Double tagged with an int reference, which MemoryFeatureTable uses as the row index of
 * the feature's attributes. It also keeps a cull rectangle that is either supplied by the caller
 * or taken from the shape's bounds. Nothing here recomputes that rectangle when the path changes.
 */
package elleria;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

public class ReferencedPath2D extends Path2D.Double {
	private int reference = 0;
	private Rectangle2D.Double cullRect = null;
	
	public ReferencedPath2D(Shape shape, int ref, Rectangle2D.Double cullR) {
		super(shape);
		reference = ref;
		cullRect = cullR;
	}
	
	public ReferencedPath2D(Shape shape, int ref) {
		super(shape);
		reference = ref;
		cullRect = (Rectangle2D.Double)shape.getBounds2D();
	}
	
	public ReferencedPath2D(int rule, int initialCapacity, int ref, Rectangle2D.Double cullR) {
		super(rule, initialCapacity);
		reference = ref;
		cullRect = cullR;
	}
	
	public ReferencedPath2D(Shape shape, AffineTransform transform, int ref, Rectangle2D.Double cullR) {
		super(shape, transform);
		reference = ref;
		cullRect = cullR;
	}
	
	/**
	 * Copies the path and shares the source's cull rectangle object, changing only the reference.
	 */
	public ReferencedPath2D(ReferencedPath2D source, int newRef) {
		super(source);
		cullRect = source.cullRect;
		reference = newRef;
	}
	
	public int getReference() {
		return reference;
	}
	
	public Rectangle2D.Double getCullRect() {
		return cullRect;
	}

}
