package lannebex;

/** 
 * A rectangular extent.
 */
public class Extent {
	/** Lower-left corner */
	public double bottomX;
	/** Lower-left corner */
	public double bottomY;
	/** Upper-right corner */
	public double topX;
	/** Upper-right corner */
	public double topY;
	
	private boolean valid;
	
	/** Creates an extent given the corner coordinates */
	public Extent(double bx, double by, double tx, double ty) {
		bottomX = bx;
		bottomY = by;
		topX = tx;
		topY = ty;		
		valid = true;		
	}
	
	/** Creates an extent from a text description.  The text format
	 * has four values separated by whitespace and is 'bottom_x bottom_y top_x top_y' */
	public Extent(String d) {		
		// Starts invalid, so a null or unparsable string leaves the extent invalid instead of
		// throwing.
		valid = false;
		try {
			// Splits on single whitespace characters. Two adjacent spaces give an empty token and
			// a count other than four.
			String[] tokens  = d.split("\\s");
			if(tokens.length == 4) {
				bottomX = Double.parseDouble(tokens[0]);
				bottomY = Double.parseDouble(tokens[1]);
				topX = Double.parseDouble(tokens[2]);
				topY = Double.parseDouble(tokens[3]);
				valid = true;
			}
		}
		catch(Exception e) {}
	}
	
	/** Returns whether the extent is valid. */
	public boolean isValid() { return valid; }
}
