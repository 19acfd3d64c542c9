package elleria;

/**
 * A numeric cell. getString writes a whole number without a fraction, so 1.0 gives "1".
 */
public class NumberDataCell implements DataCell {
	private double value;
	
	public NumberDataCell(double d) {
		value = d;
	}
	
	public int getType() {
		return DataCellType.NUMERIC;
	}
	
	public double getDouble() {
		return value;
	}
	
	public String getString() {
		if (value == Math.rint(value) && !Double.isInfinite(value)) {
			return Long.toString((long)value);
		}
		return Double.toString(value);
	}
}
