package elleria;

/**
 * A text cell. getDouble reads the number the text holds, or NaN when it holds none.
 */
public class TextDataCell implements DataCell {
	private String value;
	
	public TextDataCell(String s) {
		value = s;
	}
	
	public int getType() {
		return DataCellType.TEXT;
	}
	
	public double getDouble() {
		try {
			return Double.parseDouble(value.trim());
		}
		catch (Exception e) {
			return Double.NaN;
		}
	}
	
	public String getString() {
		return value;
	}
}
