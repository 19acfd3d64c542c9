/*
 * Describes one table column: its name, and whether its cells are NUMERIC or TEXT.
 */
package elleria;

public class DataCellType {
	public static final int NUMERIC = 0;
	public static final int TEXT = 1;
	
	private int type;
	private String columnName;
	
	public DataCellType(int t, String s) {
		type = t;
		columnName = s;
	}
	
	public int getType() {
		return type;
	}
	
	public String getName() {
		return columnName;
	}
}
